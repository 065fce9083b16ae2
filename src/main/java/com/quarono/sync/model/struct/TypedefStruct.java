/*
 * Base class for fixed-layout structs: subclasses give their size in bits, sizeof logs that size
 * and returns it in whole bytes, and memcpy fills fields from a byte range.
 */
package com.quarono.sync.model.struct;

import com.quarono.utils.L;

public abstract class TypedefStruct {

    /**
     * 返回结构体大小
     */
    public int sizeof(){
        L.d("sizeof(" + this.getClass().getSimpleName() + ")=" + (numberOfBits())/8);
        return (numberOfBits())/8;
    }

    protected abstract int numberOfBits();

    public abstract void memcpy(byte[] bytes, int position, int length);
}
