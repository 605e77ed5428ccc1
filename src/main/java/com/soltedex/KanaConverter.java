package com.soltedex;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts strings between half-width and full-width forms of ASCII
 * characters, spaces and kana, selected by conversion flags.
 */
public class KanaConverter {

    // A mapping of the hankaku character and the zenkaku character.
    final protected static Map<Character, Character>
            halfToFullKana = new HashMap<Character, Character>();

    // A mapping of the hankaku voiced kana character and the zenkaku
    // voiced kana character.
    final protected static Map<Character, Character>
            halfToFullVoicedKana = new HashMap<Character, Character>();

    // A mapping of the hankaku semi-voiced kana character and the zenkaku
    // semi-voiced kana character.
    final protected static Map<Character, Character>
            halfToFullSemiVoicedKana = new HashMap<Character, Character>();

    // A mapping of the zenkaku character and the hankaku character.
    final protected static Map<Character, Character>
            fullToHalfKana = new HashMap<Character, Character>();

    // A mapping of the zenkaku voiced character and the hankaku voicing mark.
    final protected static Map<Character, Character>
            fullToVoicingMark = new HashMap<Character, Character>();

    // Conversion flags keyed by their option letter.
    final public static Map<Character, Integer> charFlags =
            new HashMap<Character, Integer>();

    /**
     * Printable ascii characters and space are converted to full-width.
     */
    final private static int TO_FULLWIDTH_ASCII = 0x1;
    /**
     * Ascii letters are converted to full-width.
     */
    final private static int TO_FULLWIDTH_LATIN = 0x2;
    /**
     * Ascii digits are converted to full-width.
     */
    final private static int TO_FULLWIDTH_DIGIT = 0x4;
    /**
     * Ascii space is converted to full-width.
     */
    final private static int TO_FULLWIDTH_SPACE = 0x8;
    /**
     * Full-width printable characters and space are converted to ascii.
     */
    final private static int TO_HALFWIDTH_ASCII = 0x10;
    /**
     * Full-width letters are converted to ascii.
     */
    final private static int TO_HALFWIDTH_LATIN = 0x20;
    /**
     * Full-width digits are converted to ascii.
     */
    final private static int TO_HALFWIDTH_DIGIT = 0x40;
    /**
     * Full-width space is converted to ascii.
     */
    final private static int TO_HALFWIDTH_SPACE = 0x80;
    /**
     * Hankaku katakana is converted to full-width katakana.
     */
    final private static int TO_FULLWIDTH_KATAKANA = 0x100;
    /**
     * Hankaku katakana is converted to hiragana.
     */
    final private static int TO_FULLWIDTH_HIRAGANA = 0x200;
    /**
     * Full-width katakana is converted to hankaku katakana.
     */
    final private static int TO_HALFWIDTH_KATAKANA = 0x1000;
    /**
     * Hiragana is converted to hankaku katakana.
     */
    final private static int HIRAGANA_TO_HALFWIDTH_KATAKANA = 0x2000;
    /**
     * Hiragana is converted to full-width katakana.
     */
    final private static int TO_KATAKANA = 0x10000;
    /**
     * Full-width katakana is converted to hiragana.
     */
    final private static int TO_HIRAGANA = 0x20000;
    /**
     * A hankaku voicing mark is not joined with the preceding hankaku kana.
     */
    final private static int NO_VOICING_COMBINE = 0x100000;

