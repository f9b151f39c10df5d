/*
 * Stand-in for the USB broadcast helper (not the vendor's code): registers a USBBroadCastReceiver
 * for USB attach/detach on the context, and unregisters it.
 */
package com.jimmy.udiskfileselector.usb;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

public class UsbHelper {

    private final Context context;
    private USBBroadCastReceiver receiver;

    public UsbHelper(Context context) {
        this.context = context;
    }

    public void registerReceiver(USBBroadCastReceiver.UsbListener listener) {
        unRegisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        receiver = new USBBroadCastReceiver(listener);
        context.registerReceiver(receiver, filter);
    }

    /** Does nothing when no receiver is registered. */
    public void unRegisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
