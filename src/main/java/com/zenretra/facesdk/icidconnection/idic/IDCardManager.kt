/*
 * Chooses and caches one IIDCardRead per manager based on the global idCardModuleType. The
 * combined ID/IC module uses the serial-port reader, eID uses the EIDCardRead singleton, and any
 * other type, including no detected module, uses a lazily created IDCardRead. The choice is made
 * on the first getIDCardRead call, so checkIDCardModule must run before it.
 */
package com.zenretra.facesdk.icidconnection.idic

import android.app.Activity

import com.zenretra.facesdk.icidconnection.eid.EIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.IDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.isExistsIDCardAndICCardModule
import com.zenretra.facesdk.icidconnection.serialport.SerialPortManager

/**
 * 身份证读卡器统一管理类，方便串口连接模块的ID信息读取管理。
 */
class IDCardManager {
    private var iIDCardRead: IIDCardRead? = null

    private var mIDCardRead: IDCardRead? = null

    fun getIDCardRead(activity: Activity): IIDCardRead? {
        initIDCardRead(activity)
        return iIDCardRead
    }

    fun releaseReadIDCard() {
        // The combined module's reference is not cleared here, so a later getIDCardRead returns
        // the same reader.
        if (isExistsIDCardAndICCardModule()) {
            SerialPortManager.instance().releaseReadIDCard()
        } else {
            iIDCardRead?.stopReadIDCard()
            iIDCardRead = null
        }
    }

    private fun initIDCardRead(activity: Activity) {
        // The cached reader is not re-chosen if idCardModuleType changes later.
        if (iIDCardRead != null) {
            return
        }
        iIDCardRead = when (idCardModuleType) {
            IDCardModuleType.MODULE_TYPE_ID_IC -> {
                SerialPortManager.instance().getIDICRead(activity)
            }
            IDCardModuleType.MODULE_TYPE_EID -> {
                EIDCardRead.instance()
            }
            else -> {
                getIDCardHelper()
            }
        }
    }

    private fun getIDCardHelper(): IDCardRead {
        if (mIDCardRead == null) {
            mIDCardRead = IDCardRead()
        }
        // mIDCardRead survives releaseReadIDCard, so the same IDCardRead instance is reused.
        return mIDCardRead!!
    }
}
