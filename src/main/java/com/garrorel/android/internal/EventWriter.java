package com.garrorel.android.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A filtering stream sink with additional data marshaling methods.
 */
final class EventWriter extends FilterOutputStream {

    /**
     * Byte buffer used to write primitive types.
     */
    private final byte[] buffer = new byte[8];

    /**
     * Creates a new events writer.
     * @param out the underlying output writer
     */
    public EventWriter(OutputStream out) {
        super(out);
    }

    /**
     * Writes 16-bit signed value, little-endian.
     * @param value the value to write to the stream
     * @throws IOException error writing the value
     */
    public final void writeShort(int value) throws IOException {
        // Only the low 16 bits are written, low byte first; e.g. 0x1234 gives 34 12.
        buffer[0] = (byte)((value >> 0) & 0xff);
        buffer[1] = (byte)((value >> 8) & 0xff);
        out.write(buffer, 0, 2);
    }

    /**
     * Write 32-bit signed value, little-endian.
     * @param value the value to be written to the stream
     * @throws IOException an I/O error
     */
    public final void writeInt(int value) throws IOException {
        // Low byte first; e.g. 1 gives 01 00 00 00 and -1 gives ff ff ff ff.
        buffer[0] = (byte)((value >> 0 ) & 0xff);
        buffer[1] = (byte)((value >> 8 ) & 0xff);
        buffer[2] = (byte)((value >> 16) & 0xff);
        buffer[3] = (byte)((value >> 24) & 0xff);
        out.write(buffer, 0, 4);
    }

    /**
     * Write 64-bit signed value, little-endian.
     * @param value the value to be written to the stream
     * @throws IOException an I/O error
     */
    public final void writeLong(long value) throws IOException {
        // Low 32 bits go first, then the high 32; e.g. 0x0000000100000002 gives 02 00 00 00 01 00
        // 00 00.
        int lw = (int)(value >> 0);
        buffer[0] = (byte)((lw >> 0 ) & 0xff);
        buffer[1] = (byte)((lw >> 8 ) & 0xff);
        buffer[2] = (byte)((lw >> 16) & 0xff);
        buffer[3] = (byte)((lw >> 24) & 0xff);
        int hw = (int)(value >> 32);
        buffer[4] = (byte)((hw >> 0 ) & 0xff);
        buffer[5] = (byte)((hw >> 8 ) & 0xff);
        buffer[6] = (byte)((hw >> 16) & 0xff);
        buffer[7] = (byte)((hw >> 24) & 0xff);
        out.write(buffer, 0, 8);
    }

    /**
     * Writes string to the stream.
     * The string is written using UTF-8 with 16-bit length header.
     *
     * @param strValue the string to be written to the stream
     * @throws IOException an I/O error
     */
    public void writeString(String strValue) throws IOException {
        // A UTF-8 char takes up to 3 bytes, so the char cut alone cannot keep the length under the
        // short limit.
        if (strValue.length() > 0x7FFF)
            strValue = strValue.substring(0, 0x7FFF);
        byte[] strBytes = strValue.getBytes("UTF-8");
        // Caps the bytes at 32767 so the header stays a non-negative short; e.g. 20000 two-byte
        // chars give 40000 bytes, of which 32766 are written: the cut backs up to the start of a
        // character, so no character is split.
        int strLength = Math.min(strBytes.length, 0x7FFF);
        while (strLength < strBytes.length && (strBytes[strLength] & 0xC0) == 0x80)
            strLength--;
        writeShort(strLength);
        // Goes through FilterOutputStream, which forwards one byte at a time, while the primitive
        // writers call out directly.
        write(strBytes, 0, strLength);
    }
}
