/*
 * Wraps another ListAdapter whose items are SyncData and inserts a header row before each run of
 * items sharing a biz_group_id, so one flat list shows grouped sections. updateSessionCache maps
 * every combined row to either a section name or a wrapped position. It runs at construction and
 * again whenever the wrapped adapter reports a change through dataSetObserver. Row-level calls
 * check isSection and either serve the header themselves or forward to the wrapped adapter with
 * the translated position. The four-argument constructor also prepares a floating title view,
 * which makeSectionInvisibleIfFirstInList updates with the current section name.
 */
package com.lorsavan.martmanSunmart01;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorsavan.martmanSunmart01.martsync.client.SyncData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class prodSectionListAdapter extends BaseAdapter implements ListAdapter,AdapterView.OnItemClickListener {

    private final ListAdapter linkedAdapter;
    protected final LayoutInflater inflater;
    private AdapterView.OnItemClickListener linkedListener;
    /**
     * Registered on the wrapped adapter so that any change or invalidation there rebuilds the
     * position maps before rows are read again.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver(){
        @Override
        public void onChanged() {
            super.onChanged();
            updateSessionCache();
        }
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            updateSessionCache();
        }
    };
    /**
     * Keyed by combined row index; LinkedHashMap keeps insertion order, which is ascending row
     * order, and the title loop in makeSectionInvisibleIfFirstInList depends on that order.
     */
    private final Map<Integer,String> sectionPositions = new LinkedHashMap<Integer, String>();
    /**
     * Maps a combined row index to the wrapped adapter position, for item rows only.
     */
    private final Map<Integer,Integer> itemPositions = new LinkedHashMap<Integer, Integer>();
    /**
     * Maps a wrapped position to its combined row index plus one.
     */
    private final Map<Integer,Integer> totalPositions = new LinkedHashMap<Integer, Integer>();
    /**
     * Section views handed out by getSectionView, each paired with the section name it last
     * showed.
     */
    private final Map<View,String> currentViewSections = new HashMap<View, String>();
    private View transparentSectionView;
    private int viewTypeCount;

    private boolean isTheSame(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }


    private int mSectionLayout;
    private String mTitle;
    private TextView mTitleView;

    public prodSectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
        this.linkedAdapter = linkedAdapter;
        this.inflater = inflater;
        linkedAdapter.registerDataSetObserver(dataSetObserver);
        updateSessionCache();
    }

    public prodSectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter,
                                   String title,int sectionLayout) {
        this.linkedAdapter = linkedAdapter;
        this.inflater = inflater;
        mTitle = title;
        mSectionLayout = sectionLayout;
        // mSectionLayout must already be assigned here, because getTransparentSectionView inflates
        // that layout; the TextView found in it receives the floating title.
        mTitleView = (TextView) getTransparentSectionView().findViewById(R.id.listTextView);
        linkedAdapter.registerDataSetObserver(dataSetObserver);
        updateSessionCache();
    }




    /**
     * Walks the wrapped items in order and starts a new section whenever biz_group_id differs from
     * the previous one. For groups A, A, B the rows are: 0 section A, 1 item 0, 2 item 1, 3
     * section B, 4 item 2, so getCount is 5. previousSectionName starts as null, so a first item
     * whose group is null gets no header.
     */
    private synchronized void updateSessionCache() {
        sectionPositions.clear();
        itemPositions.clear();
        totalPositions.clear();
        String previousSectionName = null;
        int totalIndex = 0;
        // The extra type, viewTypeCount - 1, is reserved for header rows so the list never
        // recycles a header view into an item row or the reverse.
        viewTypeCount = linkedAdapter.getViewTypeCount() + 1;
        int linkedCount = linkedAdapter.getCount();
        for (int itemPosition = 0; itemPosition < linkedCount; itemPosition++, totalIndex++) {
            SyncData item = (SyncData) linkedAdapter.getItem(itemPosition);
            if(!isTheSame(previousSectionName, item.getBiz_group_id())) {
                sectionPositions.put(totalIndex,item.getBiz_group_id());
                previousSectionName = item.getBiz_group_id();
                // Skips the index just taken by the header so the item lands on the next row.
                totalIndex++;
            }
            totalPositions.put(itemPosition, totalIndex + 1);
            itemPositions.put(totalIndex,itemPosition);
        }
    }

    @Override
    public synchronized int getCount() {
        return sectionPositions.size() + itemPositions.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        if(isSection(position))
            return sectionPositions.get(position);
        return linkedAdapter.getItem(getLinkedPosition(position));
    }

    public synchronized boolean isSection(int position) {
        return sectionPositions.containsKey(position);
    }

    public synchronized String getSectionName(int position) {
        if(isSection(position))
            return sectionPositions.get(position);
        return null;
    }
    @Override
    public long getItemId(int position) {
        if(isSection(position))
            return sectionPositions.get(position).hashCode();
        return linkedAdapter.getItemId(getLinkedPosition(position));
    }
    protected Integer getLinkedPosition(int position) { return itemPositions.get(position); }
    protected Integer getSectionPosition(int position) {
        return totalPositions.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        if(isSection(position))
            return viewTypeCount - 1;
        return linkedAdapter.getItemViewType(getLinkedPosition(position));
    }
    private View getSectionView(View convertView, String sectionName) {
        convertView = (convertView != null ? convertView : createNewSectionView());
        setSectionText(sectionName,convertView);
        replaceSectionViewsInMaps(sectionName,convertView);
        return convertView;
    }
    protected void setSectionText(String sectionName, View convertView) {
        ((TextView)convertView.findViewById(R.id.listTextView)).setText(sectionName);
    }
    /**
     * A recycled view is re-keyed to the section it now shows, so each view appears in the map
     * only once.
     */
    protected synchronized void replaceSectionViewsInMaps(String sectionName, View sectionView) {
        if(currentViewSections.containsKey(sectionView)) {
            currentViewSections.remove(sectionView);
        }
        currentViewSections.put(sectionView,sectionName);
    }
    protected  View createNewSectionView() {
        return  inflater.inflate(mSectionLayout,null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(isSection(position)) {
            convertView = getSectionView(convertView, sectionPositions.get(position));
       }else{
            convertView = linkedAdapter.getView(getLinkedPosition(position), convertView, parent);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public boolean hasStableIds() {
        return linkedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return linkedAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        linkedAdapter.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        linkedAdapter.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return linkedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows count as enabled, so taps on them reach onItemClick.
        return isSection(position) || linkedAdapter.isEnabled(getLinkedPosition(position));
    }

    /**
     * Sets every tracked section view visible, then sets the floating title to the last section
     * whose row index is at most position + 1. With sections at rows 0 (A) and 3 (B), position 1
     * gives "title: A" and position 2 already gives "title: B". If no section qualifies, the title
     * keeps its old text. mTitleView is set only by the four-argument constructor.
     */
    public void makeSectionInvisibleIfFirstInList(int position) {
        String sectionName = getSectionName(position);
        boolean first = true;
        for(Map.Entry<View,String> entry : currentViewSections.entrySet()) {
            if(entry.getValue().equals(sectionName) && first) {
                entry.getKey().setVisibility(View.VISIBLE);
                first = false;
            } else {
                entry.getKey().setVisibility(View.VISIBLE);
            }
        }

        // 현재 위치까지의 마지막 섹션 이름을 제목에 표시한다.
        for (Map.Entry<Integer,String> entry : sectionPositions.entrySet()){
            if (entry.getKey()>position+1) break;

                // mTitleView is the title text of the transparent section view.
                mTitleView.setText(mTitle+": "+entry.getValue());
        }


    }

    /**
     * Created once on first use and then reused, so text set on its title persists between calls.
     */
    public synchronized View getTransparentSectionView() {
        if(transparentSectionView == null) {
            transparentSectionView = createNewSectionView();
        }
        return transparentSectionView;
    }

    /**
     * Header taps go to sectionClicked. Item taps reach the listener from setOnItemClickListener
     * with the wrapped position, while id is passed on as it came from the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(isSection(position)) {
            sectionClicked(getSectionName(position));
        } else  {
            if(linkedListener != null)
                linkedListener.onItemClick(parent, view, getLinkedPosition(position), id);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.linkedListener = listener;
    }

    /**
     * Empty hook that a subclass can override to react to header taps.
     */
    protected void sectionClicked(String sectionName) {}
}
