/*
 * Drives a USB ID card reader. startReadIDCard stores the callback, has the main handler create
 * the reader API and run a delayed init, and watches USB attach and detach. A successful init
 * starts one background thread. The init can succeed through the delayed runnable, a USB insert or
 * handler message 1. The thread polls authenticate, read and photo unpack, and hands each card to
 * the callback as an IDCardInfo. Init failures, handler codes 99 or negative, and unexpected loop
 * exceptions lead back to initHSOtg with an extra second of delay, unless the reader is flagged as
 * removed.
 */
package com.zenretra.facesdk.icidconnection.idcard

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log

import com.huashi.otg.sdk.HSIDCardInfo
import com.jimmy.udiskfileselector.usb.USBBroadCastReceiver
import com.jimmy.udiskfileselector.usb.UsbHelper
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.other.usb.isIDCardReader
import com.zenretra.facesdk.other.usb.reopenUsb
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.concurrent.thread

class IDCardRead : IIDCardRead {

    companion object {
        /**
         * Unpack writes the card photo into this directory on external storage, and the loop then
         * decodes it from ID_IMAGE_PATH inside it.
         */
        private val AUTHORIZATION_DIRECTORY: String =
            Environment.getExternalStorageDirectory().absolutePath + "/wltlib"
        val ID_IMAGE_PATH: String = "$AUTHORIZATION_DIRECTORY/zp.bmp"
    }

    /**
     * Card dates come as "yyyy.MM.dd" and are parsed with the device's default locale and time
     * zone.
     */
    private val mSimpleDateFormat by lazy {
        SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
    }

    @Volatile
    private var mLastReadIdCardTime = 0L
    /**
     * Set on detach, or on a failed init with no USB camera. While it is true, initHSOtg returns
     * at once, and only insertUsb clears it.
     */
    private var mIsRemoveIDCardReader = false
    /**
     * startReadIDCard must set this before any init result arrives, because initIDCardLogcat and
     * the polling loop report through it.
     */
    private lateinit var mResultIDCardCallback: IReadIDCardCallback
    /**
     * Built on the main thread in initHSOtg and replaced on each accepted call. Until then it is
     * null, so calls through it yield null, which the code treats as failure.
     */
    private var mFixedHsOtgApi: FixedHsOtgApi? = null
    private var mUsbHelper: UsbHelper? = null
    /**
     * Posted 5 s after the API object is created, one second ahead of the init.
     */
    private val mCopyIDCardReadFileRunnable = Runnable {
        copyIDCardReadFile(globalApplication())
    }

    private val mInitIDCardRunnable = Runnable {
        val retval: Int? = mFixedHsOtgApi?.init()
        initIDCardLogcat(retval, CameraSizeHelper.getInstance().isExistUsbCamera())
        // A null result (no api object yet) also counts as failure. With no USB camera attached,
        // the reader is flagged as removed, which blocks initHSOtg until insertUsb clears the
        // flag; with one, USB power is not cycled and the failure is reported at once.
        if (retval != 1) {//没有初始化成功
            if (!CameraSizeHelper.getInstance().isExistUsbCamera()) {
                mIsRemoveIDCardReader = true
                reopenUsb()
            }
        } else {
            readIdCard()
        }
    }


    private var mLastInitTime = 0L

    /**
     * The callback is stored first because the init paths scheduled next report through it.
     */
    override fun startReadIDCard(readIDCardCallback: IReadIDCardCallback) {
        mResultIDCardCallback = readIDCardCallback
        val application = globalApplication()
        initHSOtg(application)
        initUsbHelper(application)
    }

    /**
     * Clearing the flag and interrupting ends the polling loop; a sleeping thread leaves through
     * InterruptedException. Exceptions here are only printed, so a failing step skips the ones
     * after it.
     */
    override fun stopReadIDCard() {
        try {
            isReadIDCard = false
            mReadIDCardThread?.interrupt()
            defaultRemoveCallback(mCopyIDCardReadFileRunnable)
            defaultRemoveCallback(mInitIDCardRunnable)
            mFixedHsOtgApi?.unInit()
            mUsbHelper?.unRegisterReceiver()
        } catch (e: Exception) {
            e.sysPrint()
        }
    }

