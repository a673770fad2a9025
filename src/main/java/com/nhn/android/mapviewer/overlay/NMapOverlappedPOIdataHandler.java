/*
 * Shows overlapped POI items from a SpreadItemList as a ListView placed on the map, using layouts
 * and view ids from a ResourceProvider. The constructor inflates and sizes the list through
 * createListView, then attaches PoiListAdapter, which reads poiDataSource on every call. show()
 * attaches listeners and adds the view to the map. Tapping a row is forwarded to the owning
 * overlay's OnStateChangeListener.onCalloutClick. dismiss() and hide() remove the view and clear
 * the focused item through overlayManager, and getCenterOffsetY relies on listBottomY, which is
 * captured once at creation.
 */
package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.overlay.NMapPOIitem;

/**
 * Class to convert general point data overlay to overlapped list overlay.
 *
 */
public class NMapOverlappedPOIdataHandler {
	private final NMapView		mapView;
	private final NMapOverlayManager		overlayManager;
	private final SpreadItemList poiDataSource;
	private final ResourceProvider	poiResourceProvider;
	private final LayoutInflater inflater;
	
	/** Represents content view of this handler. */
	private View contentView;
	private ListView listView;
	/**
	 * Bottom edge of the list in map layout coordinates (py + height), fixed in createListView and
	 * not recomputed later.
	 */
	private int listBottomY;

    /**
     * setOverlappedListViewLayout must leave NMapView.LayoutParams on the list, because
     * createListView casts to that type right after calling it.
     */
    public interface ResourceProvider {
    	public int getOverlappedListViewId();
    	public int getLayoutIdForOverlappedListView();
    	public int getListItemLayoutIdForOverlappedListView();
    	public int getListItemTextViewId();
    	public int getListItemTailTextViewId();
    	public int getListItemImageViewId();
    	public int getListItemDividerId();
    	public int getParentLayoutIdForOverlappedListView();
    	public void setOverlappedListViewLayout(ListView listView, int cellCount, int containerWidth, int containerHeight);
    	public void setOverlappedItemResource(NMapPOIitem poiItem, ImageView itemImageView);
    }    

	/**
	 * Creates NMapOverlappedPOIdataHandler object.
	 * @param context
	 * @param mapView
	 * @param poiDataSource
	 * @param provider
	 * @param overlayManager
	 */
	public NMapOverlappedPOIdataHandler(Context context, NMapView mapView, SpreadItemList poiDataSource, ResourceProvider provider, NMapOverlayManager overlayManager) {
		this.mapView = mapView;
		this.poiDataSource = poiDataSource;
		this.poiResourceProvider = provider;
		this.overlayManager = overlayManager;

		inflater = LayoutInflater.from(context);
		
		// Must run before setAdapter, since createListView is what assigns listView.
		createListView();
		listView.setAdapter(new PoiListAdapter(context));
	}

    /** Class represents data cells for showing items in ListView. */
    class PoiListAdapter extends BaseAdapter {
        // Inflater for list item views.
        private final LayoutInflater inflater;

        /**
         * Creates PoiListAdapter object.
         * @param context Context
         */
        public PoiListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Read live from the data source, so each layout pass reflects its current size.
            return poiDataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return poiDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow row order rather than the item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // New rows cache their child lookups in a ViewHolder stored as the tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                // create
                convertView = inflater.inflate(poiResourceProvider.getListItemLayoutIdForOverlappedListView(), null);

                // set view holder 
                viewHolder = new ViewHolder();

                viewHolder.titleView = (TextView)convertView.findViewById(poiResourceProvider.getListItemTextViewId());
                viewHolder.tailTextView = (TextView)convertView.findViewById(poiResourceProvider.getListItemTailTextViewId());
                viewHolder.iconView = (ImageView)convertView.findViewById(poiResourceProvider.getListItemImageViewId());
                viewHolder.dividerView = (ImageView)convertView.findViewById(poiResourceProvider.getListItemDividerId());
                
                convertView.setTag(viewHolder);
            } else {
                // use cached view-holder
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // If the pair or its POI item is null, a recycled row keeps whatever it showed before.
            OverlayItemPair itemPair = poiDataSource.get(position);
        	if (itemPair != null) {
                NMapPOIitem poiItem = itemPair.getPoiItem();
            	if (poiItem != null) {
                    viewHolder.titleView.setText(poiItem.getTitle());
                    String tailText = poiItem.getTailText();
                    // An empty tail text clears the previous text of a recycled row.
                    if (!TextUtils.isEmpty(tailText)) {
                    	viewHolder.tailTextView.setText(tailText);
                    } else {
                    	viewHolder.tailTextView.setText("");
                    }
                    
                    // The divider is hidden only on the last row: with size 3, position 2 gives 3
                    // == 3, so GONE.
                    viewHolder.dividerView.setVisibility(  (poiDataSource.size() == position+1)  ?  View.GONE:View.VISIBLE);
                    
                    
                    poiResourceProvider.setOverlappedItemResource(poiItem, viewHolder.iconView);
            	}
        	}

            return convertView;
        }

