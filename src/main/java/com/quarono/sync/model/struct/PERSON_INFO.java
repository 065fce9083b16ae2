/*
 * A person-profile struct whose size is summed from its fields, including an embedded four-byte
 * birthday; memcpy decodes only the leading ID.
 */
package com.quarono.sync.model.struct;

import java.nio.ByteBuffer;

public class PERSON_INFO extends TypedefStruct {
    int PERSON_INFO_NAME_LEN = 20;

    int m_ID;
    int m_FactoryOptionSet;

    byte[] m_name = new byte[PERSON_INFO_NAME_LEN];
    int m_Height;
    int m_Weight;

    /**
     * 当前低字节为Opiton数据
     * 注意低字节为颠倒顺序 [displayOption + sex]
     */
    byte m_DisplayOption;

    /**
     * 由于排列问题Sexset
     * 拆到另一个字节
     */
    byte m_SexAndDisplayOptionExtern; //The byte is Empty so far

    BIRTHDAY_INFO m_Birthday = new BIRTHDAY_INFO();

    int m_crcValue;

    @Override
    protected int numberOfBits() {
        // 32 + 32 + 160 + 32 + 16 + 16 + 8 + 8 + 16 = 320 bits, so sizeof reports 40 bytes and
        // memcpy needs a length of at least 40.
        return 4*8+4*8+PERSON_INFO_NAME_LEN*8+m_Birthday.numberOfBits() + 2*8 + 2*8 + 1*8 + 1*8 + 2*8;
    }

    @Override
    public void memcpy(byte[] data, int position, int length) {
        // Rejects null data, short lengths and ranges past the array end, leaving every field
        // unchanged.
        if(data == null || length < numberOfBits()/8 || data.length <  position + length) {
            return;
        }
        byte[] b = new byte[4];
        b[0] = data[position];
        b[1] = data[position+1];
        b[2] = data[position+2];
        b[3] = data[position+3];
        // The ID is read big-endian, which is the ByteBuffer default.
        m_ID = ByteBuffer.wrap(b).getInt();
    }
}
