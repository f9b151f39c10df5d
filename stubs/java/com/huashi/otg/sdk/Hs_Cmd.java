/*
 * Stand-in for the USB ID-card reader SDK's command constants (not the vendor's code): only the
 * licence data handed to the photo decoder, which is empty because no licence exists here.
 */
package com.huashi.otg.sdk;

public class Hs_Cmd {

    /** Licence data for Utility.PersonInfoPic; empty: no licence is shipped. */
    public static byte[] byLicData = new byte[0];
}
