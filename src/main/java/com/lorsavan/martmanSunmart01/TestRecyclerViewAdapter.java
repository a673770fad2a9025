/*
 * Shows a list of SyncData records in a RecyclerView, with one header row at position 0 and
 * product rows after it. onCreateViewHolder inflates the header layout for type 0 and an empty
 * FrameLayout for any other type. onBindViewHolder fills the header from the first record and
 * fills each cell by asking the row ListAdapter for the view at the same position and placing it
 * in the frame. Rows stay empty until setRowAdapter is called, and contents is kept by reference,
 * so getItemCount follows later changes to the caller's list.
 */
package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.util.ArrayList;

/**
 * The product list of prodListFragment. Position 0 is the header record the fragment puts first
 * (title = header image URL, sync_flag = header title); every other position is a product, drawn
 * by the fragment's row adapter (setRowAdapter) over the same list, so positions match. The screen
 * argument names the page the list belongs to.
 */
public class TestRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int TYPE_HEADER = 0;
    static final int TYPE_CELL = 1;

    private final ArrayList<SyncData> contents;
    private final Context mContext;
    /**
     * Null until setRowAdapter runs after construction.
     */
    private ListAdapter rowAdapter;

    public TestRecyclerViewAdapter(ArrayList<SyncData> contents, Context context, String screen) {
        this.contents = contents;
        this.mContext = context;
    }

    public void setRowAdapter(ListAdapter rowAdapter) {
        this.rowAdapter = rowAdapter;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is a header, so an empty list has neither header nor rows.
        return position == 0 ? TYPE_HEADER : TYPE_CELL;
    }

    @Override
    public int getItemCount() {
        // The header record counts too: a header plus 5 products gives 6 positions.
        return contents.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.prod_list_header, parent, false)) {
            };
        }
        // Cells are bare frames whose content comes from the row adapter at bind time, which lets
        // ListAdapter rows be shown inside a RecyclerView.
        FrameLayout cell = new FrameLayout(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            SyncData header = contents.get(0);
            ImageView image = (ImageView) holder.itemView.findViewById(R.id.headerImage);
            TextView title = (TextView) holder.itemView.findViewById(R.id.headerTitle);
            // A null or empty header title hides the image view rather than loading nothing into
            // it.
            if (header.getTitle() != null && !header.getTitle().equals("")) {
                image.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(header.getTitle()).into(image);
            } else {
                image.setVisibility(View.GONE);
            }
            title.setText(header.getSync_flag() == null ? "" : header.getSync_flag());
            return;
        }
        // Without a row adapter the cell keeps whatever view it held before, if any.
        if (rowAdapter == null) return;
        FrameLayout cell = (FrameLayout) holder.itemView;
        // A recycled frame still holds the view from its last bind, and passing it as convertView
        // lets the ListAdapter reuse it.
        View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
        View row = rowAdapter.getView(position, old, cell);
        // The frame is only rebuilt when the adapter returned a new view; a reused view is already
        // attached, and adding a view that has a parent throws.
        if (row != old) {
            cell.removeAllViews();
            cell.addView(row);
        }
    }
}
