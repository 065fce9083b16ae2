/*
 * Decodes one 14-byte sensor record from a raw buffer into a timestamp, a size/type word, a stored
 * CRC, steps, distance and calories, and exposes them through the base class's key/value view.
 * newRecord is the only code that fills an instance. It marks an all-0xFF slot as empty, checks a
 * CRC over the first six bytes against the next two for non-empty slots, and then parses every
 * field whatever those flags say.
 */
package com.quarono.sync.model;

import com.quarono.utils.EncodeUtils;
import com.quarono.utils.L;
import com.quarono.utils.MVUtils;
import com.quarono.utils.ObjectiveCUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MVRecord extends BTDeviceResponseModel {

    public static final String STEPS = "steps";
    public static final String DISTANCE = "distance";
    public static final String CALORIES = "calories";
    public static final String SIZE_AND_TYPE = "sizeAndType";
    public static final String CRC_VALUE = "crcValue";

    private long m_Time;
    private Date time;
    private int m_SizeAndType;
    private int m_CrcValue;
    private int m_Steps;
    private int m_Distance;
    private int m_Calorie;

    private boolean empty;
    private boolean valid;

    /**
     * Only a positive seconds value is converted to a Date; zero leaves time null, so getTime then
     * returns null.
     */
    private void setTime(long time){
        m_Time = time;
        if (time > 0){
            this.time = MVUtils.xSeconds2Date(time);
        }
    }

    /**
     * data must hold at least position + 14 bytes, or the scan throws
     * ArrayIndexOutOfBoundsException; callers must check isEmpty and isValid, because a record is
     * returned in every case.
     */
    public static MVRecord newRecord(byte[] data, int position) {
        MVRecord record = new MVRecord();
        record.empty = true;
        // Any byte in the slot other than 0xFF means the slot holds data; a fully erased slot
        // stays empty.
        for(int i = position; i<position + 14; i++) {
            if(data[i]!=(byte)0xff) {
                record.empty = false;
            }
        }
        record.valid = false;

        // Empty slots skip the check, so they always stay invalid.
        if(!record.isEmpty()) {
            // CRC over the first 6 bytes is stored in the following 2 bytes
            byte[] crcBytes = new byte[6];
            for(int i=0; i<6; i++) {
                crcBytes[i] = data[position + i];
            }
            byte[] checkSum = new byte[2];
            checkSum[0] = data[position + 6];
            checkSum[1] = data[position + 7];

            // The two values are compared as hex strings, so crc must produce the same digit case
            // and byte order as the hex of the two stored bytes.
            String s = EncodeUtils.crc(EncodeUtils.byteArrayToHexString(crcBytes));
            String c = EncodeUtils.byteArrayToHexString(checkSum);
            if(c.equals(s)) {
                record.valid = true;
            }
        }

        // Fields are read in layout order: time is 4 bytes at offset 0, then 2-byte size/type,
        // CRC, steps, distance and calories at offsets 4, 6, 8, 10 and 12.
        int offset = position;
        record.setTime(ObjectiveCUtils.unsignedInt(data,offset));
        offset += 4;
        record.m_SizeAndType = ObjectiveCUtils.unsignedShort(data, offset);
        offset += 2;
        record.m_CrcValue = ObjectiveCUtils.unsignedShort(data,offset);
        offset += 2;
        record.m_Steps = ObjectiveCUtils.unsignedShort(data,offset);
        offset += 2;
        record.m_Distance = ObjectiveCUtils.unsignedShort(data,offset);
        offset += 2;
        record.m_Calorie = ObjectiveCUtils.unsignedShort(data,offset);
        L.d("Record data: " + Arrays.toString(Arrays.copyOfRange(data, position, position + 14)) + " " +
                "empty: " + record.empty + " valid: " + record.valid + " - " + record.toString());
        return record;
    }


    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public List<String> getKeys() {
        // Builds a new list on each call in a fixed order, and description() prints values in that
        // order.
        List<String> titles = new ArrayList<>();
        titles.add(STEPS);
        titles.add(DISTANCE);
        titles.add(CALORIES);
        titles.add(SIZE_AND_TYPE);
        titles.add(CRC_VALUE);
        return titles;
    }

    @Override
    public double getDoubleValueForKey(String key) {
        // An unknown key yields 0 instead of an error; a null key throws NullPointerException,
        // because a String switch hashes its argument.
        switch (key) {
            case STEPS:
                return m_Steps;
            case DISTANCE:
                return m_Distance;
            case CALORIES:
                return m_Calorie;
            case SIZE_AND_TYPE:
                return m_SizeAndType;
            case CRC_VALUE:
                return m_CrcValue;
            default:
                return 0;
        }
    }

    public boolean isValid(){
        return this.valid;
    }

    public boolean isEmpty(){
        return this.empty;
    }

    @Override
    public String toString() {
        return "Record: " + m_Steps + "steps, " + m_Distance + "meters, " + m_Calorie + "calories, at " + time + "; isValid=" + isValid();
    }
}
