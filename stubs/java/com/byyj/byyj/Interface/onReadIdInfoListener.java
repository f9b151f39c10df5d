/*
 * Stand-in for the ID/IC module SDK's listener (not the vendor's code): ID cards from continuous ID reading, and its switch-off.
 */
package com.byyj.byyj.Interface;

import com.byyj.byyj.beans.IdCardBean;

public interface onReadIdInfoListener {
    void getReadIdInfoBack(boolean isEnable, String hint, IdCardBean idCard);
}
