/*
 * Guesses the charset of a byte array with a chain of checkers that walk the array from the start.
 * Each checker accepts a single byte or a multi-byte unit whose bytes fall in its encoding's
 * ranges, and stops at the first byte that does not fit. A checker reports true only when its walk
 * reaches the end of the array, so an empty array passes every check and a unit cut short at the
 * end fails. detecting tries the checkers in a fixed order and returns the first match, and
 * toString decodes with that name.
 */
package com.sollevik.util;

import java.nio.charset.Charset;

/**
 * {@code CharsetUtil} 主要用于检测字符数组的编码，支持 <code>gb18030</code> 等多种中文编码规范检测。
 *  
 */
public class CharsetUtil {

    /**
     * Null input returns null without detection. Any other array decodes, even one that no checker
     * accepts, because detecting ends with iso-8859-1, which maps every byte value.
     */
    public static String toString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, Charset.forName(detecting(bytes)));
    }

    /**
     * Detect the charset encodings.
     *
     * @param bytes
     * @return Might be <code>UTF-8</code> or <code>GBK</code> or <code>GB2312</code> or <code>GB18030</code> or <code>Big5</code> or <code>ISO-8859-1</code>.
     */
    public static String detecting(byte[] bytes) {
        // The first test that accepts wins, so pure ASCII, which every checker accepts, always
        // comes back as utf-8. A null array throws NullPointerException when isUTF8 reads its
        // length.
        return isUTF8(bytes) ? "utf-8"
                : isGBK(bytes) ? "gbk"
                : isGB2312(bytes) ? "gb2312"
                        : isGB18030(bytes) ? "gb18030"
                                : isBig5(bytes) ? "big5" : "iso-8859-1";
    }

    /**
     * True for 0x80 to 0xBF, the 10xxxxxx continuation bytes that must follow a UTF-8 lead byte.
     */
    private static boolean isUTF8SpecialByte(int b) {
        return (b & 0xC0) == 0x80;
    }

    /**
     * Each constant is a lead-byte prefix after its free bits are shifted away. For example 0xE4
     * >> 4 is 0x0E, so E4 B8 AD takes the three-byte branch, both followers pass the continuation
     * test, and i moves by 3. Lead forms of one to six bytes are matched by bit pattern.
     */
    public static boolean isUTF8(byte[] bytes) {
        boolean result = false;
        int i = 0;
        final int b0x7f = 0x00;// 0b01111111 or 0b0xxxxxxx
        final int b0xc0 = 0x06;// 0b11000000 or 0b110xxxxx
        final int b0xe0 = 0x0E;// 0b11100000 or 0b1110xxxx
        final int b0xf0 = 0x1E;// 0b11110000 or 0b11110xxx
        final int b0xf8 = 0x3E;// 0b11111000 or 0b111110xx
        final int b0xfc = 0x7E;// 0b11111100 or 0b1111110x

        // Each i + n < bytes.length guard keeps the follower reads in bounds; when a guard fails,
        // control drops to the break and the array is rejected.
        while (i < bytes.length) {
            final int b0 = bytes[i] & 0xFF;
            if (b0 >> 7 == b0x7f) {
                i++;
                continue;
            } else if (b0 >> 5 == b0xc0 && i + 1 < bytes.length) {
                final int b1 = bytes[i + 1] & 0xFF;
                if (isUTF8SpecialByte(b1)) {
                    i += 2;
                    continue;
                }
            } else if (b0 >> 4 == b0xe0 && i + 2 < bytes.length) {
                final int b1 = bytes[i + 1] & 0xFF;
                final int b2 = bytes[i + 2] & 0xFF;
                if (isUTF8SpecialByte(b1) && isUTF8SpecialByte(b2)) {
                    i += 3;
                    continue;
                }
            } else if (b0 >> 3 == b0xf0 && i + 3 < bytes.length) {
                final int b1 = bytes[i + 1] & 0xFF;
                final int b2 = bytes[i + 2] & 0xFF;
                final int b3 = bytes[i + 3] & 0xFF;
                if (isUTF8SpecialByte(b1) && isUTF8SpecialByte(b2) && isUTF8SpecialByte(b3)) {
                    i += 4;
                    continue;
                }
            } else if (b0 >> 2 == b0xf8 && i + 4 < bytes.length) {
                final int b1 = bytes[i + 1] & 0xFF;
                final int b2 = bytes[i + 2] & 0xFF;
                final int b3 = bytes[i + 3] & 0xFF;
                final int b4 = bytes[i + 4] & 0xFF;
                if (isUTF8SpecialByte(b1) && isUTF8SpecialByte(b2) && isUTF8SpecialByte(b3)
                        && isUTF8SpecialByte(b4)) {
                    i += 5;
                    continue;
                }
            } else if (b0 >> 1 == b0xfc && i + 5 < bytes.length) {
                final int b1 = bytes[i + 1] & 0xFF;
                final int b2 = bytes[i + 2] & 0xFF;
                final int b3 = bytes[i + 3] & 0xFF;
                final int b4 = bytes[i + 4] & 0xFF;
                final int b5 = bytes[i + 5] & 0xFF;
                if (isUTF8SpecialByte(b1) && isUTF8SpecialByte(b2) && isUTF8SpecialByte(b3)
                        && isUTF8SpecialByte(b4) && isUTF8SpecialByte(b5)) {
                    i += 6;
                    continue;
                }
            }
            break;
        }

        result = (i >= bytes.length);

        return result;
    }

    /**
     * Accepts single bytes 0x00 to 0x7F, and pairs with lead 0x81 to 0xFE and trail 0x40 to 0x7E
     * or 0x80 to 0xFE. It also accepts four-byte units of lead 0x81 to 0xFE, digit 0x30 to 0x39,
     * 0x81 to 0xFE, digit.
     */
    public static boolean isGB18030(byte[] bytes) {
        boolean result = true;
        int i = 0;
        while (i < bytes.length) {
            int b0 = bytes[i] & 0xFF;
            if (checkBound(b0, 0, 127))
                i++;
            else if ((i + 1) < bytes.length) {
                int b1 = bytes[i + 1] & 0xFF;
                if (checkBound(b0, 0x81, 0xfe) &&
                    (checkBound(b1, 0x40, 0x7e) || checkBound(b1, 0x80, 0xfe))) {
                    i += 2;
                } else if (i + 3 < bytes.length) {
                    b1 = bytes[i + 1] & 0xFF;
                    int b2 = bytes[i + 2] & 0xFF;
                    int b3 = bytes[i + 3] & 0xFF;
                    if (!((checkBound(b0, 0x81, 0xFE) && checkBound(b2, 0x81, 0xfe) &&
                           checkBound(b1, 0x30, 0x39) && checkBound(b3, 0x30, 0x39))))
                        break;
                    i += 4;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        result = (i >= bytes.length);
        return result;
    }

    // return x >= from && x <= to
    private static boolean checkBound(int x, int from, int to) {
        return (from <= x) && (x <= to);
    }

    /**
     * Accepts ASCII bytes and pairs with lead 0x81 to 0xFE and trail 0x40 to 0xFE. For example, C4
     * E3 passes and moves i by 2, while a lone 0x80, or a lead as the final byte, fails.
     */
    public static boolean isGBK(byte[] bytes) {
        boolean result = false;
        int i = 0;
        int b7ZeroV = 0;
        while (i < bytes.length) {
            final int b0 = bytes[i] & 0xFF;
            if (b0 >> 7 == b7ZeroV) {
                i++;
                continue;
            } else if (b0 >= 0x81 && b0 <= 0xfe && i + 1 < bytes.length) {
                final int b1 = bytes[i + 1] & 0xFF;
                if (b1 >= 0x40 && b1 <= 0xfe) {
                    i += 2;
                    continue;
                }
            }
            break;
        }

        result = (i >= bytes.length);

        return result;
    }

    /**
     * Same walk with narrower pairs: lead 0xA1 to 0xF7 and trail 0xA1 to 0xFE, so a trail such as
     * 0x40 rejects.
     */
    public static boolean isGB2312(byte[] bytes) {
        boolean result = false;

        int i = 0;
        int b7ZeroV = 0;
        while (i < bytes.length) {
            final int b0 = bytes[i] & 0xFF;
            if (b0 >> 7 == b7ZeroV) {
                i++;
                continue;
            } else if (b0 >= 0xa1 && b0 <= 0xf7 && i + 1 < bytes.length) {
                final int b1 = bytes[i + 1] & 0xFF;
                if (b1 >= 0xa1 && b1 <= 0xfe) {
                    i += 2;
                    continue;
                }
            }
            break;
        }
        result = (i >= bytes.length);

        return result;
    }

    /**
     * Pairs need lead 0xA1 to 0xF9 and trail 0x40 to 0x7E or 0xA1 to 0xFE; a trail from 0x80 to
     * 0xA0 rejects.
     */
    public static boolean isBig5(byte[] bytes) {
        boolean result = false;
        int i = 0;
        int b7ZeroV = 0;
        while (i < bytes.length) {
            final int b0 = bytes[i] & 0xFF;
            if (b0 >> 7 == b7ZeroV) {
                i++;
                continue;
            } else if (b0 >= 0xa1 && b0 <= 0xf9 && i + 1 < bytes.length) {
                final int b1 = bytes[i + 1] & 0xFF;
                if ((b1 >= 0x40 && b1 <= 0x7e) || (b1 >= 0xa1 && b1 <= 0xfe)) {
                    i += 2;
                    continue;
                }
            }
            break;
        }

        result = (i >= bytes.length);

        return result;
    }

}
