/*
 * Small helpers: inline wrappers that catch Exception (not Errors) and print it or pass it to a
 * callback, a time-window check, a type cast that yields null and a main-thread test.
 */
package com.zenretra.facesdk.ext

import android.os.Looper
import com.zenretra.facesdk.utils.log.sysPrint

/**
 * kt try
 */
inline fun ktTry(block: () -> Unit) {
    try {
        block()
    } catch (it: Exception) {
        it.sysPrint()
    }
}

/**
 * kt try
 */
inline fun ktTry(block: () -> Unit, catchCallback: (e :Exception) -> Unit) {
    try {
        block()
    } catch (e :Exception) {
        catchCallback.invoke(e)
    }
}

/**
 * 时间间隔
 * @param lastVerificationTime 上一次验证时间
 * @param intervalTime 间隔时间：默认10s
 */
fun isIntervalTimePeriod(lastVerificationTime: Long, intervalTime :Long = 10000) :Boolean {
    // abs makes a future timestamp count as well; with the 10 s default, a time 3000 ms ago gives
    // true and 12000 ms ago gives false.
    return kotlin.math.abs(System.currentTimeMillis() - lastVerificationTime) < intervalTime
}

inline fun <reified T> Any.cast(): T? {
    return if (this is T) {
        this
    } else {
        null
    }
}

/**
 * 判断是否是主线程
 * @return true:是主线程
 */
val isMainThread: Boolean get() = Looper.getMainLooper() == Looper.myLooper()
