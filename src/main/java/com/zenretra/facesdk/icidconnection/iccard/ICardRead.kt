package com.zenretra.facesdk.icidconnection.iccard

/**
 * 读卡器读卡
 */
interface ICardRead: IRelease {

    /**
     * 读卡
     * @param readCardCallback 读卡回调接口
     * @return 读卡程序是否启动成功
     */
    fun startRead(readCardCallback: IReadCardCallback): Boolean

}
