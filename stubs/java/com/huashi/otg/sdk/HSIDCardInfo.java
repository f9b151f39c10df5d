/*
 * Stand-in for the USB ID-card reader SDK's card record (not the vendor's code): holds the fields
 * Utility.PersonInfoUtoG parses from a card's text block, plus the raw photo and fingerprint data.
 */
package com.huashi.otg.sdk;

import java.util.Date;

public class HSIDCardInfo {

    private String peopleName;
    private String sex;
    private String people;
    private Date birthDay;
    private String addr;
    private String idCard;
    private String department;
    /** Valid from, "yyyy.MM.dd". */
    private String strartDate;
    /** Valid until, "yyyy.MM.dd" (or the card's text when it is not a date). */
    private String endDate;
    private byte[] wltdata;
    private byte[] fpDate;

    public String getPeopleName() { return peopleName; }
    public void setPeopleName(String peopleName) { this.peopleName = peopleName; }

    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }

    public String getPeople() { return people; }
    public void setPeople(String people) { this.people = people; }

    public Date getBirthDay() { return birthDay; }
    public void setBirthDay(Date birthDay) { this.birthDay = birthDay; }

    public String getAddr() { return addr; }
    public void setAddr(String addr) { this.addr = addr; }

    public String getIdCard() { return idCard; }
    public void setIdCard(String idCard) { this.idCard = idCard; }

    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }

    public String getStrartDate() { return strartDate; }
    public void setStrartDate(String strartDate) { this.strartDate = strartDate; }

    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }

    public byte[] getwltdata() { return wltdata; }
    public void setwltdata(byte[] wltdata) { this.wltdata = wltdata; }

    public void setFpDate(byte[] fpDate) { this.fpDate = fpDate; }
}
