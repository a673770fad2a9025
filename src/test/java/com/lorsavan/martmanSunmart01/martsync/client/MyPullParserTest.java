/*
 * Parses small XML strings with MyPullParser and checks the resulting rows. It expects one
 * SyncData per item element, with only known tags copied and entities decoded. Input that is an
 * empty list, not XML, or empty must give no rows.
 */
package com.lorsavan.martmanSunmart01.martsync.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyPullParserTest {
    @Test
    public void eachItemIsARowWithOnlyItsTagsSet() throws Exception {
        ArrayList<SyncData> rows = new MyPullParser().parse(
                "<?xml version=\"1.0\"?><items><item><sync_okid>7</sync_okid><title></title><unknown>x</unknown></item><item><text>a &amp; b</text></item></items>");
        assertEquals(2, rows.size());
        assertEquals("7", rows.get(0).getSync_okid());
        // An empty tag gives an empty string, while a tag that is absent leaves the field null.
        assertEquals("", rows.get(0).getTitle());
        assertNull(rows.get(0).getText());
        assertEquals("a & b", rows.get(1).getText());
        assertNull(rows.get(1).getSync_okid());
    }

    @Test
    public void anAnswerThatIsNoListGivesNoRows() throws Exception {
        assertTrue(new MyPullParser().parse("<items></items>").isEmpty());
        assertTrue(new MyPullParser().parse("not found").isEmpty());
        assertTrue(new MyPullParser().parse("").isEmpty());
    }
}
