package com.soltedex;

/**
 * Some character-class functions.
 */
public class CharClass {

    /**
     * Whether the char is hiragana or not.
     *
     * @param c character to test
     * @return boolean true if c is a hiragana.
     */
    public static boolean isHiragana(char c) {
        // Covers small a (U+3041) through n (U+3093), so the voiced vu at U+3094 never counts as
        // hiragana.
        return (c >= 0x3041) && (c <= 0x3093);
    }

    /**
     * Whether the char is katakana or not.
     *
     * @param c character to test
     * @return boolean true if c is a katakana.
     */
    public static boolean isKatakana(char c) {
        // Covers small a (U+30A1) through n (U+30F3), 0x60 above the hiragana range; vu (U+30F4)
        // is outside it.
        return (c >= 0x30A1) && (c <= 0x30F3);
    }

    /**
     * Whether the char is a ascii digit not.
     *
     * @param c character to test
     * @return boolean true if c is a ascii digit.
     */
    public static boolean isAsciiDigit(char c) {
        return (c >= '0') && (c <= '9');
    }

    /**
     * Whether the char is a full-width digit not.
     *
     * @param c character to test
     * @return boolean true if c is a full-width digit.
     */
    public static boolean isFullWidthDigit(char c) {
        return (c >= '０') && (c <= '９');
    }

    /**
     * Whether the char is a ascii letter or not.
     *
     * @param c character to test
     * @return boolean true if c is a ascii letter.
     */
    public static boolean isAsciiLetter(char c) {
        return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'));
    }

    /**
     * Whether the char is a full-width letter or not.
     *
     * @param c character to test
     * @return boolean true if c is a full-width letter.
     */
    public static boolean isFullWidthLetter(char c) {
        return ((c >= 'Ａ') && (c <= 'Ｚ')) || ((c >= 'ａ') && (c <= 'ｚ'));
    }

    /**
     * Whether the char is a ascii printable char or not.
     *
     * @param c character to test
     * @return boolean true if c is a ascii printable char.
     */
    public static boolean isAsciiPrintable(char c) {
        // Space (0x20) is excluded. The range 0x21 to 0x7E lines up with '！' to '～' at an offset
        // of 0xFEE0.
        return (c >= '!') && (c <= '~');
    }

    /**
     * Whether the char is a full-width printable char or not.
     *
     * @param c character to test
     * @return boolean true if c is a full-width printable char.
     */
    public static boolean isFullWidthPrintable(char c) {
        // The full-width space U+3000 is outside this range and is handled separately.
        return (c >= '！') && (c <= '～');
    }

}
