package com.zenretra.facesdk.icidconnection.eid

import android.graphics.Bitmap
import android.hardware.usb.UsbDevice

import com.eidsdk.EidCard
import com.eidsdk.EidReader
import com.eidsdk.EidServiceException
import com.zenretra.facesdk.icidconnection.idcard.ID_CARD_USER_ID
import com.zenretra.facesdk.icidconnection.idcard.IDCardInfo
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IReadIDCardCallback
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.concurrent.thread

/**
 * eID 模块读卡：通过 eID 模块 SDK 轮询读卡，卡片由 SDK 的解码服务解码。
 * A card resting on the reader is delivered once; it is delivered again after it was taken off.
 */
class EIDCardRead private constructor() : IIDCardRead {

    companion object {
        /** 两次读卡之间的间隔 */
        private const val READ_INTERVAL = 300L

        private val sInstance by lazy { EIDCardRead() }

        fun instance(): EIDCardRead = sInstance

        /**
         * 是否是 eID 模块设备：产品名包含 "eID"（忽略大小写）
         */
        fun isEidDevice(device: UsbDevice?): Boolean {
            return device?.productName?.contains("eID", true) == true
        }
    }

    /**
     * Card dates come as yyyyMMdd; used only on the polling thread.
     */
    private val mSimpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }

    @Volatile
    private var mResultIDCardCallback: IReadIDCardCallback? = null

    /**
     * The polling thread runs while it is this thread; stopReadIDCard clears it.
     */
    @Volatile
    private var mReadIDCardThread: Thread? = null

    override fun startReadIDCard(readIDCardCallback: IReadIDCardCallback) {
        mResultIDCardCallback = readIDCardCallback
        val moduleId = EidReader.getModuleId()
        "eID 模块 id: $moduleId".logInfo()
        readIDCardCallback.onInitSuccess(moduleId)
        // At most one polling loop; a repeated start only replaces the callback.
        if (mReadIDCardThread != null) {
            return
        }
        val readThread = thread(start = false) { readIdCard() }
        mReadIDCardThread = readThread
        readThread.start()
    }

    override fun stopReadIDCard() {
        val readThread = mReadIDCardThread
        mReadIDCardThread = null
        readThread?.interrupt()
    }

    private fun readIdCard() {
        // The card last delivered, and whether the service failure for the card now on the reader
        // was already reported: each is reported once per card laid on the reader.
        var lastCard: EidCard? = null
        var isFailureReported = false
        try {
            while (mReadIDCardThread === Thread.currentThread()) {
                try {
                    val card = EidReader.readCard()
                    isFailureReported = false
                    if (card != null && card !== lastCard) {
                        mResultIDCardCallback?.onReadResult(toIDCardInfo(card))
                    }
                    lastCard = card
                } catch (e: EidServiceException) {
                    if (!isFailureReported) {
                        isFailureReported = true
                        "eID 解码服务无法连接: ${e.message}".logError()
                        mResultIDCardCallback?.onReadFailure(
                            IReadIDCardCallback.FAILURE_EID_CODE_NETWORK_ERROR,
                            "eID 解码服务无法连接: ${e.message}"
                        )
                    }
                }
                Thread.sleep(READ_INTERVAL)
            }
        } catch (e: InterruptedException) {
            "eID cancel --------- ".logInfo()
        }
    }

    private fun toIDCardInfo(card: EidCard): IDCardInfo {
        return IDCardInfo(
            username = card.name,
            userId = ID_CARD_USER_ID,
            // 无照片时用 1x1 空白图
            avatarBitmap = card.photo ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
            gender = card.gender,
            ethnic = card.ethnic,
            address = card.address,
            birthday = parseDate(card.birthday),
            idNumber = card.idNumber,
            idDepartment = card.department,
            idValid = parseDate(card.validEnd),
            idValidStart = parseDate(card.validStart),
            samId = EidReader.getModuleId()
        )
    }

    /**
     * yyyyMMdd to epoch seconds, or -1 when missing or not a date (e.g. "长期").
     */
    private fun parseDate(date: String?): Long {
        return try {
            mSimpleDateFormat.parse(date!!)!!.time / 1000
        } catch (e: Exception) {
            -1
        }
    }
}
