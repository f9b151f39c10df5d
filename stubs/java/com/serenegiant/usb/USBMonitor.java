/*
 * Stand-in for the UVC camera library's USB monitor (not the vendor's code): only its nested
 * UsbControlBlock, the opened connection to one USB device, which here just holds that device.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

public final class USBMonitor {

    private USBMonitor() {
    }

    /** The permission granted for one device, handed to the camera to open it. */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;

        public UsbControlBlock(UsbDevice device) {
            mDevice = device;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }
    }
}