    private fun initUsbHelper(context: Context) {
        mUsbHelper = UsbHelper(context)
        mUsbHelper!!.registerReceiver(object : USBBroadCastReceiver.UsbListener {
            // Calls init directly, bypassing initHSOtg's removed flag and throttle. A failure is
            // always reported to the callback, including when no API object exists yet.
            override fun insertUsb(deviceAdd: UsbDevice?) {
                if (isIDCardReader(deviceAdd)) {
                    try {
                        mIsRemoveIDCardReader = false
                        val retval: Int? = mFixedHsOtgApi?.init()
                        initIDCardLogcat(retval, true)
                        if (retval == 1) {
                            readIdCard()
                        }
                    } catch (e: Exception) {
                        // The catch path runs the same init sequence once more.
                        mIsRemoveIDCardReader = false
                        val retval: Int? = mFixedHsOtgApi?.init()
                        initIDCardLogcat(retval, true)
                        if (retval == 1) {
                            readIdCard()
                        }
                    }
                }
                "id card usb 插入 ----- ${deviceAdd?.deviceId}  ${deviceAdd?.deviceName} ${deviceAdd} ".logInfo()
            }

            override fun removeUsb(deviceRemove: UsbDevice?) {
                // The polling thread keeps running. Only the pending runnables are dropped and the
                // API uninitialised, and the flag blocks later initHSOtg retries.
                if (isIDCardReader(deviceRemove)) {
                    try {
                        mIsRemoveIDCardReader = true
                        defaultRemoveCallback(mCopyIDCardReadFileRunnable)
                        defaultRemoveCallback(mInitIDCardRunnable)
                        mFixedHsOtgApi?.unInit()
                    } catch (e: Exception) {
                    }
                }
                "id card usb 移除 -----${deviceRemove?.deviceId}  ${deviceRemove?.deviceName} ${deviceRemove} ".logInfo()
            }
        })
    }

    /**
     * isCallback controls only the failure report. On success onInitSuccess is always called with
     * the SAM id, or with an empty string when there is no API object.
     */
    private fun initIDCardLogcat(retval: Int?, isCallback: Boolean = false) {
        if (retval != 1) {//没有初始化成功
            val errorMsg = "身份证阅读器初始化失败: $retval \n 排查步骤: " +
                    "\n 1:如果插着鼠标请拔掉鼠标，然后重启设备再重新初始化，身份证模块会受到鼠标干扰" +
                    "\n 2:检查身份证模块是否插入"
            errorMsg.logError()
            //1代表失败
            if (isCallback) {
                // Failure is reported with code 1 on the USB insert path, and when a USB camera
                // keeps USB power from being cycled.
                mResultIDCardCallback.onReadFailure(IReadIDCardCallback.FAILURE_CODE_INIT_FAILURE, errorMsg)
            }
        } else {
            val sam = mFixedHsOtgApi?.GetSAMID() ?: ""
            "身份证模块 id: $sam".sysPrint()
            mResultIDCardCallback.onInitSuccess(sam)
            "身份证阅读器初始化成功 ------ $sam".logInfo()
        }
    }

    /**
     * time adds to the base init delay. A first start passes 0, so the copy runs at 5000 ms and
     * the init at 6000 ms; retries pass 1000, which puts the init at 7000 ms.
     */
    private fun initHSOtg(context: Context, time: Long = 0) {
        if (mIsRemoveIDCardReader) {
            return
        }
        // The first call always passes because mLastInitTime is 0. Later calls are dropped when
        // isIntervalTimePeriod reports the previous init as within its period for this time.
        if (mLastInitTime != 0L && isIntervalTimePeriod(mLastInitTime, time)) {
            return
        }
        mLastInitTime = System.currentTimeMillis()
        // Each accepted call builds a new API object wired to this class's handler for result
        // messages.
        mainSafePost(SafeRunnable(Runnable {
            mFixedHsOtgApi =
                FixedHsOtgApi(HSOtgResultHandler(this), context.applicationContext)
            defaultPostDelayed(5000L, mCopyIDCardReadFileRunnable)
            defaultPostDelayed(6000 + time, mInitIDCardRunnable)
        }))
    }


    /**
     * Handles reader API messages: 1 starts polling, and 99 or any negative code retries the init
     * with one extra second of delay. Other codes are only logged.
     */
    class HSOtgResultHandler(private val idCardRead: IDCardRead) : Handler() {

