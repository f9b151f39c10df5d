/*
 * Combines card reading and release with serial-port writing in one type.
 */
package com.zenretra.facesdk.icidconnection.iccard

import com.zenretra.facesdk.icidconnection.serialport.ISerialPortWrite

interface ISerialPort: ICardRead, ISerialPortWrite {

}
