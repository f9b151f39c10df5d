/*
 * Scans the attached USB devices, hands each one to checkIDCardModule and records in
 * CameraSizeHelper whether a QR-code camera or any camera is present. Both flags are overwritten
 * on every scan, so a camera missing now clears them. reopenUsb power-cycles USB through a GPIO
 * line and can broadcast afterwards. isIDCardReader matches a device by a fixed vendor and product
 * id.
 */
package com.zenretra.facesdk.other.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.usbcamera.CommonUsbCamera
import com.zenretra.facesdk.constants.ESConstants
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.helper.GpioHelper
import com.zenretra.facesdk.icidconnection.idcard.checkIDCardModule
import com.zenretra.facesdk.utils.log.logInfo

/** USB 身份证阅读器 vendorId / productId */
private const val ID_CARD_READER_VENDOR_ID = 1024
private const val ID_CARD_READER_PRODUCT_ID = 50010

/**
 * 读取已连接的 USB 设备：检测身份证模块类型，记录是否存在扫码 USB 相机及任意 USB 相机
 */
fun readUsbDevice() {
    // globalApplication() reads the lateinit config, so the SDK must be initialised before a scan.
    val usbManager = globalApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    // Kept local and written to the singleton only after the loop; with no devices, both end up
    // false.
    var existQRCodeUsbCamera = false
    var existUsbCamera = false
    for (device in usbManager.deviceList.values) {
        checkIDCardModule(device)
        val name = device.productName
        val isQRCodeUsbCamera = CommonUsbCamera.isScanQRCodeUsbCamera(name)
                || CommonUsbCamera.isScanQRCodeUsbSenseCamera(name) || CommonUsbCamera.isScanQRCodeUsbCamera3(name)
        if (isQRCodeUsbCamera) {
            existQRCodeUsbCamera = true
        }
        // A QR-code camera counts as a USB camera even when it reports no video class.
        if (isQRCodeUsbCamera || isUsbCamera(device)) {
            existUsbCamera = true
        }
        logInfo("USB 设备 ----- $name  ${device.vendorId}  ${device.productId}")
    }
    CameraSizeHelper.getInstance().hasQRCodeUsbCamera = existQRCodeUsbCamera
    CameraSizeHelper.getInstance().hasUsbCamera = existUsbCamera
}

/**
 * 视频类设备，或名称是闸机 USB 相机
 */
private fun isUsbCamera(device: UsbDevice): Boolean {
    val name = device.productName
    if (CommonUsbCamera.isUsbGateVLCamera(name) || CommonUsbCamera.isUsbGateVLCamera2(name)
        || CommonUsbCamera.isUsbGateVLCamera3(name)
    ) {
        return true
    }
    // A device may declare its class per interface instead, so the interfaces are checked next.
    if (device.deviceClass == UsbConstants.USB_CLASS_VIDEO) return true
    // With zero interfaces, any gives false.
    return (0 until device.interfaceCount).any {
        device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO
    }
}

/**
 * 断电再上电重新打开 USB，isSendBroadcast 为 true 时发送 ESConstants.ACTION_REOPEN_USB 广播
 */
fun reopenUsb(isSendBroadcast: Boolean = true) {
    logInfo("重新打开 USB -----")
    // Drives the USB line to ACTIVE_LOW, holds it 1 s, then ACTIVE_HIGH; the sleep blocks the
    // calling thread.
    GpioHelper.getInstance().setValue(GpioHelper.USB_INDEX, GpioHelper.ACTIVE_LOW)
    SystemClock.sleep(1000)
    GpioHelper.getInstance().setValue(GpioHelper.USB_INDEX, GpioHelper.ACTIVE_HIGH)
    if (isSendBroadcast) {
        globalApplication().sendBroadcast(Intent(ESConstants.ACTION_REOPEN_USB))
    }
}

/**
 * 是否是 USB 身份证阅读器
 */
fun isIDCardReader(device: UsbDevice?): Boolean {
    if (device == null) return false
    // Both ids must match; a device with the same vendor and another product is not a reader.
    return device.vendorId == ID_CARD_READER_VENDOR_ID && device.productId == ID_CARD_READER_PRODUCT_ID
}
