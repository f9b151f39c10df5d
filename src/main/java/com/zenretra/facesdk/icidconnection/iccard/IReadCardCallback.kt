/*
 * Callback for card reads. The numeric failure codes fall into three groups: 0x01 for init
 * failure, 0x0A–0x0E for sector-read errors and 0x14–0x15 for parsing. onReadFailure has an empty
 * default body, so implementers receive results without having to handle failures.
 */
package com.zenretra.facesdk.icidconnection.iccard

interface IReadCardCallback {
    companion object {
        /** 初始化失败 */
        const val FAILURE_CODE_INIT_FAILURE = 0x01

        /** 读扇区未知错误 */
        const val FAILURE_READ_SECTOR_UNKNOWN = 0x0A
        /** 密码错误 */
        const val FAILURE_READ_SECTOR_WRONG_PASSWORD = 0x0B
        /** 防冲撞错误 */
        const val FAILURE_READ_SECTOR_PASSWORD_ANTI_COLLISION = 0x0C
        /** 卡片选择失败 */
        const val FAILURE_READ_SECTOR_CARD_SELECTION_FAILED = 0x0D
        /** 快速读取失败 */
        const val FAILURE_READ_SECTOR_FAILED_TO_READ_FAST = 0x0E

        /** 解析失败 */
        const val FAILURE_CODE_PARSE_FAILED = 0x14
        /** 解析错误 */
        const val FAILURE_CODE_PARSE_ERROR = 0x15
    }

    /**
     * 返回读卡结果
     * @param result 读卡结果
     */
    fun onReadResult(result: ReadCardResult)

    fun onReadFailure(code: Int, msg: String){

    }
}
