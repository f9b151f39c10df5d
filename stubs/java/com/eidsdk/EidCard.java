/*
 * Stand-in for the eID module SDK's card record (not any vendor's code): the decoded card, as the
 * decoding service returns it; dates are "yyyyMMdd".
 */
package com.eidsdk;

import android.graphics.Bitmap;

public class EidCard {

    private final String name;
    private final String idNumber;
    private final String gender;
    private final String ethnic;
    private final String address;
    private final String birthday;
    private final String department;
    private final String validStart;
    private final String validEnd;
    private final Bitmap photo;

    /** Dates as "yyyyMMdd"; photo may be null (no photo decoded). */
    public EidCard(String name, String idNumber, String gender, String ethnic, String address,
                   String birthday, String department, String validStart, String validEnd,
                   Bitmap photo) {
        this.name = name;
        this.idNumber = idNumber;
        this.gender = gender;
        this.ethnic = ethnic;
        this.address = address;
        this.birthday = birthday;
        this.department = department;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.photo = photo;
    }

    public String getName() { return name; }
    public String getIdNumber() { return idNumber; }
    public String getGender() { return gender; }
    public String getEthnic() { return ethnic; }
    public String getAddress() { return address; }
    public String getBirthday() { return birthday; }
    public String getDepartment() { return department; }
    public String getValidStart() { return validStart; }
    public String getValidEnd() { return validEnd; }
    public Bitmap getPhoto() { return photo; }
}
