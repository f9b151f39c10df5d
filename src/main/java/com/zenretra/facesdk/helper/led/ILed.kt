/*
 * Light board operations: green, red, off with optional white, white toggle.
 */
package com.zenretra.facesdk.helper.led

/**
 * 外接灯板，由调用方实现并设置到 GpioHelper.ledDockingStation
 */
interface ILed {
    fun openGreen()

    fun openRed()

    fun closeLED(isOpenWhiteLed: Boolean)

    fun changeWhiteLEDStatus(isOpen: Boolean)
}
