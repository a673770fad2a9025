package com.lorsavan.martmanSunmart01.martsync.client;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Reads the shop server's answer, &lt;items&gt;&lt;item&gt;&lt;field&gt;text&lt;/field&gt;...&lt;/item&gt;...&lt;/items&gt;,
 * into one SyncData per item. Each child tag is named after a SyncData field; tags that are
 * absent leave the field null. A body that is not such a document gives an empty list.
 */
public class MyPullParser {
    private static final String TAG_ITEM = "item";

    public ArrayList<SyncData> parse(String body) throws IOException, URISyntaxException {
        ArrayList<SyncData> list = new ArrayList<SyncData>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            SyncData row = null;
            // Only start tags matter. nextText reads a field's text and moves to its end tag in
            // one step.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                // Tags before the first item have no row to go into and are skipped.
                if (TAG_ITEM.equals(name)) {
                    row = new SyncData();
                    // The row is added when its tag opens, so an item with no fields still gives
                    // an empty SyncData.
                    list.add(row);
                } else if (row != null) {
                    set(row, name, parser.nextText());
                }
            }
        } catch (XmlPullParserException e) {
            // Items read before a parse error stay in the returned list.
            e.printStackTrace();
        }
        return list;
    }

    private static void set(SyncData row, String field, String value) {
        try {
            // Tag "title" maps to setTitle(String), so a field's setter must take a single String.
            Method setter = SyncData.class.getMethod("set" + Character.toUpperCase(field.charAt(0)) + field.substring(1), String.class);
            setter.invoke(row, value);
        } catch (ReflectiveOperationException e) {
            // a tag that names no field is not part of the row
        }
    }
}
