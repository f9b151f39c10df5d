/*
 * Stand-in for the USB ID-card reader SDK's reader helper (not the vendor's code): a reader that
 * exists only while a USB reader (vendorId 1024, productId 50010) is attached, and that holds the
 * card a test puts on it.
 */
package com.huashi.otg.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class HsUsbHepler {

    private static final int READER_VENDOR_ID = 1024;
    private static final int READER_PRODUCT_ID = 50010;

    /** Layout of ReadCard's 4096-byte buffer: text block, then photo (wlt), then fingerprint. */
    private static final int TEXT_OFFSET = 16;
    private static final int TEXT_LENGTH = 256;
    private static final int PHOTO_OFFSET = TEXT_OFFSET + TEXT_LENGTH;
    private static final int PHOTO_LENGTH = 1024;

    private static volatile String samId = "0000-00000000-0000000000-0000000000";
    /** {text block, wlt photo}, or null while no card lies on the reader. */
    private static volatile byte[][] card;

    /** Test hook: lays a card on the reader (256-byte UCS-2 text block, wlt photo data). */
    public static void putCard(byte[] textBlock, byte[] wlt) {
        card = new byte[][]{textBlock.clone(), wlt == null ? new byte[0] : wlt.clone()};
    }

    /** Test hook: takes the card off the reader. */
    public static void removeCard() {
        card = null;
    }

    /** Test hook: the SAM id the reader reports. */
    public static void setSamId(String id) {
        samId = id;
    }

    /** Throws when no USB ID-card reader is attached. */
    public HsUsbHepler(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == READER_VENDOR_ID
                        && device.getProductId() == READER_PRODUCT_ID) {
                    return;
                }
            }
        }
        throw new IllegalStateException("no USB ID-card reader attached");
    }

    public String getSamid() {
        return samId;
    }

    /** 1 while a card lies on the reader, 0 otherwise. */
    public int FindCard(long sendTime, long recvTime) {
        return card != null ? 1 : 0;
    }

    public int SelectCard(long sendTime, long recvTime) {
        return card != null ? 1 : 0;
    }

    /** Fills buff (4096 bytes) with the card's text block and photo; 1 on success, 0 without a card. */
    public int ReadCard(byte[] buff, long sendTime, long recvTime) {
        byte[][] c = card;
        if (c == null) {
            return 0;
        }
        System.arraycopy(c[0], 0, buff, TEXT_OFFSET, Math.min(c[0].length, TEXT_LENGTH));
        System.arraycopy(c[1], 0, buff, PHOTO_OFFSET, Math.min(c[1].length, PHOTO_LENGTH));
        return 1;
    }
}
