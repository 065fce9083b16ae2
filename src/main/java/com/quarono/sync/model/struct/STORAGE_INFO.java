/*
 * A storage-header struct with seven int fields, though its size is declared as five four-byte
 * words: 160 bits, so sizeof reports 20 bytes.
 */
package com.quarono.sync.model.struct;

public class STORAGE_INFO extends TypedefStruct {

    /**
     * 起始地址
    */
    int m_StartAddress;

    /**
     * 结束地址
     */
    int m_EndAddress;

    /**
     * 有效记录数(连续)
     */
    int m_RecordCount;


    /**
     * 更新日期（以距离2000年1月的过去的天数为数值）
     */
    int m_RecordUpdateDate;

    /**
     * 更新的Hour
     */
    int m_RecordUpdateHour;

    /**
     * 记录有效数据的大小。高字节：数据类型。低字节：数据大小 * Note. 保留:m_SizeType, 以后改成Big Endian
     */
    int m_RecordSizeAndType;


    /**
     * 以下数据的CRC校验值(采用小端模式存储数据)
     */
    int m_crcValue;

    @Override
    protected int numberOfBits() {
        return 4*8+4*8+4*8+4*8+4*8;
    }

    @Override
    public void memcpy(byte[] bytes, int position, int length) {

    }
}
