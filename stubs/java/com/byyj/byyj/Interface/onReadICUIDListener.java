/*
 * Stand-in for the ID/IC module SDK's listener (not the vendor's code): answer to one IC card UID read (UID with leading zeros).
 */
package com.byyj.byyj.Interface;

public interface onReadICUIDListener {
    void getReadICUIDBack(boolean isSuccess, String hint, String iCUID);
}
