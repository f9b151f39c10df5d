@file:JvmName("MainHandlerKt")

package com.zenretra.facesdk.handler

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.zenretra.facesdk.ext.isMainThread

/**
 * One handler on the main looper. The owner is the token of the posted runnables.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * 在主线程中执行：当前是主线程时立即执行，否则投递到主线程
 */
fun mainSafeCheck(owner: Any, runnable: Runnable) {
    if (isMainThread) {
        runnable.run()
    } else {
        mainHandler.postAtTime(runnable, owner, SystemClock.uptimeMillis())
    }
}

/**
 * 延时 delayMillis 后在主线程中执行
 */
fun mainSafeDelayed(owner: Any, delayMillis: Long, runnable: Runnable) {
    mainHandler.postAtTime(runnable, owner, SystemClock.uptimeMillis() + delayMillis)
}

fun Any.mainSafePost(runnable: Runnable) {
    mainHandler.postAtTime(runnable, this, SystemClock.uptimeMillis())
}
