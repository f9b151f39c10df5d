/*
 * Drives a reader module that reads both IC card numbers and identity documents through one
 * M53Helper engine, and serves as both an ID card reader and a card-number port. Callers start or
 * stop either kind of reading. mReadType records which combination is active, and reRead
 * dispatches to IC polling, continuous ID reading or mixed continuous reading. A start before the
 * device is open only records the mode and opens it; the open callback later runs reRead. Results
 * are handled on new threads, card numbers are deduplicated, and USB insert and remove events
 * reopen or drop the engine.
 */
package com.zenretra.facesdk.icidconnection.idic

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log
import com.byyj.byyj.Interface.onCardDeviceListener
import com.byyj.byyj.Interface.onContinuousReadListener
import com.byyj.byyj.Interface.onReadICUIDListener
import com.byyj.byyj.Interface.onReadIdInfoListener
import com.byyj.byyj.M53Helper
import com.byyj.byyj.beans.IdCardBean
import com.jimmy.udiskfileselector.usb.USBBroadCastReceiver
import com.jimmy.udiskfileselector.usb.UsbHelper
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafeDelayed
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ISerialPort
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.idcard.ID_CARD_USER_ID
import com.zenretra.facesdk.icidconnection.idcard.IDCardInfo
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IReadIDCardCallback
import com.zenretra.facesdk.icidconnection.idcard.ReadResult
import com.zenretra.facesdk.icidconnection.idcard.isIDCardAndICCardModule
import com.zenretra.facesdk.other.usb.reopenUsb
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/**
 * IC卡/身份证阅读器  共用一个引擎
 */
class IDICReadImpl(private val mActivity: Activity) : IIDCardRead, ISerialPort {

    /**
     * Set by startReadIDCard and cleared by stopReadIDCard; it receives parsed identity data and
     * init failures.
     */
    private var mReadIDCardCallback: IReadIDCardCallback? = null
    /**
     * Set by startRead and cleared by release; it receives stripped card numbers and init
     * failures.
     */
    private var mReadCardCallback: IReadCardCallback? = null
    /**
     * Created by initRead and set to null by releaseAll and on module removal. initRead only
     * builds a new one while this is null, so a reopen depends on it being cleared first.
     */
    private var mM53Helper: M53Helper? = null


    /** 读卡类型：READ_TYPE_IC / READ_TYPE_ID_CARD / READ_TYPE_ID_WITH_IC，-1 表示未读卡  */
    private var mReadType = INVALID_VALUE_INT
    /**
     * Loop condition of the IC polling thread; clearing it ends the loop at its next check, up to
     * one 500 ms sleep later, without an interrupt.
     */
    private var isLoopReadIC = false
    private var mLoopReadIC: Thread? = null

    /** 最后更新的卡号  */
    private var mLastCardNumber: String = ""
    /** 最后更新卡号的时间戳  */
    private var mLastUpdateCardTime: Long = 0


    companion object {
        /** 读卡类型： 读 IC 卡  */
        const val READ_TYPE_IC = 0
        /** 读卡类型： 读身证卡  */
        const val READ_TYPE_ID_CARD = 1
        /** 读卡类型： 读身份证和卡都读  */
        const val READ_TYPE_ID_WITH_IC = 2

        /** id 卡类型 : C-正常身份证号码  */
        private const val ID_CARD_TYPE_NORMAL = "C"
        /** id 卡类型 : J-港澳通行证 */
        private const val ID_CARD_TYPE_HONG_KONG_AND_MACAU_PASS = "J"
        /** id 卡类型 : I-外籍人员居住证(老版)  */
        private const val ID_CARD_TYPE_FOREIGNER = "I"

        /** 无效值 ：int 类型  */
        private const val INVALID_VALUE_INT = -1

    }

    /**
     * Always logs and returns false, as does writeString below.
     */
    override fun writeByteArray(byteArray: ByteArray): Boolean {
        logError("IDIC 共用模块，writeByteArray 功能暂未实现")
        return false
    }

    override fun writeString(content: String): Boolean {
        logError("IDIC 共用模块，writeString 功能暂未实现")
        return false
    }

