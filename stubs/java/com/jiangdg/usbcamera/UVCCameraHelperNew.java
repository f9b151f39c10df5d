/*
 * Stand-in for the UVC camera helper com.jiangdg.usbcamera.UVCCameraHelperNew (not the vendor's
 * code): a plain USB camera that a test attaches (attachDevice), which is connected on
 * requestPermission, opened and previewed, and whose frames (deliverFrame) reach the preview-frame
 * listener only while open and previewing.
 */
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything runs on the caller's thread: listeners are called before the call returns.
 */
public class UVCCameraHelperNew {

    /** USB events of the monitor, reported while it is registered (registerUSB). */
    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock);

        void onDisConnectDev(UsbDevice device);
    }

    /** One preview frame (the camera's buffer: copy it to keep it). */
    public interface OnPreviewFrameListener {
        void onPreviewResult(byte[] data);
    }

    private static final UVCCameraHelperNew INSTANCE = new UVCCameraHelperNew();

    public static UVCCameraHelperNew getInstance() {
        return INSTANCE;
    }

    private final List<UsbDevice> mAttachedDevices = new ArrayList<>();
    private OnMyDevConnectListener mDevConnectListener;
    private OnPreviewFrameListener mPreviewFrameListener;
    private boolean isRegistered;
    private USBMonitor.UsbControlBlock mOpenedBlock;
    private boolean isPreviewing;
    private int mPreviewWidth;
    private int mPreviewHeight;

    private UVCCameraHelperNew() {
    }

    public synchronized void setDefaultPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public synchronized void initUSBMonitor(Activity activity, CameraViewInterface cameraView,
                                            OnMyDevConnectListener listener) {
        mDevConnectListener = listener;
    }

    public synchronized void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        mPreviewFrameListener = listener;
    }

    /** Starts reporting USB events; the devices already attached are reported as attached. */
    public void registerUSB() {
        List<UsbDevice> devices;
        OnMyDevConnectListener listener;
        synchronized (this) {
            if (isRegistered) return;
            isRegistered = true;
            devices = new ArrayList<>(mAttachedDevices);
            listener = mDevConnectListener;
        }
        if (listener == null) return;
        for (UsbDevice device : devices) {
            listener.onAttachDev(device);
        }
    }

    public synchronized void unregisterUSB() {
        isRegistered = false;
    }

    /** Permission is granted at once: an attached device is connected (onConnectDev). */
    public void requestPermission(UsbDevice device) {
        OnMyDevConnectListener listener;
        synchronized (this) {
            if (!isRegistered || !mAttachedDevices.contains(device)) return;
            listener = mDevConnectListener;
        }
        if (listener != null) {
            listener.onConnectDev(device, new USBMonitor.UsbControlBlock(device));
        }
    }

    public synchronized void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || !mAttachedDevices.contains(ctrlBlock.getDevice())) return;
        mOpenedBlock = ctrlBlock;
        isPreviewing = false;
    }

    /** Starts the preview of the open camera into cameraView (here only its frames count). */
    public synchronized void startPreview(CameraViewInterface cameraView) {
        if (mOpenedBlock != null) isPreviewing = true;
    }

    public synchronized void stopPreview() {
        isPreviewing = false;
    }

    public synchronized void closeCamera() {
        isPreviewing = false;
        mOpenedBlock = null;
    }

    /** Closes the camera, stops the monitor and drops both listeners. */
    public synchronized void release() {
        closeCamera();
        isRegistered = false;
        mDevConnectListener = null;
        mPreviewFrameListener = null;
    }

    // ---- Test hooks: read the state, play the USB camera ----

    public synchronized boolean isCameraOpened() {
        return mOpenedBlock != null;
    }

    public synchronized boolean isPreviewing() {
        return isPreviewing;
    }

    public synchronized int getPreviewWidth() {
        return mPreviewWidth;
    }

    public synchronized int getPreviewHeight() {
        return mPreviewHeight;
    }

    /** Plugs a device in; reported by onAttachDev while the monitor is registered. */
    public void attachDevice(UsbDevice device) {
        OnMyDevConnectListener listener;
        synchronized (this) {
            if (mAttachedDevices.contains(device)) return;
            mAttachedDevices.add(device);
            listener = isRegistered ? mDevConnectListener : null;
        }
        if (listener != null) listener.onAttachDev(device);
    }

    /**
     * Unplugs a device: an open camera on it closes (onDisConnectDev), then onDettachDev, while
     * the monitor is registered.
     */
    public void detachDevice(UsbDevice device) {
        OnMyDevConnectListener listener;
        boolean wasOpened;
        synchronized (this) {
            if (!mAttachedDevices.remove(device)) return;
            wasOpened = mOpenedBlock != null && device.equals(mOpenedBlock.getDevice());
            if (wasOpened) closeCamera();
            listener = isRegistered ? mDevConnectListener : null;
        }
        if (listener == null) return;
        if (wasOpened) listener.onDisConnectDev(device);
        listener.onDettachDev(device);
    }

    /**
     * The camera sends one frame: it reaches the preview-frame listener only while a camera is
     * open and previewing.
     *
     * @return true if the listener got it
     */
    public boolean deliverFrame(byte[] data) {
        OnPreviewFrameListener listener;
        synchronized (this) {
            if (mOpenedBlock == null || !isPreviewing) return false;
            listener = mPreviewFrameListener;
        }
        if (listener == null) return false;
        listener.onPreviewResult(data);
        return true;
    }
}
