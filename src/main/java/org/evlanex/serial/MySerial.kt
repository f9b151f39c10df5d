/*
 * Configures and drives one serial port. Builder collects the path, baud rate, timing settings and
 * callback, and build passes that Builder into MySerial. The constructor creates a SerialPort from
 * it right away. openPort, closePort and writePort delegate to that SerialPort and turn its
 * exceptions into boolean results, so callers check return values instead of catching.
 */
package org.evlanex.serial

import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import org.evlanex.serial.utils.SerialPort
import java.io.IOException

/**
 * 串口功能类
 */
class MySerial(private val builder: Builder) {
    /**
     * Created once per MySerial, from the same Builder object that MySerial also keeps.
     */
    private var mSerialPort: SerialPort = SerialPort(builder)


    class Builder {
        //串口名称，使用 ESSerialPort 里定义的变量
        var serialPath: String = ESSerialPort.getRS232Port()

        //串口波特率，default 9600
        var baudRate: Int = 9600

        // 发送数据间隔时间
        var writeDataInterval = 0

        //设置读取的数据帧长度，默认1024
        var frameDataLength = 1024

        //重新读取次数
        var rereadCount = 1

        //重新读取间隔
        var rereadInterval = 20

        /**
         * 设置读取回调
         */
        var callback: ISerialDataCallback? = null

        // 原Api方式打开
        var isUseDeprecatedMethod = false;

        /**
         * 构建串口类
         */
        fun build(): MySerial {
            // Passes this Builder itself, so MySerial and its SerialPort share the object whose
            // fields were set here.
            return MySerial(this)
        }
    }

    /**
     * 打开串口
     * @return true=成功，false=失败
     */
    fun openPort(): Boolean {
        var isSuccess = true
        // SecurityException and IOException from opening are printed and reported as false; any
        // other exception propagates to the caller.
        try {
            mSerialPort.openPort()
        } catch (e: SecurityException) {
            isSuccess = false
            e.printStackTrace()
        } catch (e: IOException) {
            isSuccess = false
            e.printStackTrace()
        }

        return isSuccess
    }

    /**
     * 关闭串口
     * @return true=成功，false=失败
     */
    fun closePort(): Boolean {
        var isSuccess = true
        try {
            mSerialPort.closePort()
        } catch (e: SecurityException) {
            isSuccess = false
            e.printStackTrace()
        }
        return isSuccess
    }

    /**
     * 发送数据
     * @return true=成功，false=失败
     */
    fun writePort(data: ByteArray?): Boolean {
        // A null buffer is rejected with false before it reaches the port.
        data ?: return false

        return mSerialPort.send(data)
    }

    /**
     * 设置数据回调
     */
    fun setDataCallback(dataCallback: ISerialDataCallback) {
        // Only updates the shared Builder; no new SerialPort is created.
        builder.callback = dataCallback
    }
}