        override fun handleMessage(msg: Message) {
            val arg = msg.what
            "id card handleMessage  $arg ".logInfo()
            when (arg) {
                // readIdCard ignores this when a loop is already running.
                1 -> idCardRead.readIdCard()
                99 -> idCardRead.initHSOtg(globalApplication(), 1000L)
                else -> {
                    if (arg < 0) {
                        idCardRead.initHSOtg(globalApplication(), 1000L)
                    }
                }
            }

        }
    }


    private var mReadIDCardThread: Thread? = null


    @Volatile
    private var isReadIDCard = false

    // Polls the reader on a background thread until stopped or interrupted
    @Synchronized
    private fun readIdCard() {
        // At most one polling loop runs; repeated successful inits reuse it. The flag is set
        // before the thread starts, so a second call right after this one sees it.
        if (isReadIDCard) {
            return
        }
        isReadIDCard = true
        // Each pass authenticates, then reads. A non-1 result from either falls through to a 300
        // ms sleep and the next pass.
        mReadIDCardThread = thread {
            try {
                while (true) {
                    if (Thread.currentThread().isInterrupted || !isReadIDCard) {
                        break
                    }
                    mLastReadIdCardTime = System.currentTimeMillis()
                    val retval: Int? = mFixedHsOtgApi?.Authenticate(200, 200)
                    if (retval == 1) {
                        val mCardInfo = HSIDCardInfo()
                        val readResultRetval: Int? = mFixedHsOtgApi?.ReadCard(mCardInfo, 200, 1300)
                        if (readResultRetval == 1) {
                            val name = mCardInfo.peopleName
                            try {
                                val unpack: Int? = mFixedHsOtgApi?.Unpack(
                                    AUTHORIZATION_DIRECTORY,
                                    mCardInfo.getwltdata()
                                )
                                // A non-zero Unpack result, or an exception from it, skips this
                                // card and polls again after 300 ms, so no stale zp.bmp is used.
                                if (unpack != 0) {
                                    "id card 照片读取失败 $unpack --- $name".logInfo()
                                    Thread.sleep(300)
                                    continue
                                }
                            } catch (e: Exception) {
                                "异常 -------------- ${Log.getStackTraceString(e)}".logInfo()
                                Thread.sleep(300)
                                continue
                            }
                            val sam = mFixedHsOtgApi?.GetSAMID()
                            // Dates stay -1 when missing or unparsable; otherwise they are epoch
                            // seconds. For example, "2030.01.15" parses to local midnight in
                            // milliseconds, which is then divided by 1000.
                            var endDate = -1L
                            try {
                                endDate =
                                    mSimpleDateFormat.parse(mCardInfo.endDate).time / 1000
                            } catch (e: Exception) {
                            }
                            var startDate = -1L
                            try {
                                startDate =
                                    mSimpleDateFormat.parse(mCardInfo.strartDate).time / 1000
                            } catch (e: Exception) {
                            }
                            var birthDay = -1L
                            try {
                                birthDay = mCardInfo.birthDay.time / 1000
                            } catch (e: Exception) {
                            }
                            val idcardInfo = IDCardInfo(
                                username = name,
                                userId = ID_CARD_USER_ID,
                                avatarBitmap = BitmapFactory.decodeFile(ID_IMAGE_PATH),
                                gender = mCardInfo.sex,
                                ethnic = mCardInfo.people,
                                address = mCardInfo.addr,
                                birthday = birthDay,
                                idNumber = mCardInfo.idCard,
                                idDepartment = mCardInfo.department,
                                idValid = endDate,
                                idValidStart = startDate,
                                samId = sam
                            )
                            mResultIDCardCallback?.onReadResult(idcardInfo)
                            // After a successful read the loop waits 500 ms, instead of 300,
                            // before the next pass.
                            Thread.sleep(500)
                            continue
                        } else {
                            "id card 身份证读取失败 $readResultRetval".logInfo()
                        }
                    }
                    Thread.sleep(300)
                }
            } catch (e: Exception) {
                // Interrupts come from stopReadIDCard and only end the loop. Any other exception
                // schedules a re-init with an extra second of delay.
                if (e is InterruptedException) {
                    "id card cancel --------- ".logError()
                } else {
                    "id card 读取异常：${Log.getStackTraceString(e)}".logError()
                    initHSOtg(globalApplication(), 1000L)
                }
            }
            // Cleared when the thread exits so a later successful init can start a new loop.
            isReadIDCard = false
        }
    }


}
