/*
 * Parses a response frame only into a timestamp built from date bytes. It exposes no values, so
 * its key list is empty and every lookup returns Double.MIN_VALUE.
 */
package com.quarono.sync.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MoveBandResponseModel extends BTDeviceResponseModel {

    private Date time;

    public MoveBandResponseModel(byte[] bytes) {
        if (bytes.length > 4) {
            byte deviceId = bytes[4];
        }

        int independentLength_Off = 1;
        // The length at byte 1 also serves as the index of the two CRC bytes, which are combined
        // low byte first.
        int Len = bytes[independentLength_Off];
        int crcValue_Off = Len + 2 - 2;

        char crcChar0 = (char) bytes[crcValue_Off + 0];
        char crcChar1 = (char) bytes[crcValue_Off + 1];


        int m_crcValue = crcChar0 | crcChar1 << 8;


        // The date fields start at byte 4: year offset, month, day, hour and minute, one byte
        // each.
        int startTimeOffset = independentLength_Off + 2 + 2;

        // year is stored as an offset from 2000
        int m_Year = bytes[startTimeOffset + 0];
        m_Year += 2000;
        int m_Month = bytes[startTimeOffset + 1];
        int m_Date = bytes[startTimeOffset + 2];
        int m_Hour = bytes[startTimeOffset + 3];
        int m_Minute = bytes[startTimeOffset + 4];

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, m_Year);
        // Calendar months are zero-based, so a month byte of 3 is set as index 2.
        cal.set(Calendar.MONTH, m_Month - 1);
        cal.set(Calendar.DAY_OF_MONTH, m_Date);
        cal.set(Calendar.HOUR_OF_DAY, m_Hour);
        cal.set(Calendar.MINUTE, m_Minute);
        time = cal.getTime();
    }

    @Override
    public List<String> getKeys() {
        return new ArrayList<>();
    }

    @Override
    public double getDoubleValueForKey(String key) {
        return Double.MIN_VALUE;
    }

    @Override
    public Date getTime() {
        return time;
    }
}
