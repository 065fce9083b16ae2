package com.quarono.sync.model;

/**
 * Public-field counterpart of STORAGE_INFO, with addresses and update date held as long.
 */
public class MVStorageInfo {
    /**
     * 起始地址
     */
    public long m_StartAddress;

    /**
     * 结束地址
     */
    public long m_EndAddress;

    /**
     * 有效记录数(连续)
     */
    public int m_RecordCount;

    /**
     * 更新日期（以距离2000年1月的过去的天数为数值）
     */
    public long m_RecordUpdateDate;

    /**
     * 更新的Hour
     */
    public int m_RecordUpdateHour;

    /**
     * 记录有效数据的大小。高字节：数据类型。低字节：数据大小 * Note. 保留:m_SizeType, 以后改成Big Endian
     */
    public int m_RecordSizeAndType;

    /**
     * 以下数据的CRC校验值(采用小端模式存储数据)
     */
    public int m_crcValue;
}