    static {
        // Upper and lower case pick opposite directions, but 'H' and 'h' are not inverses: 'H'
        // turns hankaku kana into hiragana, while 'h' turns hiragana into hankaku.
        // NO_VOICING_COMBINE has no letter here.
        charFlags.put('A', TO_FULLWIDTH_ASCII);
        charFlags.put('a', TO_HALFWIDTH_ASCII);
        charFlags.put('C', TO_KATAKANA);
        charFlags.put('c', TO_HIRAGANA);
        charFlags.put('H', TO_FULLWIDTH_HIRAGANA);
        charFlags.put('h', HIRAGANA_TO_HALFWIDTH_KATAKANA);
        charFlags.put('K', TO_FULLWIDTH_KATAKANA);
        charFlags.put('k', TO_HALFWIDTH_KATAKANA);
        charFlags.put('N', TO_FULLWIDTH_DIGIT);
        charFlags.put('n', TO_HALFWIDTH_DIGIT);
        charFlags.put('R', TO_FULLWIDTH_LATIN);
        charFlags.put('r', TO_HALFWIDTH_LATIN);
        charFlags.put('S', TO_FULLWIDTH_SPACE);
        charFlags.put('s', TO_HALFWIDTH_SPACE);
        // The lone hankaku marks map to the standalone full-width marks. They are used when a mark
        // is not joined with the kana before it.
        halfToFullKana.put('｡', '。');
        halfToFullKana.put('｢', '「');
        halfToFullKana.put('｣', '」');
        halfToFullKana.put('､', '、');
        halfToFullKana.put('･', '・');
        halfToFullKana.put('ｦ', 'ヲ');
        halfToFullKana.put('ｧ', 'ァ');
        halfToFullKana.put('ｨ', 'ィ');
        halfToFullKana.put('ｩ', 'ゥ');
        halfToFullKana.put('ｪ', 'ェ');
        halfToFullKana.put('ｫ', 'ォ');
        halfToFullKana.put('ｬ', 'ャ');
        halfToFullKana.put('ｭ', 'ュ');
        halfToFullKana.put('ｮ', 'ョ');
        halfToFullKana.put('ｯ', 'ッ');
        halfToFullKana.put('ｰ', 'ー');
        halfToFullKana.put('ｱ', 'ア');
        halfToFullKana.put('ｲ', 'イ');
        halfToFullKana.put('ｳ', 'ウ');
        halfToFullKana.put('ｴ', 'エ');
        halfToFullKana.put('ｵ', 'オ');
        halfToFullKana.put('ｶ', 'カ');
        halfToFullKana.put('ｷ', 'キ');
        halfToFullKana.put('ｸ', 'ク');
        halfToFullKana.put('ｹ', 'ケ');
        halfToFullKana.put('ｺ', 'コ');
        halfToFullKana.put('ｻ', 'サ');
        halfToFullKana.put('ｼ', 'シ');
        halfToFullKana.put('ｽ', 'ス');
        halfToFullKana.put('ｾ', 'セ');
        halfToFullKana.put('ｿ', 'ソ');
        halfToFullKana.put('ﾀ', 'タ');
        halfToFullKana.put('ﾁ', 'チ');
        halfToFullKana.put('ﾂ', 'ツ');
        halfToFullKana.put('ﾃ', 'テ');
        halfToFullKana.put('ﾄ', 'ト');
        halfToFullKana.put('ﾅ', 'ナ');
        halfToFullKana.put('ﾆ', 'ニ');
        halfToFullKana.put('ﾇ', 'ヌ');
        halfToFullKana.put('ﾈ', 'ネ');
        halfToFullKana.put('ﾉ', 'ノ');
        halfToFullKana.put('ﾊ', 'ハ');
        halfToFullKana.put('ﾋ', 'ヒ');
        halfToFullKana.put('ﾌ', 'フ');
        halfToFullKana.put('ﾍ', 'ヘ');
        halfToFullKana.put('ﾎ', 'ホ');
        halfToFullKana.put('ﾏ', 'マ');
        halfToFullKana.put('ﾐ', 'ミ');
        halfToFullKana.put('ﾑ', 'ム');
        halfToFullKana.put('ﾒ', 'メ');
        halfToFullKana.put('ﾓ', 'モ');
        halfToFullKana.put('ﾔ', 'ヤ');
        halfToFullKana.put('ﾕ', 'ユ');
        halfToFullKana.put('ﾖ', 'ヨ');
        halfToFullKana.put('ﾗ', 'ラ');
        halfToFullKana.put('ﾘ', 'リ');
        halfToFullKana.put('ﾙ', 'ル');
        halfToFullKana.put('ﾚ', 'レ');
        halfToFullKana.put('ﾛ', 'ロ');
        halfToFullKana.put('ﾜ', 'ワ');
        halfToFullKana.put('ﾝ', 'ン');
        halfToFullKana.put('ﾞ', '゛');
        halfToFullKana.put('ﾟ', '゜');
        // Keys are the hankaku bases that accept a following U+FF9E, including u for vu.
        halfToFullVoicedKana.put('ｳ', 'ヴ');
        halfToFullVoicedKana.put('ｶ', 'ガ');
        halfToFullVoicedKana.put('ｷ', 'ギ');
        halfToFullVoicedKana.put('ｸ', 'グ');
        halfToFullVoicedKana.put('ｹ', 'ゲ');
        halfToFullVoicedKana.put('ｺ', 'ゴ');
        halfToFullVoicedKana.put('ｻ', 'ザ');
        halfToFullVoicedKana.put('ｼ', 'ジ');
        halfToFullVoicedKana.put('ｽ', 'ズ');
        halfToFullVoicedKana.put('ｾ', 'ゼ');
        halfToFullVoicedKana.put('ｿ', 'ゾ');
        halfToFullVoicedKana.put('ﾀ', 'ダ');
        halfToFullVoicedKana.put('ﾁ', 'ヂ');
        halfToFullVoicedKana.put('ﾂ', 'ヅ');
        halfToFullVoicedKana.put('ﾃ', 'デ');
        halfToFullVoicedKana.put('ﾄ', 'ド');
        halfToFullVoicedKana.put('ﾊ', 'バ');
        halfToFullVoicedKana.put('ﾋ', 'ビ');
        halfToFullVoicedKana.put('ﾌ', 'ブ');
        halfToFullVoicedKana.put('ﾍ', 'ベ');
        halfToFullVoicedKana.put('ﾎ', 'ボ');
        halfToFullSemiVoicedKana.put('ﾊ', 'パ');
        halfToFullSemiVoicedKana.put('ﾋ', 'ピ');
        halfToFullSemiVoicedKana.put('ﾌ', 'プ');
        halfToFullSemiVoicedKana.put('ﾍ', 'ペ');
        halfToFullSemiVoicedKana.put('ﾎ', 'ポ');
        // Many-to-one: voiced and semi-voiced forms lose their mark here. toVoicingMark supplies
        // the mark, so both lookups must be made on the same full-width char.
        fullToHalfKana.put('。', '｡');
        fullToHalfKana.put('「', '｢');
        fullToHalfKana.put('」', '｣');
        fullToHalfKana.put('、', '､');
        fullToHalfKana.put('・', '･');
        fullToHalfKana.put('ァ', 'ｧ');
        fullToHalfKana.put('ィ', 'ｨ');
        fullToHalfKana.put('ゥ', 'ｩ');
        fullToHalfKana.put('ェ', 'ｪ');
        fullToHalfKana.put('ォ', 'ｫ');
        fullToHalfKana.put('ャ', 'ｬ');
        fullToHalfKana.put('ュ', 'ｭ');
        fullToHalfKana.put('ョ', 'ｮ');
        fullToHalfKana.put('ッ', 'ｯ');
        fullToHalfKana.put('ー', 'ｰ');
        fullToHalfKana.put('ア', 'ｱ');
        fullToHalfKana.put('イ', 'ｲ');
        fullToHalfKana.put('ウ', 'ｳ');
        fullToHalfKana.put('ヴ', 'ｳ');
        fullToHalfKana.put('エ', 'ｴ');
        fullToHalfKana.put('オ', 'ｵ');
        fullToHalfKana.put('カ', 'ｶ');
        fullToHalfKana.put('ガ', 'ｶ');
        fullToHalfKana.put('キ', 'ｷ');
        fullToHalfKana.put('ギ', 'ｷ');
        fullToHalfKana.put('ク', 'ｸ');
        fullToHalfKana.put('グ', 'ｸ');
        fullToHalfKana.put('ケ', 'ｹ');
        fullToHalfKana.put('ゲ', 'ｹ');
        fullToHalfKana.put('コ', 'ｺ');
        fullToHalfKana.put('ゴ', 'ｺ');
        fullToHalfKana.put('サ', 'ｻ');
        fullToHalfKana.put('ザ', 'ｻ');
        fullToHalfKana.put('シ', 'ｼ');
        fullToHalfKana.put('ジ', 'ｼ');
        fullToHalfKana.put('ス', 'ｽ');
        fullToHalfKana.put('ズ', 'ｽ');
        fullToHalfKana.put('セ', 'ｾ');
        fullToHalfKana.put('ゼ', 'ｾ');
        fullToHalfKana.put('ソ', 'ｿ');
        fullToHalfKana.put('ゾ', 'ｿ');
        fullToHalfKana.put('タ', 'ﾀ');
        fullToHalfKana.put('ダ', 'ﾀ');
        fullToHalfKana.put('チ', 'ﾁ');
        fullToHalfKana.put('ヂ', 'ﾁ');
        fullToHalfKana.put('ツ', 'ﾂ');
        fullToHalfKana.put('ヅ', 'ﾂ');
        fullToHalfKana.put('テ', 'ﾃ');
        fullToHalfKana.put('デ', 'ﾃ');
        fullToHalfKana.put('ト', 'ﾄ');
        fullToHalfKana.put('ド', 'ﾄ');
        fullToHalfKana.put('ナ', 'ﾅ');
        fullToHalfKana.put('ニ', 'ﾆ');
        fullToHalfKana.put('ヌ', 'ﾇ');
        fullToHalfKana.put('ネ', 'ﾈ');
        fullToHalfKana.put('ノ', 'ﾉ');
        fullToHalfKana.put('ハ', 'ﾊ');
        fullToHalfKana.put('バ', 'ﾊ');
        fullToHalfKana.put('パ', 'ﾊ');
        fullToHalfKana.put('ヒ', 'ﾋ');
        fullToHalfKana.put('ビ', 'ﾋ');
        fullToHalfKana.put('ピ', 'ﾋ');
        fullToHalfKana.put('フ', 'ﾌ');
        fullToHalfKana.put('ブ', 'ﾌ');
        fullToHalfKana.put('プ', 'ﾌ');
        fullToHalfKana.put('ヘ', 'ﾍ');
        fullToHalfKana.put('ベ', 'ﾍ');
        fullToHalfKana.put('ペ', 'ﾍ');
        fullToHalfKana.put('ホ', 'ﾎ');
        fullToHalfKana.put('ボ', 'ﾎ');
        fullToHalfKana.put('ポ', 'ﾎ');
        fullToHalfKana.put('マ', 'ﾏ');
        fullToHalfKana.put('ミ', 'ﾐ');
        fullToHalfKana.put('ム', 'ﾑ');
        fullToHalfKana.put('メ', 'ﾒ');
        fullToHalfKana.put('モ', 'ﾓ');
        fullToHalfKana.put('ヤ', 'ﾔ');
        fullToHalfKana.put('ユ', 'ﾕ');
        fullToHalfKana.put('ヨ', 'ﾖ');
        fullToHalfKana.put('ラ', 'ﾗ');
        fullToHalfKana.put('リ', 'ﾘ');
        fullToHalfKana.put('ル', 'ﾙ');
        fullToHalfKana.put('レ', 'ﾚ');
        fullToHalfKana.put('ロ', 'ﾛ');
        fullToHalfKana.put('ワ', 'ﾜ');
        fullToHalfKana.put('ヮ', 'ﾜ');
        fullToHalfKana.put('ヰ', 'ｲ');
        fullToHalfKana.put('ヱ', 'ｴ');
        fullToHalfKana.put('ヲ', 'ｦ');
        fullToHalfKana.put('ン', 'ﾝ');
        fullToHalfKana.put('゛', '\uff9e');
        fullToHalfKana.put('゜', '\uff9f');
        // Values are always the hankaku marks U+FF9E or U+FF9F, which is all the append step in
        // convertExcept checks for.
        fullToVoicingMark.put('ヴ', '\uff9e');
        fullToVoicingMark.put('ガ', '\uff9e');
        fullToVoicingMark.put('ギ', '\uff9e');
        fullToVoicingMark.put('グ', '\uff9e');
        fullToVoicingMark.put('ゲ', '\uff9e');
        fullToVoicingMark.put('ゴ', '\uff9e');
        fullToVoicingMark.put('ザ', '\uff9e');
        fullToVoicingMark.put('ジ', '\uff9e');
        fullToVoicingMark.put('ズ', '\uff9e');
        fullToVoicingMark.put('ゼ', '\uff9e');
        fullToVoicingMark.put('ゾ', '\uff9e');
        fullToVoicingMark.put('ダ', '\uff9e');
        fullToVoicingMark.put('ヂ', '\uff9e');
        fullToVoicingMark.put('ヅ', '\uff9e');
        fullToVoicingMark.put('デ', '\uff9e');
        fullToVoicingMark.put('ド', '\uff9e');
        fullToVoicingMark.put('バ', '\uff9e');
        fullToVoicingMark.put('ビ', '\uff9e');
        fullToVoicingMark.put('ブ', '\uff9e');
        fullToVoicingMark.put('ベ', '\uff9e');
        fullToVoicingMark.put('ボ', '\uff9e');
        fullToVoicingMark.put('パ', '\uff9f');
        fullToVoicingMark.put('ピ', '\uff9f');
        fullToVoicingMark.put('プ', '\uff9f');
        fullToVoicingMark.put('ペ', '\uff9f');
        fullToVoicingMark.put('ポ', '\uff9f');
    }