    /**
     * Full teardown: closes the device with an empty listener, drops the helper and unregisters
     * the USB receiver, so later insert events no longer reopen it. isReOpenUsb keeps its value.
     */
    fun releaseAll() {
        mReadType = INVALID_VALUE_INT
        isLoopReadIC = false
        mLoopReadIC?.interrupt()
        isUseDevice = false
        mM53Helper?.getCardDevice(false, object : onCardDeviceListener {
            override fun getCardDeviceBack(isSuccess: Boolean, code: Int, hint: String?) {

            }
        })
        mM53Helper = null
        mUsbHelper?.unRegisterReceiver()
    }

    /**
     * Stops only the IC side. In mixed mode the continuous read is turned off and restarted as
     * ID-only once the engine confirms. The callback is cleared at once, so card numbers arriving
     * after this are not delivered.
     */
    override fun release() {
        when (mReadType) {
            READ_TYPE_IC -> {
                isLoopReadIC = false
                mLoopReadIC?.interrupt()
                mReadType = INVALID_VALUE_INT
            }
            READ_TYPE_ID_WITH_IC -> {
                stopContinuousRead {
                    mReadType = READ_TYPE_ID_CARD
                    reRead()
                }
            }
            else -> {
            }
        }

        mReadCardCallback = null
    }

    /**
     * Mirror of release: ID-only reading is simply stopped, while mixed mode falls back to IC
     * polling after the engine confirms.
     */
    override fun stopReadIDCard() {
        when (mReadType) {
            READ_TYPE_ID_CARD -> {
                stopReadIdInfoContinuous {
                    mReadType = INVALID_VALUE_INT
                }
            }
            READ_TYPE_ID_WITH_IC -> {
                stopContinuousRead {
                    mReadType = READ_TYPE_IC
                    reRead()
                }
            }
            else -> {

            }
        }

        mReadIDCardCallback = null
    }

    override fun startReadIDCard(readIDCardCallback: IReadIDCardCallback) {
        mReadIDCardCallback = readIDCardCallback
        startReadID()
    }

    /**
     * Always returns true; whether the reader actually opens is reported later through
     * onReadFailure.
     */
    override fun startRead(readCardCallback: IReadCardCallback): Boolean {
        mReadCardCallback = readCardCallback
        startReadIC()
        return true
    }


    private fun init() {
        initRead()
    }

    /**
     * The callback runs from the engine's listener, so any mode change waits for confirmation;
     * with no helper it never runs and mReadType stays unchanged.
     */
    private fun stopReadIdInfoContinuous(callback: () -> Unit) {
        mM53Helper?.getReadIdInfoContinuous(
            false,
            false,
            object : onReadIdInfoListener {
                override fun getReadIdInfoBack(
                    isEnable: Boolean,
                    hint: String?,
                    idCard: IdCardBean?
                ) {
                    logInfo("身份证 -- 关闭连续读取 $isEnable")

                    callback()
                }
            })
    }

    /**
     * Same confirmation rule as stopReadIdInfoContinuous, for the mixed continuous read.
     */
    private fun stopContinuousRead(callback: () -> Unit) {
        mM53Helper?.getContinuousRead(
            false,
            object : onContinuousReadListener {
                override fun getContinuousReadBack(
                    isCR: Boolean,
                    outType: Int,
                    hint: String,
                    iCUID: String,
                    idCardBean: IdCardBean?
                ) {
                    logInfo("读取数据 混合读取关闭 $isCR")
                    callback()
                }
            })
    }

    /** 开始读取 IC 卡信息  */
    private fun startReadIC() {
        // Before the device is open the requested modes are merged: ID requested first (1), then
        // IC, gives 2. The open callback later runs reRead for that mode.
        if (!isUseDevice) {
            mReadType = if (mReadType == READ_TYPE_ID_CARD) {
                READ_TYPE_ID_WITH_IC
            } else {
                READ_TYPE_IC
            }

            init()
            return
        }

        if (mReadType == READ_TYPE_IC || mReadType == READ_TYPE_ID_WITH_IC) {
            return
        }

        // The ID continuous read must be turned off before the mixed continuous read replaces it.
        if (mReadType == READ_TYPE_ID_CARD) {
            stopReadIdInfoContinuous {
                mReadType = READ_TYPE_ID_WITH_IC
                reRead()
            }
            return
        }

        mReadType = READ_TYPE_IC
        reRead()
    }

