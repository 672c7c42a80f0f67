/*
 * Reads little-endian integers, a float and a big-endian long from a fixed-size byte buffer, using
 * its own read cursor. Each getter reads at the public index with absolute ByteBuffer.get calls,
 * so the buffer's position plays no part, then advances index by the width of the value. Callers
 * read fields in order with successive getters and call resetIndex to parse the same bytes again.
 */
package com.wx.utils;

import java.nio.ByteBuffer;

public class BTLinkPayload {
    public final ByteBuffer payload;
    /**
     * Read cursor shared by every getter; a getter advances it only after its reads succeed, so an
     * out-of-range read throws and leaves it where it was.
     */
    public int index;

    public BTLinkPayload(int length) {
        payload = ByteBuffer.allocate(length);
    }

    /**
     * Copies the array into a buffer of the same length; the copy moves the buffer's position to
     * the end, which the index-based getters ignore.
     */
    public BTLinkPayload(byte[] payload) {
        this(payload.length);
        this.payload.put(payload);
    }

    /**
     * Returns the buffer's backing array, so writes to it are seen by later reads.
     */
    public byte[] array() {
        return payload.array();
    }

    public void resetIndex() {
        index = 0;
    }

    /**
     * Assigning back into a byte makes the result signed: 0xFF reads as -1.
     */
    public byte getByte() {
        byte value = 0;
        value |= payload.get(index + 0) & 0xFF;
        index += 1;
        return value;
    }

    /**
     * Held in a short, the masked byte stays unsigned: 0xFF reads as 255.
     */
    public short getUnsignedByte() {
        short value = 0;
        value |= payload.get(index + 0) & 0xFF;
        index += 1;
        return value;
    }

    /**
     * Least significant byte first: bytes 0x34, 0x12 give 0x1234 (4660), while 0xFF, 0xFF give -1
     * because the compound assignment narrows to short.
     */
    public short getShort() {
        short value = 0;
        value |= (payload.get(index + 1) & 0xFF) << 8;
        value |= (payload.get(index + 0) & 0xFF);
        index += 2;
        return value;
    }

    public int getUnsignedShort() {
        int value = 0;
        value |= (payload.get(index + 1) & 0xFF) << 8;
        value |= (payload.get(index + 0) & 0xFF);
        index += 2;
        return value;
    }

    public int getInt() {
        int value = 0;
        value |= (payload.get(index + 3) & 0xFF) << 24;
        value |= (payload.get(index + 2) & 0xFF) << 16;
        value |= (payload.get(index + 1) & 0xFF) << 8;
        value |= (payload.get(index + 0) & 0xFF);
        index += 4;
        return value;
    }

    /**
     * The long casts stop sign extension, so bytes FF FF FF FF give 4294967295 here but -1 from
     * getInt.
     */
    public long getUnsignedInt() {
        long value = 0;
        value |= (long) (payload.get(index + 3) & 0xFF) << 24;
        value |= (long) (payload.get(index + 2) & 0xFF) << 16;
        value |= (long) (payload.get(index + 1) & 0xFF) << 8;
        value |= (long) (payload.get(index + 0) & 0xFF);
        index += 4;
        return value;
    }

    public long getLong() {
        long value = 0;
        value |= (long) (payload.get(index + 7) & 0xFF) << 56;
        value |= (long) (payload.get(index + 6) & 0xFF) << 48;
        value |= (long) (payload.get(index + 5) & 0xFF) << 40;
        value |= (long) (payload.get(index + 4) & 0xFF) << 32;
        value |= (long) (payload.get(index + 3) & 0xFF) << 24;
        value |= (long) (payload.get(index + 2) & 0xFF) << 16;
        value |= (long) (payload.get(index + 1) & 0xFF) << 8;
        value |= (long) (payload.get(index + 0) & 0xFF);
        index += 8;
        return value;
    }

    public long getUnsignedLong() {
        long value = 0;
        value |= (long) (payload.get(index + 7) & 0xFF) << 56;
        value |= (long) (payload.get(index + 6) & 0xFF) << 48;
        value |= (long) (payload.get(index + 5) & 0xFF) << 40;
        value |= (long) (payload.get(index + 4) & 0xFF) << 32;
        value |= (long) (payload.get(index + 3) & 0xFF) << 24;
        value |= (long) (payload.get(index + 2) & 0xFF) << 16;
        value |= (long) (payload.get(index + 1) & 0xFF) << 8;
        value |= (long) (payload.get(index + 0) & 0xFF);
        index += 8;
        return value;
    }

    /**
     * The first byte is the most significant here, so bytes 01 00 00 00 00 00 00 00 give 2^56,
     * where getLong would give 1.
     */
    public long getLongReverse() {
        long value = 0;
        value |= (long) (payload.get(index + 0) & 0xFF) << 56;
        value |= (long) (payload.get(index + 1) & 0xFF) << 48;
        value |= (long) (payload.get(index + 2) & 0xFF) << 40;
        value |= (long) (payload.get(index + 3) & 0xFF) << 32;
        value |= (long) (payload.get(index + 4) & 0xFF) << 24;
        value |= (long) (payload.get(index + 5) & 0xFF) << 16;
        value |= (long) (payload.get(index + 6) & 0xFF) << 8;
        value |= (long) (payload.get(index + 7) & 0xFF);
        index += 8;
        return value;
    }

    /**
     * Reinterprets four little-endian bytes as IEEE 754 bits: bytes 00 00 80 3F give 1.0f.
     */
    public float getFloat() {
        int value = getInt();
        return Float.intBitsToFloat(value);
    }
}