    /**
     * convert ascii type character to full-width.
     *
     * @param c character to convert
     * @return char full-width character of c if c is a ascii character.
     */
    protected static char toFullWidth(char c) {
        if (CharClass.isAsciiPrintable(c)) {
            // For example, 'A' (0x41) + 0xFEE0 = 0xFF21 'Ａ'.
            return (char) (c + 0xFEE0);
        } else if (c == 0x20) {
            // Space is not at the 0xFEE0 offset. Its full-width form is the ideographic space
            // U+3000, not U+FF00.
            return 0x3000;
        }
        return c;
    }

    /**
     * combine a hankaku kana c with a following hankaku voicing mark i.
     *
     * @param c character
     * @param i next character
     * @return char full-width voiced or semi-voiced katakana if c and i
     * combine, otherwise c.
     */
    protected static char combineVoicing(char c, char i) {
        // The end-of-string sentinel '\0' never matches either mark, so the last char is never
        // combined.
        if ((i == '\uff9e') && halfToFullVoicedKana.containsKey(c)) {
            return halfToFullVoicedKana.get(c);
        } else if ((i == '\uff9f') && halfToFullSemiVoicedKana.containsKey(c)) {
            return halfToFullSemiVoicedKana.get(c);
        }
        return c;
    }

    /**
     * Convert string to full-width/half-width characters.
     *
     * @param str String to convert
     * @param flags conversion flags.
     * @return String Converted string.
     */
    public static String convert(String str, int flags) {

        // An empty exception list makes containsChar false for every char.
        return convertExcept(str, flags, "");

    }