    /** 开始读取身份证信息  */
    private fun startReadID() {
        if (!isUseDevice) {
            mReadType = if (mReadType == READ_TYPE_IC) {
                READ_TYPE_ID_WITH_IC
            } else {
                READ_TYPE_ID_CARD
            }
            init()
            return
        }

        if (mReadType == READ_TYPE_ID_CARD || mReadType == READ_TYPE_ID_WITH_IC) {
            return
        }

        // Clearing the flag lets the polling thread end by itself, and the mixed read then takes
        // over IC numbers as well.
        mReadType = if (mReadType == READ_TYPE_IC) {
            isLoopReadIC = false
            READ_TYPE_ID_WITH_IC
        } else {
            READ_TYPE_ID_CARD
        }
        reRead()
    }

    /**
     * A value of -1 does nothing. It runs after a successful open and after each mode change,
     * always using mReadType as it is at that moment.
     */
    internal fun reRead() {
        logInfo("读卡类型 ----- $mReadType ")
        when (mReadType) {
            READ_TYPE_IC -> readIC()
            READ_TYPE_ID_CARD -> readIDCard()
            READ_TYPE_ID_WITH_IC -> readIDWithIC()
            else -> {

            }
        }
    }

    /** 读取 IC 卡数据  */
    private fun readIC() {
        // A reopen after the module was plugged in again runs this again: stop the old loop first.
        mLoopReadIC?.interrupt()
        isLoopReadIC = true
        // Each call starts a new thread, so only one polling loop should be live at a time.
        mLoopReadIC = thread {
            try {
                // An interrupt during the sleep throws InterruptedException, which the catch below
                // takes, ending the thread.
                while (!Thread.currentThread().isInterrupted && isLoopReadIC) {
                    // 轮询读取 IC 卡卡号
                    mM53Helper?.getIcCardUIDRead(object : onReadICUIDListener {
                        override fun getReadICUIDBack(
                            isSuccess: Boolean,
                            hint: String?,
                            cardNumber: String
                        ) {
                            if (isSuccess) {
                                // 卡号前面补了 0, 在 handleCardNumber 中去掉
                                handleCardNumber(cardNumber)
                            }
                        }
                    })


                    // A card left on the reader is reported every 500 ms; handleCardNumber drops
                    // those repeats.
                    Thread.sleep(500)
                }
            } catch (e: Exception) {
                sysPrint(e)
            }
        }
    }


    /** 读取身份信息  */
    private fun readIDCard() {
        // True enables continuous reading, so results keep arriving through this listener; failed
        // reads are only logged.
        mM53Helper?.getReadIdInfoContinuous(
            true,
            false,
            object : onReadIdInfoListener {
                override fun getReadIdInfoBack(
                    isSuccess: Boolean,
                    hint: String?,
                    idCard: IdCardBean
                ) {
                    logInfo("身份证数据 " + isSuccess + "  " + hint + "  " + idCard)
                    if (isSuccess) {
                        handleIDCardData(idCard)
                    }
                }
            })
    }

    /** 使用连续读取读身份证/Ic 卡数据  */
    private fun readIDWithIC() {
        mM53Helper?.getContinuousRead(true, object : onContinuousReadListener {
            override fun getContinuousReadBack(
                isCR: Boolean,
                outType: Int,
                hint: String,
                iCUID: String?,
                idCardBean: IdCardBean?
            ) {
                logInfo("读取数据 混合读取 ----- $isCR  $outType  $hint  $iCUID  $idCardBean")

                // outType 1 carries an IC UID and 2 carries identity data; other values, or a
                // missing payload, are ignored.
                if (outType == 1 && iCUID != null) {
                    handleCardNumber(iCUID)
                } else if (outType == 2 && idCardBean != null) {
                    handleIDCardData(idCardBean)
                }
            }
        })
    }

