/*
 * Stand-in for the USB broadcast helper's receiver (not the vendor's code): hands the device of
 * each USB attach/detach broadcast to its listener.
 */
package com.jimmy.udiskfileselector.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class USBBroadCastReceiver extends BroadcastReceiver {

    public interface UsbListener {
        void insertUsb(UsbDevice device);

        void removeUsb(UsbDevice device);
    }

    private final UsbListener listener;

    public USBBroadCastReceiver(UsbListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            listener.insertUsb(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            listener.removeUsb(device);
        }
    }
}