    /**
     * Convert string to full-width/half-width characters, without the
     * characters in exceptChars.
     *
     * @param str String to convert
     * @param flags conversion flags.
     * @param exceptChars String specified as not convert target.
     * @return String Converted string.
     */
    public static String convertExcept(String str, int flags,
                                       String exceptChars) {

        // A null str throws NullPointerException here.
        if (str.equals("")) {
            return "";
        }

        // A set bit 31 makes flags negative, so the whole set is ignored and str is returned
        // unchanged.
        if (flags <= 0) {
            return str;
        }

        // Hankaku voicing marks are joined with the preceding kana unless disabled.
        boolean joinVoicing = (flags & NO_VOICING_COMBINE) == 0;

        int length = str.length();
        StringBuffer result = new StringBuffer();

        for (int index = 0; index < length; index++) {

            char current = str.charAt(index);
            // '\0' stands for "no next char" and never equals a voicing mark.
            char next = (index < (length - 1)) ? str.charAt(index + 1) : '\0';

            // Only current is checked against the exceptions. A listed voicing mark can still be
            // consumed by the kana before it.
            if (containsChar(current, exceptChars)) {
                result.append(current);
                continue;
            }

            char voicingMark = '\0';
            char converted = current;

            if ((flags & TO_FULLWIDTH_ASCII) != 0) {
                converted = toFullWidth(current);
            }

            // Each stage runs only while converted still equals current, so the first stage that
            // changes the char wins. If 'A' and 'a' are both set, ASCII goes to full-width and
            // full-width chars go to ASCII.
            if ((converted == current) && ((flags & TO_FULLWIDTH_LATIN) != 0)) {
                converted = toFullWidthLetter(converted);
            }

            if ((converted == current) && ((flags & TO_FULLWIDTH_DIGIT) != 0)) {
                converted = toFullWidthDigit(converted);
            }

            if ((converted == current) && ((flags & TO_FULLWIDTH_SPACE) != 0)) {
                converted = toFullWidthSpace(converted);
            }

            boolean toKatakana = false;
            if ((converted == current)
                    && (((flags & TO_FULLWIDTH_KATAKANA) != 0)
                    || ((flags & TO_FULLWIDTH_HIRAGANA) != 0))) {

                // With joining disabled, map equals converted, so the else branch turns a lone
                // mark into its standalone full-width form.
                char map = (joinVoicing) ? combineVoicing(converted, next) : converted;

                // vu has no hiragana here: to hiragana, u and its mark stay apart
                if ((map != converted) && ((map != 'ヴ')
                        || ((flags & TO_FULLWIDTH_KATAKANA) != 0))) {
                    // the voicing mark has been consumed
                    converted = map;
                    // This skips the mark just merged, so it is not emitted a second time. For
                    // example, "ｶﾞ" gives one char 'ガ'.
                    index++;
                    toKatakana = true;
                } else {
                    // This also covers hankaku punctuation, such as '｡' giving '。'. toHiragana
                    // later leaves it unchanged because it is outside the katakana range.
                    map = toFullWidthKana(converted);
                    if (map != converted) {
                        converted = map;
                        toKatakana = true;
                    }
                }

                if (toKatakana) {
                    // With only TO_FULLWIDTH_HIRAGANA set, the result is moved down by 0x60. For
                    // example, 'カ' (0x30AB) gives 'か' (0x304B).
                    if ((flags & TO_FULLWIDTH_KATAKANA) == 0) {
                        converted = toHiragana(converted);
                    }
                }
            }

            // Half-width stages are skipped for any char a full-width stage has already changed.
            if ((converted == current) && ((flags & TO_HALFWIDTH_ASCII) != 0)) {
                converted = toHalfWidth(converted);
            }

            if ((converted == current) && ((flags & TO_HALFWIDTH_LATIN) != 0)) {
                converted = toHalfWidthLetter(converted);
            }

            if ((converted == current) && ((flags & TO_HALFWIDTH_DIGIT) != 0)) {
                converted = toHalfWidthDigit(converted);
            }

            if ((converted == current) && ((flags & TO_HALFWIDTH_SPACE) != 0)) {
                converted = toHalfWidthSpace(converted);
            }

            if ((converted == current) && ((flags & TO_HALFWIDTH_KATAKANA) != 0)) {
                // The mark must be read from the full-width char before toHalfWidthKana replaces
                // it. For example, 'ガ' gives 'ｶ' plus U+FF9E, and 'パ' gives 'ﾊ' plus U+FF9F.
                voicingMark = toVoicingMark(converted);
                converted = toHalfWidthKana(converted);
            }

            // Computed once from the unconverted char. It serves both as the katakana test below
            // and as the TO_HIRAGANA result.
            char hiragana = toHiragana(converted);

            // hiragana == converted means current is not katakana. Under 'h', full-width katakana
            // is therefore left alone rather than made hankaku.
            if ((converted == current) && (hiragana == converted)
                    && (((flags & TO_KATAKANA) != 0)
                    || ((flags & HIRAGANA_TO_HALFWIDTH_KATAKANA) != 0))) {
                // For example, 'が' (0x304C) + 0x60 = 'ガ' (0x30AC). Under 'h' this then becomes 'ｶ'
                // plus U+FF9E.
                converted = toKatakana(converted);
                if ((flags & HIRAGANA_TO_HALFWIDTH_KATAKANA) != 0) {
                    voicingMark = toVoicingMark(converted);
                    converted = toHalfWidthKana(converted);
                }
            }

            if ((converted == current) && ((flags & TO_HIRAGANA) != 0)) {
                converted = hiragana;
            }

            result.append(converted);

            // voicingMark stays '\0' unless a half-width katakana step found a voiced char.
            if ((voicingMark == '\uff9e') || (voicingMark == '\uff9f')) {
                //半角形濁点
                result.append(voicingMark);
            }

        }

        return result.toString();

    }