    /**
     * Receives the result of opening the device in initRead.
     */
    private val mOpenDeviceListener: onCardDeviceListener = object : onCardDeviceListener {
        override fun getCardDeviceBack(isUseDevice: Boolean, code: Int, hint: String?) {
            // isUseDevice:表示打开设备是否成功
            // code:表示可能遇到异常时，返回的提示码
            // hint:表示错误信息提示
            logInfo("身份证 初始化 " + isUseDevice + "  " + code + "  " + hint + " ")
            if (isUseDevice) {
                // 设备初始化成功
                this@IDICReadImpl.isUseDevice = isUseDevice
                // After a one-second delay reRead starts whatever mode was recorded, including
                // changes made during the delay.
                mainSafeDelayed(
                    this@IDICReadImpl,
                    1000,
                    SafeRunnable { reRead() })
            } else {
                // While isReOpenUsb is true and no USB camera is present, a failed open triggers a
                // USB reopen instead of reporting failure. insertUsb clears the flag, so a failure
                // after the module is plugged in again is reported to both callbacks.
                if (isReOpenUsb && !CameraSizeHelper.getInstance().isExistUsbCamera()) {
                    reInitUsb()
                    return
                }

                // 设备初始化失败
                val s =
                    "阅读器初始化失败: $code  $hint \n 排查步骤: \n 1:如果插着鼠标请拔掉鼠标，然后重启设备再重新初始化，阅读器会受到鼠标干扰\n 2:检查阅读器是否插入"
                logError(s)
                mReadIDCardCallback?.onReadFailure(IReadIDCardCallback.FAILURE_CODE_INIT_FAILURE, s)
                mReadCardCallback?.onReadFailure(IReadCardCallback.FAILURE_CODE_INIT_FAILURE, s)
            }
        }
    }

    /** 初始化失败时是否重新打开 usb  */
    internal var isReOpenUsb = true

    /** 重新初始化 usb 设备  */
    internal fun reInitUsb() {
        // Nothing is reopened while a USB camera is present; otherwise reopenUsb runs on a
        // background thread.
        if (CameraSizeHelper.getInstance().isExistUsbCamera()) {
            return
        }

        thread {
            reopenUsb()
        }
    }

    /**
     * A no-op while a helper exists, so repeated starts open the device only once.
     */
    private fun initRead() {
        if (mM53Helper != null) {
            return
        }

        mM53Helper = M53Helper(mActivity)

        // 打开设备，结果在 mOpenDeviceListener 中回调
        mM53Helper?.getCardDevice(true, mOpenDeviceListener)
    }

    /**
     * 处理卡数据信息
     *
     * @param cardNumber 卡号
     */
    internal fun handleCardNumber(cardNumber: String) {
        // Each report gets its own thread; the lock on this instance runs them one at a time.
        thread { synchronized(this) {
            // Compares the raw number, before zero stripping. The first card ever read passes
            // because mLastUpdateCardTime starts at 0.
            if (mLastUpdateCardTime > 0 && mLastCardNumber == cardNumber && isIntervalTimePeriod(
                    mLastUpdateCardTime,
                    2000
                )
            ) {
                return@thread
            }

            // Leading zeros padded by the reader are removed, e.g. "00012345" becomes "12345".
            val cardNumberData = cardNumber.replaceFirst("^(0+)".toRegex(), "")
            logInfo("串口数据 --------- 解析后： $cardNumberData")

            mReadCardCallback?.onReadResult(ReadCardResult(cardNumberData))

            // Updated after the callback; the lock keeps a second report of the same number waiting
            // until then, so it is dropped by the check above.
            mLastUpdateCardTime = System.currentTimeMillis()
            mLastCardNumber = cardNumber
        } }
    }


