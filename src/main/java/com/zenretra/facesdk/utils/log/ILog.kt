/*
 * A logging contract with one init step and four levels, each taking a message and an optional
 * tag.
 */
package com.zenretra.facesdk.utils.log

/**
 * 日志接口，LoggerImpl 为其实现
 */
interface ILog {
    fun init(debuggable: Boolean, globalTag: String)

    fun debug(msg: String?, tag: String?)

    fun info(msg: String?, tag: String?)

    fun error(msg: String?, tag: String?)

    fun warning(msg: String?, tag: String?)
}
