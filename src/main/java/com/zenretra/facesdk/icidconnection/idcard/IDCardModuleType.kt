package com.zenretra.facesdk.icidconnection.idcard

/**
 * MODULE_TYPE_NOT_EXIST means no module is present, not a kind of module.
 */
enum class IDCardModuleType {
    /** 模块不存在 */
    MODULE_TYPE_NOT_EXIST,
    /** 身份证/IC 卡模块 */
    MODULE_TYPE_ID_IC,
    /** EID */
    MODULE_TYPE_EID,
    /** 通用Common */
    MODULE_TYPE_COMMON
}