    /**
     * Shared by all parse threads; parseDate is synchronized because SimpleDateFormat is not
     * thread-safe.
     */
    private val mSimpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }

    /** 解析日期  */
    @Synchronized
    private fun parseDate(date: String): Long {
        return try {
            // A yyyyMMdd string is parsed in the default time zone, and milliseconds are divided
            // by 1000 to give seconds; unparsable or null-result input gives -1.
            mSimpleDateFormat.parse(date)!!.time / 1000
        } catch (e: Exception) {
            logError("时间解析异常 ----- " + Log.getStackTraceString(e))
            -1
        }
    }

    /** 解析身份证数据  */
    private fun handleIDCardData(idCard: IdCardBean) {
        // Parsing runs off the engine's callback thread. idType selects the field set of the
        // matching card kind.
        thread {
            val idCardInfo: IDCardInfo? = when (idCard.idType) {
                ID_CARD_TYPE_NORMAL -> { // 正常身份证
                    val iDCard = idCard.C_IdCard
                    IDCardInfo(
                        iDCard.c_Name,
                        ID_CARD_USER_ID,
                        iDCard.C_IdCardBitmap,
                        iDCard.C_Gender,
                        iDCard.c_National,
                        iDCard.c_Address,
                        parseDate(iDCard.C_Born),
                        iDCard.c_IdNumber,
                        iDCard.C_IssuingAuthority,
                        parseDate(iDCard.c_EndTime),
                        parseDate(iDCard.c_StartTime)
                    )
                }
                // The pass carries no nationality, so an empty string is passed.
                ID_CARD_TYPE_HONG_KONG_AND_MACAU_PASS -> { // 港澳通行证
                    val iDCard = idCard.j_idCard
                    IDCardInfo(
                        iDCard.j_Name,
                        ID_CARD_USER_ID,
                        iDCard.j_IdCardBitmap,
                        iDCard.j_Gender,
                        "",
                        iDCard.j_Address,
                        parseDate(iDCard.J_Born),
                        iDCard.j_IdNumber,
                        iDCard.j_IssuingAuthority,
                        parseDate(iDCard.j_EndTime),
                        parseDate(iDCard.J_StartTime)
                    )
                }
                // This kind has no address or issuing authority, both passed as empty strings.
                ID_CARD_TYPE_FOREIGNER -> { //外籍居住证(老版)
                    val iDCard = idCard.I_idCard
                    IDCardInfo(
                        iDCard.I_CName,
                        ID_CARD_USER_ID,
                        iDCard.i_IdCardBitmap,
                        iDCard.I_Gender,
                        iDCard.I_National,
                        "",
                        parseDate(iDCard.i_Born),
                        iDCard.I_IdNumber,
                        "",
                        parseDate(iDCard.i_EndTime),
                        parseDate(iDCard.i_StartTime)
                    )
                }
                else -> null
            }

            // Called on the background thread; an unknown idType still delivers null.
            mReadIDCardCallback?.onReadResult(idCardInfo)
            logInfo("读取的数据 ----- ${ReadResult}(READ_DATA_TYPE_ID_CARD, idCardInfo = idCardInfo)")
        }
    }

    /**
     * Set to true only by a successful open and cleared by releaseAll. While it is false, start
     * calls just record the mode.
     */
    private var isUseDevice = false

    private var mUsbHelper: UsbHelper? = null

    private fun initUsbHelper(context: Context) {
        mUsbHelper = UsbHelper(context)
        mUsbHelper!!.registerReceiver(object : USBBroadCastReceiver.UsbListener {
            override fun insertUsb(deviceAdd: UsbDevice?) {
                // Clears isReOpenUsb so that later open failures are reported, then opens the
                // device. The stored mReadType lets reading resume in the same mode.
                if (isIDCardAndICCardModule(deviceAdd)) {
                    isReOpenUsb = false
                    initRead()
                }
                logInfo("id card usb 插入 ----- ${deviceAdd?.deviceId}  ${deviceAdd?.deviceName} $deviceAdd ")
            }

            override fun removeUsb(deviceRemove: UsbDevice?) {
                // Closes and drops the helper so the next insert builds a new one; mReadType and
                // isUseDevice keep their values.
                if (isIDCardAndICCardModule(deviceRemove)) {
                    mM53Helper?.getCardDevice(false, object : onCardDeviceListener {
                        override fun getCardDeviceBack(
                            isSuccess: Boolean,
                            code: Int,
                            hint: String?
                        ) {
                        }
                    })

                    mM53Helper = null
                }
                logInfo("id card usb 移除 -----${deviceRemove?.deviceId}  ${deviceRemove?.deviceName} $deviceRemove ")
            }
        })
    }

    /**
     * The USB listener is registered with the application context as soon as an instance is built.
     */
    init {
        initUsbHelper(globalApplication())
    }
}