        /**
         * Class represents location list item cell.
         */
        class ViewHolder {
            TextView titleView;
            TextView tailTextView;
            ImageView iconView;
            ImageView dividerView;
        }
    }

    /**
     * Runs on every show(); the setters replace earlier listeners rather than adding to them.
     */
    private void attachListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				notifyCalloutClick(position);
			}
		});

		// As createListView is written, contentView is the list itself, so this branch does not
		// run.
		if (contentView != listView) {
			// dismiss when the surrounding content is clicked or focused
			contentView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						dismiss();
					}
				}
			});
		}
	}

	/**
	 * 리스트뷰가 보여지게 될 위치와 지도뷰의 중심이 되는 위치 사이의 거리값을 픽셀단위로 리턴
	 * @return offset
	 */
    public int getCenterOffsetY() {
		// The reference center depends on mode: with auto-rotate it is the visible center minus
		// the visible frame's top, and when tracking location it is the frame's own center. For
		// example, listBottomY 600 and centerY 400 give 200, so the list bottom sits 200 px below
		// that center.
		NMapController mapController = mapView.getMapController();
    
		int centerY = mapController.getVisibleCenterY();

		if (mapView.isAutoRotateEnabled()) {
			Rect visibleRect = mapController.getViewFrameVisible();
			centerY -= visibleRect.top;
		} else if (mapController.isLocationTracking()) {
			centerY = mapController.getViewFrameVisibleCenterY();
		}

		return listBottomY - centerY;

	}

	/**
	 * OnStateChangeListener.onCalloutClick() 이벤트를 발생시킴으로써
	 * 스프레드 리스트의 한 항목을 클릭한 것과 같은 효과를 냄.
	 * @param index
	 */
    public void notifyCalloutClick(int index) {
		// The index is a list position; a null at any link of the chain ends the call without an
		// event.
		OverlayItemPair itemPair = poiDataSource.get(index);
		if (itemPair != null) {
			NMapPOIdataOverlay poiDataOverlay = itemPair.getPoiDataOverlay();
			if (poiDataOverlay != null) {
				NMapPOIdataOverlay.OnStateChangeListener l = poiDataOverlay.getOnStateChangeListener();
				if (l != null) {
					NMapPOIitem poiItem = itemPair.getPoiItem();
					if (poiItem != null) {
						l.onCalloutClick(poiDataOverlay, poiItem);
					}
				}
			}
		}
		
		
	}

	/**
	 * 리스트뷰를 화면에서 제거. 
	 * @param deselectFocus 아이템을 포커스 상태에서 해제할지 여부
	 */
	public void hide(boolean deselectFocus) {
		// The parent check skips removal when the list is not shown; unlike dismiss, focus is not
		// returned to the map and deselection happens only on request.
		if (contentView.getParent() != null) {
			mapView.removeView(contentView);
		}

		if (deselectFocus) {
			overlayManager.deselectFocusedItem();
		}
	}

	/**
	 * 리스트뷰를 지도상에 표시.
	 *
	 */
	public void show() {
		attachListeners();
		listView.requestFocus();
		listView.requestFocusFromTouch();
		mapView.addView(contentView);
	}


	/**
	 * 리스트뷰가 열려있을 때는 리스트뷰를 닫음.
	 */
    protected void dismiss() {
		// Acts only while the list is attached: it removes the list, deselects the focused item
		// and hands focus back to the map, including in touch mode.
		if (contentView.getParent() != null) {
			mapView.removeView(contentView);
			overlayManager.deselectFocusedItem();
			mapView.requestFocus();
			mapView.requestFocusFromTouch();
		}
		
	}
    
    /**
     * 리스트뷰 생성
     *
     */
    protected void createListView() {
        // Inflated with no root, so no layout params come from the layout; the provider call below
        // must supply them.
        ListView listView = (ListView) inflater.inflate(poiResourceProvider.getLayoutIdForOverlappedListView(), null);
        // The list divider is removed because each row has its own divider view, which getView
        // toggles.
        listView.setDivider(null);

        contentView = listView;
        this.listView = listView;

        // update layout parameters
        Rect visibleRect = mapView.getMapController().getViewFrameVisible();
        // Sizing depends on the item count and on the map's visible frame at construction time.
        poiResourceProvider.setOverlappedListViewLayout(listView, poiDataSource.size(), visibleRect.width(), visibleRect.height());

        NMapView.LayoutParams layoutParams = 
            (NMapView.LayoutParams) listView.getLayoutParams();

        listBottomY = layoutParams.py + layoutParams.height;
	}
}
