/*
 * A four-byte birthday struct: a two-byte year, then one byte each for month and day.
 */
package com.quarono.sync.model.struct;

import java.nio.ByteBuffer;

public class BIRTHDAY_INFO extends TypedefStruct {
    int m_Year;
    byte m_Month;
    byte m_Date;

    @Override
    protected int numberOfBits() {
        return 32;
    }

    @Override
    public void memcpy(byte[] data, int position, int length) {
        // Returns without changing anything if data is null, length is under 4, or the range runs
        // past the array.
        if(data == null || length < numberOfBits()/8 || data.length <  position + length) {
            return;
        }
        byte[] y = new byte[2];
        y[0] = data[position];
        y[1] = data[position+1];
        // ByteBuffer is big-endian by default, so the bytes 0x07,0xD0 give 2000; the value is read
        // as signed.
        m_Year = ByteBuffer.wrap(y).getShort();
        m_Month = data[position+2];
        m_Date = data[position + 3];
    }
}
