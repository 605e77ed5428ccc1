package com.soltedex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KanaConverterTest {

    @Test
    public void convertsBothWays() {
        // half-width katakana -> full-width, voiced marks joined (K), and back (k)
        assertEquals("ガギパー。", KanaConverter.convert("ｶﾞｷﾞﾊﾟｰ｡", KanaConverter.charFlags.get('K')));
        assertEquals("ｶﾞｯｺｳ･ﾊﾟﾝ｡", KanaConverter.convert("ガッコウ・パン。", KanaConverter.charFlags.get('k')));
        // H: half-width katakana -> hiragana; with 0x100000 the marks stay apart
        assertEquals("がっこう", KanaConverter.convert("ｶﾞｯｺｳ", 0x200));
        assertEquals("カ゛", KanaConverter.convert("ｶﾞ", 0x100 | 0x100000));
        // ASCII <-> full width (A / a), only letters/digits/space (R N S)
        assertEquals("ＡＢＣ　１２３！", KanaConverter.convert("ABC 123!", 0x1));
        assertEquals("ABC 123!", KanaConverter.convert("ＡＢＣ　１２３！", 0x10));
        assertEquals("ＡＢＣ　ｘｙｚ　１２３!", KanaConverter.convert("ABC xyz 123!", 0x2 | 0x4 | 0x8));
        // hiragana <-> katakana (C / c), hiragana -> half-width katakana (h)
        assertEquals("ガッコウカタカナ", KanaConverter.convert("がっこうカタカナ", 0x10000));
        assertEquals("がっこうかたかな", KanaConverter.convert("ガッコウかたかな", 0x20000));
        assertEquals("ｶﾞｯｺｳガッコウ", KanaConverter.convert("がっこうガッコウ", 0x2000));
        // excepted characters are copied unchanged
        assertEquals("ＡBＣ", KanaConverter.convertExcept("ABC", 0x1, "B"));
    }

    @Test
    public void joinsVuAndSplitsItBack() {
        assertEquals("ヴァイオリン", KanaConverter.convert("ｳﾞｧｲｵﾘﾝ", KanaConverter.charFlags.get('K')));
        assertEquals("ｳﾞｧｲｵﾘﾝ", KanaConverter.convert("ヴァイオリン", KanaConverter.charFlags.get('k')));
    }
}
