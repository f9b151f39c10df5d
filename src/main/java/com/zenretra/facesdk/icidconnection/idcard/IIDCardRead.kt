/*
 * Contract for starting a card read with a callback and stopping it.
 */
package com.zenretra.facesdk.icidconnection.idcard

interface IIDCardRead {

    fun startReadIDCard(readIDCardCallback: IReadIDCardCallback)

    fun stopReadIDCard()
}
