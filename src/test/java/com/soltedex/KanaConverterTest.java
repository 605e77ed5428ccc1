package com.soltedex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KanaConverterTest {

    @Test
    public void convertsBothWays() {
        // half-width katakana -> full-width, voiced marks joined (K), and back (k)
        assertEquals("ガギパー。", KanaConverter.convert("ｶﾞｷﾞﾊﾟｰ｡", KanaConverter.charFlags.get('K')));
        // The middle dot becomes half-width "･", and each voiced katakana splits into a base
        // character plus a separate mark.
        assertEquals("ｶﾞｯｺｳ･ﾊﾟﾝ｡", KanaConverter.convert("ガッコウ・パン。", KanaConverter.charFlags.get('k')));
        // H: half-width katakana -> hiragana; with 0x100000 the marks stay apart
        assertEquals("がっこう", KanaConverter.convert("ｶﾞｯｺｳ", KanaConverter.charFlags.get('H')));
        assertEquals("カ゛", KanaConverter.convert("ｶﾞ", KanaConverter.charFlags.get('K') | 0x100000));
        // ASCII <-> full width (A / a), only letters/digits/space (R N S)
        assertEquals("ＡＢＣ　１２３！", KanaConverter.convert("ABC 123!", KanaConverter.charFlags.get('A')));
        assertEquals("ABC 123!", KanaConverter.convert("ＡＢＣ　１２３！", KanaConverter.charFlags.get('a')));
        // Only letters, digits and the space are widened here, so "!" stays half-width.
        assertEquals("ＡＢＣ　ｘｙｚ　１２３!", KanaConverter.convert("ABC xyz 123!",
                KanaConverter.charFlags.get('R') | KanaConverter.charFlags.get('N') | KanaConverter.charFlags.get('S')));
        // hiragana <-> katakana (C / c), hiragana -> half-width katakana (h)
        assertEquals("ガッコウカタカナ", KanaConverter.convert("がっこうカタカナ", KanaConverter.charFlags.get('C')));
        assertEquals("がっこうかたかな", KanaConverter.convert("ガッコウかたかな", KanaConverter.charFlags.get('c')));
        // 'h' converts hiragana only. Katakana that is already full-width is left as it is.
        assertEquals("ｶﾞｯｺｳガッコウ", KanaConverter.convert("がっこうガッコウ", KanaConverter.charFlags.get('h')));
        // excepted characters are copied unchanged
        assertEquals("ＡBＣ", KanaConverter.convertExcept("ABC", KanaConverter.charFlags.get('A'), "B"));
    }

    @Test
    public void joinsVuAndSplitsItBack() {
        // "ｳﾞ" joins into "ヴ", and the small "ｧ" becomes "ァ".
        assertEquals("ヴァイオリン", KanaConverter.convert("ｳﾞｧｲｵﾘﾝ", KanaConverter.charFlags.get('K')));
        assertEquals("ｳﾞｧｲｵﾘﾝ", KanaConverter.convert("ヴァイオリン", KanaConverter.charFlags.get('k')));
    }
}
