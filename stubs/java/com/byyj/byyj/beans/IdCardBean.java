/*
 * Stand-in for the ID/IC module SDK's ID-card record (not the vendor's code): public fields, named
 * as the SDK's callers read them, for the three card kinds (C, J, I); dates are "yyyyMMdd".
 */
package com.byyj.byyj.beans;

import android.graphics.Bitmap;

public class IdCardBean {

    /** "C" resident ID card, "J" Hong Kong/Macau pass, "I" foreigner's residence card (old). */
    public String idType;
    public CIdCard C_IdCard;
    public JIdCard j_idCard;
    public IIdCard I_idCard;

    /** Resident ID card. */
    public static class CIdCard {
        public String c_Name;
        public Bitmap C_IdCardBitmap;
        public String C_Gender;
        public String c_National;
        public String c_Address;
        public String C_Born;
        public String c_IdNumber;
        public String C_IssuingAuthority;
        public String c_StartTime;
        public String c_EndTime;
    }

    /** Hong Kong/Macau pass. */
    public static class JIdCard {
        public String j_Name;
        public Bitmap j_IdCardBitmap;
        public String j_Gender;
        public String j_Address;
        public String J_Born;
        public String j_IdNumber;
        public String j_IssuingAuthority;
        public String J_StartTime;
        public String j_EndTime;
    }

    /** Foreigner's residence card (old). */
    public static class IIdCard {
        public String I_CName;
        public Bitmap i_IdCardBitmap;
        public String I_Gender;
        public String I_National;
        public String i_Born;
        public String I_IdNumber;
        public String i_StartTime;
        public String i_EndTime;
    }

    @Override
    public String toString() {
        return "IdCardBean{idType=" + idType + "}";
    }
}
