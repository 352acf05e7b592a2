package com.android.hanyupinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PinyinConverterTest {

    /**
     * Each hanzi becomes the uppercase initial of its reading, for example 北京 gives "BJ".
     */
    @Test
    public void cityNamesGiveTheirInitials() {
        assertEquals("BJ", PinyinConverter.convertToInitials("北京"));
        assertEquals("WLMQ", PinyinConverter.convertToInitials("乌鲁木齐"));
        // Characters without a reading are kept as they are.
        assertEquals("New YorkNY", PinyinConverter.convertToInitials("New York纽约"));
    }

    @Test
    public void onlyHanziCountAsChinese() {
        assertTrue(PinyinConverter.isChinese('京'));
        // The ideographic zero counts as Chinese, not only the common ideographs.
        assertTrue(PinyinConverter.isChinese('〇'));
        assertFalse(PinyinConverter.isChinese('A'));
    }
}
