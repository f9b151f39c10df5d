/*
 * Stand-in for the ID/IC module SDK's listener (not the vendor's code): result of opening or closing the module.
 */
package com.byyj.byyj.Interface;

public interface onCardDeviceListener {
    void getCardDeviceBack(boolean isUseDevice, int code, String hint);
}
