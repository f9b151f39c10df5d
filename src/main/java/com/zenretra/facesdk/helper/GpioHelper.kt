/*
 * Drives the device's relay, status LEDs, white LED and infrared light by wrapping each write to
 * FaceSdkApplication.GPIO in a SafeRunnable passed to mainSafeCheck. Each LED change can also be
 * mirrored to an optional ledDockingStation. An alert loop alternates two lazily built runnables
 * through defaultPostDelayed, each posting the other after 150. The shared isAlert flag keeps the
 * loop going. ledDismiss clears that flag and removes both pending callbacks, which stops the
 * loop.
 */
package com.zenretra.facesdk.helper

import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.handler.mainSafeCheck
import com.zenretra.facesdk.helper.led.ILed
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.isOnlyWitheLED
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gpio帮助类
 */
class GpioHelper {
    /**
     * Of these constants, only INFRARED_LIGHT_INDEX, ACTIVE_HIGH and ACTIVE_LOW are used in this
     * class, as arguments to GPIO.setValue.
     */
    companion object {
        const val USB_INDEX = 4 // USB供电

        const val USB_PORT = 0x5b // USB供电端口

        const val INFRARED_LIGHT_INDEX = 5 // 红外灯控制引脚

        const val ACTIVE_LOW = 0 // 低电平

        const val ACTIVE_HIGH = 1 // 高电平

        @Volatile
        private var instance: GpioHelper? = null

        @JvmStatic
        fun getInstance(): GpioHelper {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = GpioHelper()
                    }
                }
            }
            return instance!!
        }

        const val USB_GP_IOC10_INDEX = 6 // USB GPIOC10
        const val USB_GP_IOC12_INDEX = 7 // USB GPIOC12
    }

    /**
     * When this is null, every ?. call skips the docking station, and only the GPIO is driven.
     */
    var ledDockingStation: ILed? = null
    /**
     * Both alert runnables read this flag and do nothing while it is false, so clearing it ends
     * the blink loop.
     */
    private val isAlert = AtomicBoolean(false)

    /**
     * In the alert loop's off phase (non-white-only mode), the white LED is restored to this
     * value.
     */
    private var alertWhiteLEDOpen = false

    /**
     * 设置GPIO
     * @param portIndex PORT
     * @param value 设置参数
     */
    fun setValue(
        portIndex: Int,
        value: Int
    ) {
        mainSafeCheck (this, SafeRunnable(Runnable {
            FaceSdkApplication.GPIO.setValue(portIndex, value)
        }))
    }

    fun openDoor() {
        mainSafeCheck (this, SafeRunnable(Runnable {
            FaceSdkApplication.GPIO.relayStatus = true
        }))
    }

    fun closeDoor() {
        mainSafeCheck (this, SafeRunnable(Runnable {
            FaceSdkApplication.GPIO.relayStatus = false
        }))
    }
    /**
     * 设置灯的状态
     * @param pass 是否通行标志
     */
    fun setPassStatus(pass: Boolean) {
        if (pass) ledDockingStation?.openGreen() else ledDockingStation?.openRed()
        // In white-only mode, the relay and LEDs are set one by one: pass opens the relay and
        // lights green, and fail closes the relay and lights red.
        if (isOnlyWitheLED()) {
            mainSafeCheck (this, SafeRunnable(Runnable {
                val gpio = FaceSdkApplication.GPIO
                if (pass) {
                    gpio.relayStatus = true
                    gpio.greenLEDStatus = true
                    gpio.redLEDStatus = false
                } else {
                    gpio.relayStatus = false
                    gpio.redLEDStatus = true
                    gpio.greenLEDStatus = false
                }
            }))
        } else {
            // Otherwise the pass decision goes to GPIO.setPassStatus, and the white LED is forced
            // off.
            mainSafeCheck (this, SafeRunnable(Runnable {
                FaceSdkApplication.GPIO.setPassStatus(pass)
                FaceSdkApplication.GPIO.whiteLEDStatus = false
            }))
        }
    }

    /**
     * 关灯和关门
     */
    @JvmOverloads
    fun ledDismiss(isOpenWhiteLed: Boolean, isCloseDoor: Boolean = true) {
        // Clearing the flag and removing both pending callbacks stops the alert loop; a runnable
        // that still fires sees false and posts nothing.
        isAlert.set(false)
        defaultRemoveCallback(mAlertCloseLEDRunnable)
        defaultRemoveCallback(mAlertRedLEDRunnable)
        mainSafeCheck (this, SafeRunnable(Runnable {
            // With isCloseDoor false, only the red and green LEDs are switched off, and the relay
            // is left as it is.
            if (isCloseDoor) {
                FaceSdkApplication.GPIO.setNormalStatus()
            } else {
                FaceSdkApplication.GPIO.redLEDStatus = false
                FaceSdkApplication.GPIO.greenLEDStatus = false
            }
            FaceSdkApplication.GPIO.whiteLEDStatus = isOpenWhiteLed
        }))
        ledDockingStation?.closeLED(isOpenWhiteLed)
    }

    /**
     * 开启告警输出
     */
    fun showAlert(isOpenWhiteLed: Boolean) {
        // The flag must be set before the first run, or the red step's check would fail and the
        // loop would never start.
        isAlert.set(true)
        alertWhiteLEDOpen = isOpenWhiteLed
        mAlertRedLEDRunnable.run()
    }

    /**
     * 设置白灯状态
     */
    fun setWhiteLedStatus(isOpen: Boolean) {
        mainSafeCheck (this, SafeRunnable(Runnable {
            FaceSdkApplication.GPIO.whiteLEDStatus = isOpen
        }))
        ledDockingStation?.changeWhiteLEDStatus(isOpen)
    }

    /**
     * 设置红外补光灯状态
     */
    fun setInfraredLightStatus(isOpen: Boolean) {
        mainSafeCheck (this, SafeRunnable(Runnable {
            if (!ESFaceUtils.isRK()) {
                FaceSdkApplication.GPIO.setValue(INFRARED_LIGHT_INDEX, if (isOpen) ACTIVE_HIGH else ACTIVE_LOW)
            }
        }))
    }

    private fun showRedLED() {
        mainSafeCheck (this, SafeRunnable(Runnable {
            FaceSdkApplication.GPIO.redLEDStatus = true
            FaceSdkApplication.GPIO.whiteLEDStatus = false
        }))
        ledDockingStation?.openRed()
    }

    private fun closeLED(isOpenWhiteLed: Boolean) {
        mainSafeCheck (this, SafeRunnable(Runnable {
            FaceSdkApplication.GPIO.redLEDStatus = false
            FaceSdkApplication.GPIO.whiteLEDStatus = isOpenWhiteLed
        }))
        ledDockingStation?.closeLED(isOpenWhiteLed)
    }

    /**
     * by lazy lets the two runnables refer to each other. Example, non-white-only showAlert(true):
     * red on and white off, then after 150 red off and white on, then after 150 red again.
     */
    private val mAlertCloseLEDRunnable: SafeRunnable by lazy {
        SafeRunnable {
            if (isAlert.get()) {
                if (isOnlyWitheLED()) {
                    closeLED(false)
                } else {
                    closeLED(alertWhiteLEDOpen)
                }
                defaultPostDelayed(150, mAlertRedLEDRunnable)
            }
        }
    }

    private val mAlertRedLEDRunnable: SafeRunnable by lazy {
        SafeRunnable {
            if (isAlert.get()) {
                // setPassStatus(false) also closes the relay and lights red before the white LED
                // is switched on.
                if (isOnlyWitheLED()) {
                    setPassStatus(false)
                    setWhiteLedStatus(true)
                } else {
                    showRedLED()
                }
                // The red phase hands over to the off phase, which posts this runnable again.
                defaultPostDelayed(150, mAlertCloseLEDRunnable)
            }
        }
    }
}
