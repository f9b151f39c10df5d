/*
 * Switches a USB camera's infrared light on and off, and reads its state, using class-specific
 * control transfers aimed at interface 0. The interface is claimed again before every transfer.
 * read() sends a GET request and returns the first byte of its buffer, and the open and close
 * methods send a SET request that carries a state byte.
 */
package com.zenretra.facesdk.other.rk

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * RK 相机红外灯的操作
 */
class CameraInfraredLightRK(private val mUsbDevice: UsbDevice, private var mUsbDeviceConnection: UsbDeviceConnection) {

    companion object {
        /**
         * 默认状态值，用于还原相机红外灯的默认状态
         */
        const val INFRARED_LIGHT_DEFAULT_STATE = 0

        /**
         * 关闭状态值，用于关闭相机红外灯
         */
        const val INFRARED_LIGHT_CLOSE_STATE = 1

        /**
         * 打开状态值，用于打开相机红外灯
         */
        const val INFRARED_LIGHT_OPEN_STATE = 2

        /**
         * 无效状态值
         */
        const val INFRARED_LIGHT_INVALID_STATE = -1
    }

    /**
     * 读取相机红外灯的状态
     */
    fun read(): Int {
        claimInterface()

        // If no byte comes back, ctrl[0] stays 0xFF, which toInt() turns into -1, the invalid
        // state value.
        val ctrl = byteArrayOf(0xFF.toByte(), 0x00)

        // 类请求，设备到主机，接收者为接口
        val ret = mUsbDeviceConnection.controlTransfer(
            0xA1,
            0x81,
            0x0100,
            0x0200,
            ctrl,
            ctrl.size,
            1000
        )

        println("RK 相机红外状态读取结果 ${ret > 0}")

        return ctrl[0].toInt()
    }

    /**
     * 关闭相机红外灯
     *
     * @return 关闭成功，返回 true；关闭失败，返回 false
     */
    fun closeInfraredLight(): Boolean {
        val writeCloseResult = writeBacklight(INFRARED_LIGHT_CLOSE_STATE.toByte())
        // Both writes always run, close first and then default, and the result is true only if
        // both succeed.
        val writeDefaultResult = writeBacklight(INFRARED_LIGHT_DEFAULT_STATE.toByte())
        return writeCloseResult && writeDefaultResult
    }

    /**
     * 打开相机红外灯
     *
     * @return 打开成功，返回 true；打开失败，返回 false
     */
    fun openInfraredLight(): Boolean {
        return writeBacklight(INFRARED_LIGHT_OPEN_STATE.toByte())
    }

    /**
     * Force-claims interface 0, detaching any kernel driver, and does nothing when the device has
     * no interfaces.
     */
    private fun claimInterface() {
        if (mUsbDevice.interfaceCount > 0) {
            mUsbDeviceConnection.claimInterface(mUsbDevice.getInterface(0), true)
        }
    }

    private fun writeBacklight(value: Byte): Boolean {
        claimInterface()

        val ctrl = byteArrayOf(value, 0x00)

        // 类请求，主机到设备，接收者为接口
        val ret = mUsbDeviceConnection.controlTransfer(
            0x21,
            0x01,
            0x0100,
            0x0200,
            ctrl,
            ctrl.size,
            1000
        )

        // controlTransfer returns a negative value on failure, and any count of zero or more
        // counts as success.
        if (ret < 0) {
            return false
        }

        return true
    }
}
