/*
 * Routes log calls to the orhanobut Logger library through one lazily created LoggerImpl. init
 * must run first with debuggable set, because only then is an AndroidLogAdapter with the global
 * tag registered. The debug, info, error and warning methods drop null messages and forward the
 * rest under an optional per-call tag.
 */
package com.zenretra.facesdk.utils.log

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

/**
 * 采用 com.orhanobut:logger 模块实现日志打印
 */
class LoggerImpl : ILog {

    override fun init(debuggable: Boolean, globalTag: String) {
        // This if has no braces, so the addLogAdapter call below is its body, and a non-debuggable
        // init registers no adapter.
        if(debuggable)

        Logger.addLogAdapter(
            AndroidLogAdapter(
                PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(false) // Whether to show thread info or not
                    .methodCount(3) // How many method lines to show
                    .methodOffset(2) // Hides internal method calls up to offset
                    .tag(globalTag) // Global tag for every log
                    .build()
            )
        )
    }

    override fun debug(msg: String?, tag: String?) {
        // A null message is skipped rather than printed; inside run, this is the non-null message.
        msg?.run {
            Logger.t(tag).d(this)
        }
    }

    override fun info(msg: String?, tag: String?) {
        msg?.run {
            Logger.t(tag).i(this)
        }
    }

    override fun error(msg: String?, tag: String?) {
        msg?.run {
            Logger.t(tag).e(this)
        }
    }

    override fun warning(msg: String?, tag: String?) {
        msg?.run {
            Logger.t(tag).w(this)
        }
    }

    companion object {
        /**
         * 获取生成类方法对象，使用单例模式
         */
        @Volatile
        private var mInstance: LoggerImpl?
                = null

        @JvmStatic
        fun getInstance(): LoggerImpl {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from each creating an
            // instance.
            return mInstance ?: synchronized(this) {
                mInstance ?: LoggerImpl().also { mInstance = it }
            }
        }
    }
}
