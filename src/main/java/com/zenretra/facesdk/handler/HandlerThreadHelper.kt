/*
 * Runs posted runnables one at a time on one background HandlerThread, reached through a lazily
 * created singleton. Construction starts the thread and its Handler. If the thread dies from an
 * uncaught exception, a new thread and Handler replace both, and later posts go to the new looper.
 */
package com.zenretra.facesdk.handler

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.Executor

class HandlerThreadHelper : Executor {

    // Restarts the handler thread when it dies from an uncaught exception
    private val mCrashHandle = object : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            e.printStackTrace()
            init()
        }
    }

    private lateinit var mHandlerThread: HandlerThread

    lateinit var handler: Handler

    private fun init() {
        mHandlerThread = HandlerThread("RL-HandlerThread")
        mHandlerThread.uncaughtExceptionHandler = mCrashHandle
        mHandlerThread.start()
        handler = Handler(mHandlerThread.looper)
    }

    fun removeCallback(runnable: Runnable?) {
        if (null == runnable) return
        handler.removeCallbacks(runnable)
    }

    override fun execute(command: Runnable?) {
        if (null == command) return
        handler.post(command)
    }

    fun postDelayed(delayMillis: Long, runnable: Runnable?) {
        runnable ?: return
        handler.postDelayed(runnable, delayMillis)
    }

    companion object {
        @Volatile
        private var instance: HandlerThreadHelper? = null

        @JvmStatic
        fun getInstance(): HandlerThreadHelper {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check under the lock stops two concurrent first calls from each
            // creating an instance.
            return instance ?: synchronized(this) {
                instance ?: HandlerThreadHelper().also {
                    instance = it
                }
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this must stay below mCrashHandle; placed
     * above it, the thread would get a null exception handler.
     */
    init {
        init()
    }

}
