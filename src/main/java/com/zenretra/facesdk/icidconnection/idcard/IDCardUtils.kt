/*
 * Keeps the detected ID card module type as process-wide state and provides helpers around it.
 * checkIDCardModule sorts a USB device into idCardModuleType by trying the combined ID/IC test
 * first, then the eID test, then the common reader test. Once a type is set, later calls change
 * nothing. copyIDCardReadFile copies two asset files into ID_CARD_ROOT_FOLDER, copying each one
 * only when it is missing there.
 */
package com.zenretra.facesdk.icidconnection.idcard

import android.content.Context
import android.hardware.usb.UsbDevice
import android.os.Environment

import androidx.annotation.WorkerThread

import com.zenretra.facesdk.icidconnection.eid.EIDCardRead
import com.zenretra.facesdk.other.usb.isIDCardReader
import com.zenretra.facesdk.utils.FileUtil

import java.io.File

const val ID_CARD_USER_ID = "ID000001"

val ID_CARD_ROOT_FOLDER = "${Environment.getExternalStorageDirectory().absolutePath}/wltlib"

/**
 * Stays MODULE_TYPE_NOT_EXIST until checkIDCardModule finds a match, and IDCardManager branches on
 * it.
 */
var idCardModuleType = IDCardModuleType.MODULE_TYPE_NOT_EXIST

fun isExistsIDCardAndICCardModule(): Boolean {
    return idCardModuleType == IDCardModuleType.MODULE_TYPE_ID_IC
}

@WorkerThread
fun copyIDCardReadFile(context: Context) {
    val srcFileName1 = "base.dat"
    val targetFilePath1 = "$ID_CARD_ROOT_FOLDER/$srcFileName1"
    val srcFileName2 = "license.lic"
    val targetFilePath2 = "$ID_CARD_ROOT_FOLDER/$srcFileName2"

    val des1 = File(targetFilePath1)
    val des2 = File(targetFilePath2)
    // Existing targets are never overwritten, so a changed asset is not recopied.
    if (!des1.exists()) {
        FileUtil.copyFileByAssets(context, srcFileName1, srcFileName1, ID_CARD_ROOT_FOLDER)
    }
    if (!des2.exists()) {
        FileUtil.copyFileByAssets(context, srcFileName2, srcFileName2, ID_CARD_ROOT_FOLDER)
    }
}

/**
 * 是否是ID IC模块设备
 */
fun isIDCardAndICCardModule(device: UsbDevice?): Boolean {
    if (device == null) return false
    val vendorId = device.vendorId
    val productId = device.productId
    if (vendorId == 6790 && productId == 29987) {
        val productName = device.productName
        // Both substrings are matched ignoring case, and a null product name fails the test.
        if (productName != null && productName.contains("USB2.0", true) && productName.contains("Serial", true)) {
            return true
        }
    }
    return false
}

fun checkIDCardModule(device: UsbDevice?) {
    // Only the first detected type is kept; another device is not checked afterwards.
    if (idCardModuleType != IDCardModuleType.MODULE_TYPE_NOT_EXIST) {
        return
    }

    if (isIDCardAndICCardModule(device)) {
        idCardModuleType = IDCardModuleType.MODULE_TYPE_ID_IC
        return
    }

    if (EIDCardRead.isEidDevice(device)) {
        idCardModuleType = IDCardModuleType.MODULE_TYPE_EID
        return
    }

    if (isIDCardReader(device)) {
        idCardModuleType = IDCardModuleType.MODULE_TYPE_COMMON
        return
    }
}
