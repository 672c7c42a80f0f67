/*
 * Static helpers read one byte or a little-endian 16-bit value from an array at a given offset.
 */
package com.wx.utils;

public class ByteUtils {

    public static int getUnsignedByte(byte[] src, int index) {
        int value = 0;
        value |= src[index] & 0xFF;
        return value;
    }

    /**
     * The byte is sign-extended, so 0x80 returns -128.
     */
    public static int getByte(byte[] src, int index) {
        int value = 0;
        value |= src[index];
        return value;
    }

    public static int getUnsignedShort(byte[] src, int index) {
        int value = 0;
        value |= (src[index + 1] & 0xFF) << 8;
        value |= (src[index] & 0xFF);
        return value;
    }

    /**
     * The short local narrows the result, so bytes 0xFF, 0xFF return -1 here but 65535 from
     * getUnsignedShort.
     */
    public static int getShort(byte[] src, int index) {
        short value = 0;
        value |= (src[index + 1] & 0xFF) << 8;
        value |= (src[index] & 0xFF);
        return value;
    }


}