    /**
     * Whether the string contains the char c or not.
     *
     * @param c character to look for
     * @param s string to search
     * @return boolean true if s contains the char c.
     */
    protected static boolean containsChar(char c, String s) {
        // An empty s always gives false. A null s throws NullPointerException.
        int size = s.length();
        for (int index = 0; index < size; index++) {
            if (c == s.charAt(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert full-width printable character to ascii.
     *
     * @param c character to convert
     * @return char half-width character of c if c is a full-width printable
     * character or full-width space.
     */
    protected static char toHalfWidth(char c) {
        // For example, 'Ａ' (0xFF21) - 0xFEE0 = 'A' (0x41). The range maps exactly onto 0x21 to
        // 0x7E.
        if (CharClass.isFullWidthPrintable(c)) {
            return (char) (c - 0xFEE0);
        } else if (c == '　') {
            return ' ';
        }
        return c;
    }

    /**
     * Convert hiragana character to katakana.
     *
     * @param source character to convert
     * @return char katakana character of source if source is a hiragana
     * character.
     */
    protected static char toKatakana(char source) {

        char result = source;

        if (CharClass.isHiragana(result)) {
            // For example, 'あ' (0x3042) + 0x60 = 'ア' (0x30A2). U+3094 is outside isHiragana, so it
            // is never shifted.
            result += 0x60;
        }

        return result;

    }

    /**
     * Convert katakana character to hiragana.
     *
     * @param source character to convert
     * @return char hiragana character of source if source is a katakana.
     */
    protected static char toHiragana(char source) {

        char result = source;

        if (CharClass.isKatakana(result)) {
            // Because ヴ (U+30F4) is outside isKatakana, it comes back unchanged.
            result -= 0x60;
        }

        return result;

    }

    /**
     * Full-width katakana character of the specified character.
     *
     * @param c hankaku katakana
     * @return Character Full-width katakana if <code>c</code> is hankaku
     * katakana, otherwise c.
     */
    protected static char toFullWidthKana(char c) {
        return (halfToFullKana.containsKey(c)) ? halfToFullKana.get(c) : c;
    }

    /**
     * katakana hankaku character of the specified character.
     *
     * @param c full-width katakana
     * @return Character hankaku katakana if <code>c</code> is full-width
     * katakana, otherwise c.
     */
    protected static char toHalfWidthKana(char c) {
        // Voiced forms come back without their mark. The caller must append toVoicingMark's result
        // to keep it.
        return (fullToHalfKana.containsKey(c)) ? fullToHalfKana.get(c) : c;
    }

    /**
     * hankaku voicing mark that corresponds to the specified character.
     *
     * @param c full-width katakana
     * @return Character voicing mark if <code>c</code> is voiced full-width
     * katakana, otherwise '\0'.
     */
    protected static char toVoicingMark(char c) {
        // '\0' means "no mark". convertExcept appends only U+FF9E or U+FF9F.
        return (fullToVoicingMark.containsKey(c))
                ? fullToVoicingMark.get(c) : '\0';
    }

    /**
     * Convert ascii digits to full-width.
     *
     * @param c character to convert
     * @return char full-width character of c if c is a ascii digit.
     */
    protected static char toFullWidthDigit(char c) {
        if (CharClass.isAsciiDigit(c)) {
            // For example, '0' (0x30) + 0xFEE0 = '０' (0xFF10).
            return (char) (c + 0xFEE0);
        }
        return c;
    }

    /**
     * Convert full-width digits to half-width.
     *
     * @param c character to convert
     * @return char half-width character of c if c is a full-width digit.
     */
    protected static char toHalfWidthDigit(char c) {
        return CharClass.isFullWidthDigit(c)
                ? (char) (c - 0xFEE0) : c;
    }

    /**
     * Convert ascii letters to full-width.
     *
     * @param c character to convert
     * @return char full-width character of c if c is a ascii letter.
     */
    protected static char toFullWidthLetter(char c) {
        return CharClass.isAsciiLetter(c) ? (char) (c + 0xFEE0) : c;
    }

    /**
     * Convert full-width letters to half-width.
     *
     * @param c character to convert
     * @return char half-width character of c if c is a full-width letter.
     */
    protected static char toHalfWidthLetter(char c) {
        return CharClass.isFullWidthLetter(c) ? (char) (c - 0xFEE0) : c;
    }

    /**
     * Convert ascii space character to full-width.
     *
     * @param c character to convert
     * @return char full-width character of c if c is a ascii space character.
     */
    protected static char toFullWidthSpace(char c) {
        // 0x3000 is the ideographic space, the same target toFullWidth uses for space.
        return c == ' ' ? 0x3000 : c;
    }

    /**
     * Convert full-width space character to half-width.
     *
     * @param c character to convert
     * @return char half-width character of c if c is a full-width space
     * character.
     */
    protected static char toHalfWidthSpace(char c) {
        return c == '　' ? ' ' : c;
    }

}
