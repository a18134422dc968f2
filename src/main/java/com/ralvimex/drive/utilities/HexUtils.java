package com.ralvimex.drive.utilities;

/** Bytes as hexadecimal text. */
public class HexUtils {

    /** One byte as two upper-case hex digits, e.g. -94 as "A2". */
    public static String toHex(byte value) {
        // The mask turns the signed byte into 0..255, so -94 becomes 162 and prints as "A2".
        return String.format("%02X", value & 0xff);
    }
}
