package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of sections, each a title row followed by rows of image cells, one cell per row of the
 * section's cursor (GridDataset.COLUMNS: the image number, _id, the code). A tapped cell reports its
 * section and its position in the section.
 */
public class GridSectionedViewAdapter extends BaseAdapter {
    public interface OnGridItemClickListener {
        void onGridItemClicked(String section, int position, View view);
    }

    private final Context mContext;
    private final int mCellW, mCellH, mColumns, mGap;
    /** One entry per list row: the section, and the position in it of the row's first cell (-1 for the title row). */
    private final ArrayList<String> rowSections = new ArrayList<String>();
    private final ArrayList<Integer> rowStarts = new ArrayList<Integer>();
    private final LinkedHashMap<String, Cursor> mSections;
    private OnGridItemClickListener mListener;

    public GridSectionedViewAdapter(Context context, LinkedHashMap<String, Cursor> sections, int listW, int listH, int cellW, int cellH) {
        mContext = context;
        mSections = sections;
        mCellW = cellW;
        mCellH = cellH;
        // Before the list is laid out its width is 0: three cells a row then.
        mColumns = listW > 0 ? Math.max(1, listW / cellW) : 3;
        // The width left over is shared among mColumns + 1 gaps. In the example, (1080 - 900) / 4
        // = 45. Each cell then takes half a gap on each side.
        mGap = listW > 0 ? Math.max(0, (listW - mColumns * cellW) / (mColumns + 1)) : 0;
        for (Map.Entry<String, Cursor> section : sections.entrySet()) {
            rowSections.add(section.getKey());
            rowStarts.add(-1);
            // Each section gets one title row, then one row per mColumns cells. With 7 cells and 3
            // columns, the row starts are 0, 3 and 6. An empty cursor leaves only the title.
            for (int n = 0; n < section.getValue().getCount(); n += mColumns) {
                rowSections.add(section.getKey());
                rowStarts.add(n);
            }
        }
    }

    public void setListener(OnGridItemClickListener listener) {
        mListener = listener;
    }

    /** The space between two cells of a row, used as the space between rows too. */
    public int gapBetweenChildrenInRow() {
        return mGap;
    }

    @Override
    public int getCount() {
        return rowSections.size();
    }

    @Override
    public Object getItem(int position) {
        return rowSections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a title TextView and type 1 is a row of cells. The list recycles only within a
        // type, and a title's convertView is still checked before it is reused.
        return rowStarts.get(position) < 0 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // List rows themselves never take a tap. Taps reach only the cells' own listeners.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String section = rowSections.get(position);
        int start = rowStarts.get(position);
        if (start < 0) {
            TextView title = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
            title.setPadding(mGap, 16, mGap, 8);
            title.setText(section);
            return title;
        }
        // Cell rows are built anew on every call, and convertView is ignored for them.
        LinearLayout row = new LinearLayout(mContext);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        Cursor cursor = mSections.get(section);
        // The last row of a section may hold fewer than mColumns cells.
        for (int n = start; n < start + mColumns && n < cursor.getCount(); n++) {
            // This moves the section's cursor, which is shared by every row of the section. Each
            // read is made right after its own move.
            cursor.moveToPosition(n);
            ImageView cell = new ImageView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mCellW, mCellH);
            lp.leftMargin = mGap / 2;
            lp.rightMargin = mGap / 2;
            cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.setContentDescription(cursor.getString(2));
            Glide.with(mContext).load(Intro.msLocSvr + "/shoping/upload/design/" + cursor.getString(0)).into(cell);
            // The position reported is within the section, not within the list.
            final int inSection = n;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onGridItemClicked(section, inSection, v);
                }
            });
            row.addView(cell, lp);
        }
        return row;
    }
}
