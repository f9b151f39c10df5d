/*
 * Drives a USB ID-card reader through the HsUsbHepler library. init registers a broadcast receiver
 * for permission and detach events and creates the helper. The init_suss flag then gates GetSAMID,
 * Authenticate and ReadCard. The receiver drops the helper when the reader is unplugged and
 * rebuilds it when permission is granted. It reports each event to the caller's Handler as a
 * message code. Call init before any read and unInit when finished. Unpack needs no
 * initialisation.
 */
package com.zenretra.facesdk.icidconnection.idcard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Message
import android.util.Log

import com.huashi.otg.sdk.HSIDCardInfo
import com.huashi.otg.sdk.HsUsbHepler
import com.huashi.otg.sdk.Hs_Cmd
import com.huashi.otg.sdk.Utility
import com.zenretra.facesdk.other.usb.isIDCardReader

class FixedHsOtgApi(var handler: Handler,var instance:Context) // 实例
{

    /**
     * Set by init and by a permission grant when null, and cleared on detach. The read methods
     * dereference it with !! once init_suss is true.
     */
    private var usbHepler: HsUsbHepler? = null
    /**
     * Checked by GetSAMID, Authenticate and ReadCard. It becomes true only after init succeeds or
     * a grant yields a helper.
     */
    private var init_suss = false
    private val mUsbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            // Broadcasts are acted on only for devices accepted by isIDCardReader. All others are
            // ignored.
            if (isIDCardReader(device)) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                    // Sends what=99 with the text, then drops the helper so later reads return
                    // their not-initialised codes.
                    val msg = Message()
                    msg.what = 99
                    msg.obj = "USB设备拔出，应用程序即将关闭。"
                    handler.sendMessage(msg)
                    init_suss = false
                    usbHepler = null
                } else if (ACTION_USB_PERMISSION == action) {
                    // Locks on the receiver object itself.
                    synchronized(this) {
                        val msg = Message.obtain() //获取消息
                        val result =
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                Log.e("mUsbReceiver", "" + device + "有权限")
                                // Keeps an existing helper. If the constructor throws, the
                                // exception is printed and the helper stays null, so init_suss
                                // becomes false.
                                if (usbHepler == null) {
                                    try {
                                        usbHepler = HsUsbHepler(instance)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                init_suss = usbHepler != null
                                msg.what = 1
                                handler.sendMessage(msg)
                            } else {
                                Log.e("mUsbReceiver", "permission denied for device 没有权限" + device)
                                init_suss = false
                                // A denied grant sends what=-99 and turns reading off.
                                msg.what = -99
                                handler.sendMessage(msg)
                            }
                    }
                }

            }

        }
    }
    /**
     * Returns 1 on success and -1 if registering or building the helper throws.
     */
    fun init(): Int {
        try {
            val filter = IntentFilter()
            filter.addAction(ACTION_USB_PERMISSION)
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            instance.registerReceiver(mUsbReceiver, filter)
            usbHepler = HsUsbHepler(instance)
        } catch (e: Exception) {
            // Returns -1 in both cases. init_suss is cleared only when the exception carries a
            // cause.
            return if (e.cause == null) {
                -1
            } else {
                init_suss = false
                -1
            }
        }
        init_suss = true
        return 1
    }

    
    fun unInit() {
        // Removes the receiver added in init and leaves the helper and init_suss unchanged.
        instance.unregisterReceiver(mUsbReceiver)
    }

    //SAM
    fun GetSAMID(): String {
        // Returns the helper's SAM ID, or an empty string before initialisation.
        return if (!init_suss) {
            ""
        } else {
            usbHepler!!.samid
        }
    }

    //检测并选择身份证
    fun Authenticate(sendTime: Long, recvTime: Long): Int {
        // Returns 0 before init, 1 when FindCard and then SelectCard both return 1, and 2
        // otherwise.
        return if (!init_suss) {
            0
        } else {
            if (usbHepler!!.FindCard(sendTime, recvTime) == 1) {
                if (usbHepler!!.SelectCard(sendTime, recvTime) == 1) {
                    return 1
                }
            }
            2
        }
    }

    //基础信息读取(包括指纹)
    //ici 文字、相片、指纹返回值
    fun ReadCard(ici: HSIDCardInfo, sendTime: Long, recvTime: Long): Int {
        return try {
            if (!init_suss) {
                0
            } else {
                // The 4096-byte response is sliced as follows: text at bytes 16–271, photo at
                // 272–1295 and fingerprint at 1296–2319. Bytes after 2319 are not copied.
                val buff = ByteArray(1024 * 4)
                if (usbHepler!!.ReadCard(buff, sendTime, recvTime) == 1) {
                    val txtBuff = ByteArray(256)
                    val imgBuff = ByteArray(1024)
                    val fpBuff = ByteArray(1024)
                    System.arraycopy(buff, 16, txtBuff, 0, txtBuff.size)
                    System.arraycopy(buff, 256 + 16, imgBuff, 0, imgBuff.size)
                    System.arraycopy(buff, 1024 + 256 + 16, fpBuff, 0, fpBuff.size)
                    ici.setwltdata(imgBuff)
                    ici.setFpDate(fpBuff)
                    // Fills ici's text fields from the 256 text bytes after the photo and
                    // fingerprint data are stored.
                    Utility.PersonInfoUtoG(txtBuff, ici)
                    1
                } else {
                    2
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from a null helper, yields 2.
            2
        }
    }

    //相片解码
    //filepath 解码文件存储路径
    //wltdata 相片原始数据
    fun Unpack(filepath: String?, wltdata: ByteArray?): Int {
        // Returns the library's result unchanged, or -1 if it throws.
        val ret: Byte = -1
        try {
            val result = Utility.PersonInfoPic(filepath, wltdata, Hs_Cmd.byLicData)
            return result
        } catch (e: Exception) {
            return ret.toInt()
        }
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.android.USB_PERMISSION"
    }

}
