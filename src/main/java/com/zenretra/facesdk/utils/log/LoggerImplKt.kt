/*
 * Top-level shortcuts forward to the shared LoggerImpl instance with the tag defaulting to null.
 * The sysPrint helpers write to standard output, and for a throwable they print its stack trace
 * text from Log.getStackTraceString.
 */
@file:JvmName("LoggerImplKt")

package com.zenretra.facesdk.utils.log

import android.util.Log

fun logDebug(msg: String?, tag: String? = null) {
    LoggerImpl.getInstance().debug(msg, tag)
}

fun logInfo(msg: String?, tag: String? = null) {
    LoggerImpl.getInstance().info(msg, tag)
}

fun logError(msg: String?, tag: String? = null) {
    LoggerImpl.getInstance().error(msg, tag)
}

fun logWarning(msg: String?, tag: String? = null) {
    LoggerImpl.getInstance().warning(msg, tag)
}


fun sysPrint(msg: String) {
    println(msg)
}

fun sysPrint(throwable: Throwable) {
    println(Log.getStackTraceString(throwable))
}

fun String?.logInfo() = logInfo(this)

fun String?.logError() = logError(this)

/**
 * Without these JvmName values the extensions would compile to the same JVM signatures as
 * sysPrint(String) and sysPrint(Throwable) above.
 */
@JvmName("sysPrintMsg")
fun String.sysPrint() = sysPrint(this)

@JvmName("sysPrintThrowable")
fun Throwable.sysPrint() = sysPrint(this)
