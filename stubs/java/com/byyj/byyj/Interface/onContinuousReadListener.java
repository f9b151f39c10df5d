/*
 * Stand-in for the ID/IC module SDK's listener (not the vendor's code): combined reading: outType 1 = IC card UID, 2 = ID card; and its switch-off.
 */
package com.byyj.byyj.Interface;

import com.byyj.byyj.beans.IdCardBean;

public interface onContinuousReadListener {
    void getContinuousReadBack(boolean isCR, int outType, String hint, String iCUID, IdCardBean idCardBean);
}
