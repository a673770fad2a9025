/*
 * Builds Android MatrixCursors, one per registered section, and caches each under its section
 * name. addSection records a section's row count and image prefix, and addImgRes records an image
 * resource and category code under a per-item key. A cursor is built lazily on first request and
 * then reused, so registrations made after that don't appear in it. Both map getters fill the same
 * cache, so whichever builder first reaches a section fixes its rows.
 */
package com.lorsavan.martmanSunmart01;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import java.util.LinkedHashMap;
import java.util.Set;

public class GridDataset {
  public static final String DATA_COLUMN_CODE = "code";
  public static final String DATA_COLUMN = "data";
  public static final String ITEM_PREFIX = "data-";
  public static final String[] COLUMNS = { DATA_COLUMN, BaseColumns._ID, DATA_COLUMN_CODE };
  public static final int TYPE_DATA = 1;
  /**
   * Static, so the _ID counter keeps running across every instance and section: building a 3-row
   * section then a 2-row one in a fresh process gives ids 1–3 and 4–5.
   */
  private static volatile int INDEX = 1;
  private LinkedHashMap<String, Integer> sectionItems = new LinkedHashMap<String, Integer>();
  private LinkedHashMap<String, String> sectionImgItems = new LinkedHashMap<String, String>();
  private LinkedHashMap<String, Integer> sectionImgDatas = new LinkedHashMap<String, Integer>();

  private LinkedHashMap<String, String> sectionCateCodeDatas = new LinkedHashMap<String, String>();
  private LinkedHashMap<String, Cursor> sectionCursors = new LinkedHashMap<String, Cursor>();

  public void addSection(String sectionName, int itemSize, String imgItem) {
    sectionItems.put(sectionName, itemSize);
    sectionImgItems.put(sectionName, imgItem);
  }

  public void addImgRes(String imgName, int imgRes, String cateCode) {
	    sectionImgDatas.put(imgName, imgRes);
	    sectionCateCodeDatas.put(imgName, cateCode);
  }

  public Cursor getSectionCursor(String sectionName) {
    // The cast holds because only the two builders below put into this cache, and both store
    // MatrixCursors.
    MatrixCursor sectionCursor = (MatrixCursor) sectionCursors.get(sectionName);
    if (sectionCursor == null) {
      sectionCursor = new MatrixCursor(COLUMNS);
      // Unboxing the count throws NullPointerException for a section never passed to addSection.
      int size = sectionItems.get(sectionName);
      String imgName = sectionImgItems.get(sectionName);
      for (int j = 0; j < size; ++j) {
        // Keys are the prefix plus the row index, so prefix "img" reads "img0", "img1"…; a missing
        // key leaves a null cell.
        Object[] data = new Object[] { sectionImgDatas.get(imgName+j), INDEX++, sectionCateCodeDatas.get(imgName+j) };
        sectionCursor.addRow(data);
      }
      sectionCursors.put(sectionName, sectionCursor);
    }
    return sectionCursor;
  }

  public LinkedHashMap<String, Cursor> getSectionCursorMap() {
    // Builds the sections not cached yet; getSectionCursor returns a built one as it is.
    if (sectionCursors.size() < sectionItems.size()) {
      Set<String> sections = sectionItems.keySet();
      for (String section : sections) {
        getSectionCursor(section);
      }
    }
    return sectionCursors;
  }

  public LinkedHashMap<String, Cursor> getLinkonSectionCursorMap() {
	    if (sectionCursors.size() < sectionItems.size()) {
	      Set<String> sections = sectionItems.keySet();
	      for (String section : sections) {
	        getLinkonSectionCursor(section);
	      }
	    }
	    return sectionCursors;
	  }
  
  public Cursor getLinkonSectionCursor(String sectionName) {
	    MatrixCursor sectionCursor = (MatrixCursor) sectionCursors.get(sectionName);
	    if (sectionCursor == null) {
	      sectionCursor = new MatrixCursor(COLUMNS);
	      int size = sectionItems.get(sectionName);
	      for (int j = 0; j < size; ++j) {
	        // row must match COLUMNS; no category code for link sections
	        Object[] data = new Object[] { sectionName+j, INDEX++, null };
	        sectionCursor.addRow(data);
	      }
	      sectionCursors.put(sectionName, sectionCursor);
	    }
	    return sectionCursor;
	  }
}
