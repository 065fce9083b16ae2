package com.quarono.sync.model;

import java.util.Date;
import java.util.List;

/**
 * Holds device memory layout and mode values rather than a timed record.
 */
public class MVMCUInfo extends BTDeviceResponseModel {

    /**
     *  MCU ID
     *  \note 6byte MCU ID
     */
    public String mcuID;

    /**
     *  eeprom store start address
     *  \note fixed:max 1k bytes(based on MCU hardware options)
     */
    public long eepromStartAddress;

    /**
     * End address of the eeprom store that begins at eepromStartAddress.
     */
    public long eepromEndAddress;

    /**
     * app startaddr at flash address
     * \note must be at the start address of a page
     */
    public long appStartAddress;

    /**
     * app endaddr at flash address
     * \note can be in the middle of a page
     */
    public long appEndAddress;

    /**
     * softdevice run startaddr at flash address
     * \note must be after app zone and follow the app's end address
     */
    public long softdeviceRunStartAddress;


    /**
     * system set data startaddr at flash address
     * \note System Set Data is in the Eeprom area
     */
    public long systemSetDataStartAddress;


    /**
     * system set data end at flash address
     */
    public long systemSetDataEndAddress;

    /**
     * factory data startaddr at flash address
     * \note Factory Data is in the Eeprom area TODO: 零头部分如何处理？
     */
    public long factoryInfoStartAddress;


    /**
     * factory data end addr at flash address
     */
    public long factoryInfoEndAddress;

    /**
     * Page sizes used for flash writes and erases; appStartAddress must fall on a page start.
     */
    public int flashWritePageSize;

    public int flashErasePageSize;

    public long mRunMode;

    public long iapDeviceType;

    @Override
    public Date getTime() {
        // Each call returns a new Date for the moment of the call.
        return new Date();
    }

    @Override
    public List<String> getKeys() {
        return null;
    }

    @Override
    public double getDoubleValueForKey(String key) {
        // No key has a value here; every key reads as 0.
        return 0;
    }
}
