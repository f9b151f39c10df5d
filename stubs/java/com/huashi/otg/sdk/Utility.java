/*
 * Stand-in for the USB ID-card reader SDK's utilities (not the vendor's code): parses a card's
 * UCS-2 text block into HSIDCardInfo; the licensed photo decoder always refuses (no licence).
 */
package com.huashi.otg.sdk;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

    /** PersonInfoPic's answer: the licence check failed, nothing was decoded. */
    public static final int PIC_LICENSE_REFUSED = -2;

    /** Ethnic groups by their two-digit code (GB 3304), index = code - 1. */
    private static final String[] ETHNIC = {
            "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"
    };

    /**
     * Parses the 256-byte UTF-16LE text block: name 30, gender 2, ethnic 4, birth 16, address 70,
     * id number 36, department 30, valid from 16, valid until 16 (bytes), each space-padded.
     */
    public static void PersonInfoUtoG(byte[] txt, HSIDCardInfo info) {
        int[] pos = {0};
        String name = field(txt, pos, 30);
        String gender = field(txt, pos, 2);
        String ethnic = field(txt, pos, 4);
        String birth = field(txt, pos, 16);
        String address = field(txt, pos, 70);
        String idNumber = field(txt, pos, 36);
        String department = field(txt, pos, 30);
        String start = field(txt, pos, 16);
        String end = field(txt, pos, 16);

        info.setPeopleName(name);
        info.setSex("1".equals(gender) ? "男" : "2".equals(gender) ? "女" : gender);
        info.setPeople(ethnicName(ethnic));
        info.setBirthDay(parseDate(birth));
        info.setAddr(address);
        info.setIdCard(idNumber);
        info.setDepartment(department);
        info.setStrartDate(dotted(start));
        info.setEndDate(dotted(end));
    }

    /**
     * The vendor's licensed photo decoder. No licence exists here, so the licence check always
     * refuses: nothing is decoded or written, whatever folder, data or licence is given.
     */
    public static int PersonInfoPic(String folder, byte[] wltdata, byte[] licData) {
        return PIC_LICENSE_REFUSED;
    }

    private static String field(byte[] txt, int[] pos, int length) {
        String s = new String(txt, pos[0], length, StandardCharsets.UTF_16LE);
        pos[0] += length;
        return s.trim();
    }

    private static String ethnicName(String code) {
        try {
            int n = Integer.parseInt(code);
            if (n >= 1 && n <= ETHNIC.length) {
                return ETHNIC[n - 1];
            }
        } catch (NumberFormatException ignored) {
        }
        return code;
    }

    /** yyyyMMdd to a Date; null when it is not such a date. */
    private static Date parseDate(String yyyyMMdd) {
        if (!yyyyMMdd.matches("\\d{8}")) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            format.setLenient(false);
            return format.parse(yyyyMMdd);
        } catch (ParseException e) {
            return null;
        }
    }

    /** yyyyMMdd to "yyyy.MM.dd"; any other text (e.g. "长期") is kept as it is. */
    private static String dotted(String yyyyMMdd) {
        if (!yyyyMMdd.matches("\\d{8}")) {
            return yyyyMMdd;
        }
        return yyyyMMdd.substring(0, 4) + "." + yyyyMMdd.substring(4, 6) + "." + yyyyMMdd.substring(6, 8);
    }
}
