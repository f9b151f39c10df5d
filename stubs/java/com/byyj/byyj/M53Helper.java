/*
 * Stand-in for the ID/IC module SDK's helper (not the vendor's code): opens only while the CH340
 * module is attached, and reads the IC card UID or ID card a test lays on it.
 */
package com.byyj.byyj;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.byyj.byyj.Interface.onCardDeviceListener;
import com.byyj.byyj.Interface.onContinuousReadListener;
import com.byyj.byyj.Interface.onReadICUIDListener;
import com.byyj.byyj.Interface.onReadIdInfoListener;
import com.byyj.byyj.beans.IdCardBean;

public class M53Helper {

    private static final int MODULE_VENDOR_ID = 6790;
    private static final int MODULE_PRODUCT_ID = 29987;
    private static final long POLL_INTERVAL_MS = 200;

    /** What lies on the reader: at most one card; {@link #cardCount} changes with every card laid. */
    private static volatile String icCardUid;
    private static volatile IdCardBean idCard;
    private static volatile int cardCount;

    /** Test hook: lays an IC card on the reader (UID as the module gives it, with leading zeros). */
    public static synchronized void putIcCard(String uid) {
        idCard = null;
        icCardUid = uid;
        cardCount++;
    }

    /** Test hook: lays an ID card on the reader. */
    public static synchronized void putIdCard(IdCardBean card) {
        icCardUid = null;
        idCard = card;
        cardCount++;
    }

    /** Test hook: takes the card off the reader. */
    public static synchronized void removeCard() {
        icCardUid = null;
        idCard = null;
        cardCount++;
    }

    private final Context context;
    private volatile boolean opened;
    private volatile Thread idInfoPoller;
    private volatile Thread continuousPoller;

    public M53Helper(Activity activity) {
        context = activity.getApplicationContext();
    }

    /** Opens (open = true) or closes the module; the answer comes at once through the listener. */
    public void getCardDevice(boolean open, onCardDeviceListener listener) {
        if (!open) {
            opened = false;
            idInfoPoller = null;
            continuousPoller = null;
            listener.getCardDeviceBack(true, 0, "device closed");
            return;
        }
        opened = isModuleAttached();
        if (opened) {
            listener.getCardDeviceBack(true, 0, "device opened");
        } else {
            listener.getCardDeviceBack(false, -1, "ID/IC module not found");
        }
    }

    /** One UID read: (true, hint, uid) while an IC card lies on the reader, else (false, hint, ""). */
    public void getIcCardUIDRead(onReadICUIDListener listener) {
        String uid = icCardUid;
        if (!opened) {
            listener.getReadICUIDBack(false, "device not open", "");
        } else if (uid == null) {
            listener.getReadICUIDBack(false, "no card", "");
        } else {
            listener.getReadICUIDBack(true, "ok", uid);
        }
    }

    /**
     * Continuous ID-card reading: each card laid on the reader is delivered once, as
     * (true, hint, card). Disabling stops it and answers (false, hint, null) once.
     * The second flag is accepted and ignored here.
     */
    public void getReadIdInfoContinuous(boolean enable, boolean option, final onReadIdInfoListener listener) {
        if (!enable) {
            idInfoPoller = null;
            listener.getReadIdInfoBack(false, "continuous ID reading stopped", null);
            return;
        }
        if (!opened) {
            return;
        }
        Thread poller = newPoller(new CardSink() {
            @Override
            public void deliver(String uid, IdCardBean card) {
                if (card != null) {
                    listener.getReadIdInfoBack(true, "ok", card);
                }
            }
        }, true);
        idInfoPoller = poller;
        poller.start();
    }

    /**
     * Continuous combined reading: each card laid on the reader is delivered once, as outType 1 with
     * the UID or outType 2 with the ID card. Disabling stops it and answers (false, 0, hint, "", null)
     * once.
     */
    public void getContinuousRead(boolean enable, final onContinuousReadListener listener) {
        if (!enable) {
            continuousPoller = null;
            listener.getContinuousReadBack(false, 0, "continuous reading stopped", "", null);
            return;
        }
        if (!opened) {
            return;
        }
        Thread poller = newPoller(new CardSink() {
            @Override
            public void deliver(String uid, IdCardBean card) {
                if (uid != null) {
                    listener.getContinuousReadBack(true, 1, "ok", uid, null);
                } else if (card != null) {
                    listener.getContinuousReadBack(true, 2, "ok", "", card);
                }
            }
        }, false);
        continuousPoller = poller;
        poller.start();
    }

    private interface CardSink {
        void deliver(String uid, IdCardBean card);
    }

    /** A polling thread that runs while it is the helper's current poller of its kind. */
    private Thread newPoller(final CardSink sink, final boolean idInfo) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int seen = -1;
                try {
                    while (opened && (idInfo ? idInfoPoller : continuousPoller) == Thread.currentThread()) {
                        String uid;
                        IdCardBean card;
                        int count;
                        synchronized (M53Helper.class) {
                            uid = icCardUid;
                            card = idCard;
                            count = cardCount;
                        }
                        if (count != seen) {
                            seen = count;
                            sink.deliver(uid, card);
                        }
                        Thread.sleep(POLL_INTERVAL_MS);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }, "m53-poll");
        // The caller stores the thread before starting it, so the loop sees itself as current.
        return thread;
    }

    private boolean isModuleAttached() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            String productName = device.getProductName();
            if (device.getVendorId() == MODULE_VENDOR_ID && device.getProductId() == MODULE_PRODUCT_ID
                    && productName != null && productName.contains("USB2.0-Serial")) {
                return true;
            }
        }
        return false;
    }
}
