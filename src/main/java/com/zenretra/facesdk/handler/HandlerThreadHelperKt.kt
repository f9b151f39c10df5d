/*
 * Extension shortcuts, callable on any receiver, that forward to the shared HandlerThreadHelper.
 * The receiver is ignored, and null runnables are dropped by the helper's null checks.
 */
@file:JvmName("HandlerThreadHelperKt")

package com.zenretra.facesdk.handler

fun Any.defaultRemoveCallback(runnable: Runnable?) {
    HandlerThreadHelper.getInstance().removeCallback(runnable)
}

fun Any.defaultRemoveCallback(vararg runnable: Runnable) {
    for (r in runnable) {
        HandlerThreadHelper.getInstance().removeCallback(r)
    }
}

fun Any.defaultPost(runnable: Runnable?) {
    HandlerThreadHelper.getInstance().execute(runnable)
}

fun Any.defaultPostDelayed(delayMillis: Long, runnable: Runnable?) {
    HandlerThreadHelper.getInstance().postDelayed(delayMillis, runnable)
}
