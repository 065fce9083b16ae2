/*
 * Base class for decoded device responses; subclasses supply a timestamp, the key names, and one
 * numeric value per key.
 */
package com.quarono.sync.model;

import java.util.Date;
import java.util.List;

public abstract class BTDeviceResponseModel {
    public abstract Date getTime();

    public abstract List<String> getKeys();

    public abstract double getDoubleValueForKey(String key);

    /**
     * Writes the time, then " key:value" for each key in getKeys order; getTime and getKeys must
     * not return null here.
     */
    public String description(){
        StringBuilder builder = new StringBuilder(getTime().toString());
        for (String key : getKeys()) {
            builder.append(" ").append(key).append(":").append(getDoubleValueForKey(key));
        }
        return builder.toString();
    }
}
