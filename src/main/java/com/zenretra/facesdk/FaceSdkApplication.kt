package com.zenretra.facesdk

import android.app.Application
import com.zenretra.face.basesystem.GpioManager
import com.zenretra.face.basesystem.wiegand.WiegandManager
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.other.usb.readUsbDevice
import com.zenretra.facesdk.utils.log.LoggerImpl

/**
 * SDK 入口：宿主应用启动时调用 [init]，之后各模块通过 [config] 与 [globalApplication] 取得全局配置
 */
class FaceSdkApplication private constructor() {

    /**
     * Set once by init; reading it before init throws.
     */
    lateinit var config: FaceSdkConfig
        private set

    /**
     * 初始化 SDK：日志，以及启动时检测一次 USB 设备（USB 相机、身份证模块）
     */
    fun init(config: FaceSdkConfig) {
        this.config = config
        LoggerImpl.getInstance().init(config.isDebug, TAG)
        readUsbDevice()
    }

    companion object {
        private const val TAG = "FaceSdk"

        /** 主板 GPIO（继电器、指示灯、USB 供电） */
        @JvmField
        val GPIO = GpioManager()

        /** 主板韦根口 */
        @JvmField
        val wiegand = WiegandManager()

        @Volatile
        private var INSTANCE: FaceSdkApplication? = null

        @JvmStatic
        fun instance(): FaceSdkApplication {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FaceSdkApplication().also { INSTANCE = it }
            }
        }
    }
}

/**
 * 宿主传入的 Application
 */
fun globalApplication(): Application = FaceSdkApplication.instance().config.application
