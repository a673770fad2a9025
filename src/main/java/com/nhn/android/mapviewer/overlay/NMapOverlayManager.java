package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nhn.android.maps.NMapCompassManager;
import com.nhn.android.maps.NMapItemizedOverlay;
import com.nhn.android.maps.NMapLocationManager;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;
import com.nhn.android.maps.overlay.NMapPathData;
import com.nhn.android.util.Assertion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * NMapOverlay를 관리한다.
 * <p/>
 * 여러개의 오버레이인스턴스를 생성할 수도 있으며, 생성되는 인스턴스(이하 오버레이라함)는 동일한 LayOut관리를 받고, 이후의 모든 작업은
 * 해당 layOut으로 동작한다. <br>
 * (따라서, NMapViewer에서 addOverlay를 사용하여 별도의 오버레이를 삽입해서 사용할 수 있으나, 동작제어를 위한 overlayManager와
 * 직접 연동되지 않아서 다양한 컨트롤을 사용자가 직접 구현해야한다. 가급적 createOverlay 계열을 사용하는것을 권장한다.)
 */
public class NMapOverlayManager {

	public static boolean useOverlayZPosition = true;

	public static interface OnCalloutOverlayListener {
		public NMapCalloutOverlay onCreateCalloutOverlay(NMapOverlay itemOverlay, NMapOverlayItem overlayItem, Rect itemBounds);
	}

	public static interface OnCalloutOverlayViewListener {
		public View onCreateCalloutOverlayView(NMapOverlay itemOverlay, NMapOverlayItem overlayItem, Rect itemBounds);
	}

	public static interface CalloutOverlayViewInterface {
		public boolean isCalloutViewInVisibleBounds(NMapView mapView);
		public void setOnClickListener(NMapCalloutOverlay.OnClickListener listener);
		public void adjustBounds(NMapView mapView, boolean scroll, boolean center);
	}

	public static interface OnOverlappedItemsListener {
		public boolean willShowOverlappedView(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem itemSelected);
	}

	private final Context context;

	// OverlayManager를 사용하는 NMapView Instance
	private final NMapView mapView;

	// 지도에 추가된 overlay 목록
	private final List<NMapOverlay> overlays;

	// Callout overlay 표시를 위한 NMapCalloutOverlay 객체 저장
	private NMapCalloutOverlay calloutOverlay;

	private View calloutView;

	// focus에 있거나 선택된 POI Item overlay
	private NMapPOIdataOverlay focusedPOIdataOverlay;

	private OnCalloutOverlayViewListener calloutOverlayViewListener;

	private OnCalloutOverlayListener calloutOverlayListener;

	private final NMapResourceProvider resourceProvider;

	// 선택된 POI가 지도 중심으로 이동되는지 여부
	private boolean focusedItemMoveToCenter;

	// 선택된 POI의 callout overlay표시 여부(true이면 표시안함)
	private boolean focusedItemHideCallout;

	private boolean focusedItemVisibleExclusively;

	private boolean overlayVisibleExclusively;

	private OnOverlappedItemsListener overlappedItemsListener;

	// 겹친 POI 펼침 지원 여부
	private final boolean overlappedSupported;

	// Overlapped POI들 정보 저장
	private PoiSpreader overlappedTracker;
	private NMapOverlappedPOIdataHandler overlappedHandler;
	private OverlappedItemsShower overlappedShower;

	private boolean overlappedViewPending;
	private boolean overlappedAnimating;

	/**
	 * callout overlay를 별도로 지정하지 않은 경우, 기본 overlay를 사용한다.
	 * 
	 * @param overlay
	 * @param overlayItem
	 * @param itemBounds
	 * @return
	 */
	private NMapCalloutOverlay createCalloutOverlay(NMapOverlay overlay, NMapOverlayItem overlayItem,
			Rect itemBounds) {
		NMapCalloutOverlay calloutOverlay = null;

		if (calloutOverlayListener != null) {
			calloutOverlay = calloutOverlayListener.onCreateCalloutOverlay(overlay, overlayItem, itemBounds);
		} else if (calloutOverlayViewListener == null) {
			calloutOverlay = new NMapCalloutCustomOverlay(overlay, overlayItem, itemBounds, resourceProvider);
		}

		if (calloutOverlay == null) {
			return null;
		}

		// Integer.MAX_VALUE keeps the callout above every other overlay when z positions are used.
		calloutOverlay.setZPosition(Integer.MAX_VALUE);
		addOverlay(calloutOverlay);

		calloutOverlay.setOnClickListener(calloutClickListener);
		return calloutOverlay;
	}

	private void removeCalloutView() {
		if (calloutView != null) {
			if (calloutView.getParent() != null) {
				mapView.removeView(calloutView);
			}
			calloutView = null;
		}
	}

	private View createCalloutView(NMapOverlay overlay, NMapOverlayItem overlayItem, Rect itemBounds) {
		View calloutView = null;

		if (calloutOverlayViewListener != null) {
			calloutView = calloutOverlayViewListener.onCreateCalloutOverlayView(overlay, overlayItem, itemBounds);
		}

		if (calloutView == null) {
			return null;
		}

		if (calloutView.getParent() == null) {
			mapView.addView(calloutView);
		}

		if (calloutView instanceof CalloutOverlayViewInterface) {
			CalloutOverlayViewInterface calloutOverlayViewInterface = (CalloutOverlayViewInterface) calloutView;
			calloutOverlayViewInterface.setOnClickListener(calloutClickListener);
		}

		return calloutView;
	}

	/**
	 * Callout overlay를 클릭했을 경우 처리하는 클래스
	 */
	private final NMapCalloutOverlay.OnClickListener calloutClickListener = new NMapCalloutOverlay.OnClickListener() {
		@Override
		public void onClick(NMapCalloutOverlay calloutOverlay, NMapOverlay overlay, NMapOverlayItem overlayItem) {
			if (overlayItem == null) {
				throw new IllegalArgumentException("NMapCalloutOverlay.OnClickListener should have a valid overlayItem.");
			}

			if (overlay instanceof NMapPOIdataOverlay) {
				NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay) overlay;
				poiDataOverlay.handleCalloutClick((NMapPOIitem) overlayItem);
			}
		}
	};

	/**
	 * overlay의 Focus 변경 리스너.
	 * 
	 * overlay에 포커스가 발생하였을 때 poi item overlap 여부에 따라 callout overlay 표시를 결정한다.
	 * 
	 * overlapped 된 경우 overlapped handler 처리로 view를 표시하기 위한 처리로 전환함.
	 */
	private final NMapItemizedOverlay.OnFocusChangeListener focusChangeListener = new NMapItemizedOverlay.OnFocusChangeListener() {
		@Override
		public void onFocusChanged(NMapItemizedOverlay itemOverlay, NMapOverlayItem overlayItem) {
			// A focus-cleared event from an overlay that is not the focused one only forwards the
			// change to that overlay; the shared callout and focus state belong to the focused
			// overlay and are left alone.
			if (focusedPOIdataOverlay != itemOverlay && overlayItem == null) {
				if (itemOverlay instanceof NMapPOIdataOverlay) {
					NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay) itemOverlay;
					poiDataOverlay.notifyFocusChanged((NMapPOIitem) overlayItem);
				}

				return;
			}

			// 기존 callout overlay를 항상 삭제 한다.
			boolean calloutRemoved = dismissCallout();

			// 기존에 overlapped view가 있으면 제거한다.
			if (overlappedHandler != null) {
				// Clearing focus here, before hideOverlappedView, keeps the old overlay from being
				// deselected further down when the same overlay gets a new item while the
				// overlapped view is open.
				if (focusedPOIdataOverlay == itemOverlay && overlayItem != null) {
					focusedPOIdataOverlay = null;
				}
				hideOverlappedView();
			}

			// keepSelected가 true인 경우에만 callout overlay를 표시한다. (기본값 true)
			boolean refreshNeeded = true;
			boolean isKeepSelected = true;
			if (overlayItem != null && overlayItem instanceof NMapPOIitem) {
				isKeepSelected = ((NMapPOIitem) overlayItem).isKeepSelected();
			}

			boolean calloutDisplayAllowed = overlayItem != null && isKeepSelected;
			if (calloutDisplayAllowed) {
				refreshNeeded = showCalloutForItem(itemOverlay, overlayItem, calloutRemoved);
			}

			// 이전 focus overlay 를 저장한다.
			NMapPOIdataOverlay oldFocusedPOIdataOverlay = focusedPOIdataOverlay;

			// While an overlapped handler exists, focus stays on itemOverlay even with a null
			// item, so that the overlay still owns the spread items. This cast assumes every
			// listened overlay is an NMapPOIdataOverlay, which holds because attachListeners is
			// only called with that type.
			if (overlayItem == null && overlappedHandler == null) {
				focusedPOIdataOverlay = null;
			} else {
				focusedPOIdataOverlay = (NMapPOIdataOverlay) itemOverlay;
			}

			// 이전 focused overlay가 현재 focus된 overlay와 다른 경우, 이전 overlay의 focused state 삭제
			if (oldFocusedPOIdataOverlay != null && oldFocusedPOIdataOverlay != itemOverlay) {
				oldFocusedPOIdataOverlay.deselectFocusedPOIitem();
			}

			if (refreshNeeded) {
				if (itemOverlay instanceof NMapPOIdataOverlay) {
					NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay) itemOverlay;
					poiDataOverlay.notifyFocusChanged((NMapPOIitem) overlayItem);

					// Items that are not keepSelected still receive the focus notification, then
					// are deselected at once, so nothing stays highlighted.
					if (!isKeepSelected) {
						poiDataOverlay.deselectFocusedPOIitem();
					}
				}

				mapView.invalidate();
			}
		}
	};

	private final OverlappedItemsShower overlappedViewShower = new OverlappedItemsShower() {
		@Override
		public void showOverlappedItems(SpreadItemList overlappedItems, NMapPOIdataOverlay poiDataOverlay,
				NMapPOIitem itemSelected) {
			// overlapped view를 표시하기 전에 지도를 overlapped view 중심으로 이동시킨다.
			Rect upAreaBounds = poiDataOverlay.getItemBounds(itemSelected);
			overlappedHandler = new NMapOverlappedPOIdataHandler(mapView.getContext(), mapView, overlappedItems,
					resourceProvider, NMapOverlayManager.this);

			// Pixel math runs in screen space when auto-rotate is on. The centre is shifted up by
			// the share of the item's height given by its anchor ratio (for example 0.5 of a 40px
			// marker is 20px) plus the handler's offset, then mapped back.
			Point centerPoint = mapView.getMapProjection().toPixels(itemSelected.getPointInUtmk(), null);

			if (mapView.isAutoRotateEnabled()) {
				mapView.mapPointToScreen(centerPoint);
			}

			centerPoint.y -= upAreaBounds.height() * itemSelected.getAnchorYRatio();
			centerPoint.y -= overlappedHandler.getCenterOffsetY();

			if (mapView.isAutoRotateEnabled()) {
				mapView.mapPointFromScreen(centerPoint);
			}

			NGeoPoint centerGeo = mapView.getMapProjection()
					.fromPixels(centerPoint.x, centerPoint.y);

			// This flag acts as a cancel token. hideOverlappedView and onSizeChanged clear it, so
			// a completed animation shows the handler only if nothing cancelled it meanwhile.
			overlappedAnimating = true;
			mapView.getMapController().animateTo(centerGeo, new Runnable() {
				@Override
				public void run() {
					// 애니메이션이 취소되지 않은 경우에만 OverlappedView를 표시
					if (overlappedAnimating) {
						overlappedAnimating = false;
						if (overlappedHandler != null)
							overlappedHandler.show();
					}
				}
			});
		}
	};

	/**
	 * Creates an instance of {@link NMapOverlayManager}.
	 * 
	 * @param context
	 * @param mapView
	 * @param resourceProvider
	 */
	public NMapOverlayManager(Context context, NMapView mapView, NMapResourceProvider resourceProvider) {
		this.context = context;
		this.mapView = mapView;
		this.overlays = this.mapView.getOverlays();

		this.calloutOverlay = null;
		this.focusedPOIdataOverlay = null;

		this.resourceProvider = resourceProvider;
		this.focusedItemMoveToCenter = false;
		this.focusedItemHideCallout = false;
		this.focusedItemVisibleExclusively = false;
		this.focusedItemVisibleExclusively = false;

		this.overlappedSupported = PoiSpreader.isOverlappedViewSupported(context);
		if (overlappedSupported) {
			overlappedTracker = new PoiSpreader();

			// overlapped view를 지원함
			setOverlappedShower(overlappedViewShower);
		}

		// overlapped view를 지원하지 않는 경우에만 탭으로 포커스를 해제한다
		this.deselectByTap = !overlappedSupported;
	}

	/**
	 * OverlayManager로 추가된 Overlay 를 삽입한다.
	 * 
	 * @param overlay
	 * @param position
	 */
	@Deprecated
	public void insertOverlay(NMapOverlay overlay, int position) {
		int count = overlays.size();
		// Out-of-range positions, including negative ones, append at the end instead of throwing.
		if (position >= 0 && position < count) {
			overlays.add(position, overlay);
		} else {
			overlays.add(overlay);
		}

		mapView.invalidate();
	}

	/**
	 * OverlayManager에 추가된 Overlay 를 삽입한다. 중간에 들어가야하는 overlay가 추가되는 경우 사용
	 * 
	 * @param overlay
	 */
	@Deprecated
	public void insertOverlay(NMapOverlay overlay) {
		if (useOverlayZPosition) {
			addOverlay(overlay);
		} else {
			this.insertOverlay(overlay, 0);
		}
	}

	/**
	 * 주어진 overlay의 Z Position보다 큰 Z Position을 가진 첫 overlay의 index를 찾는다. 없으면 -1.
	 * 
	 * @param overlay
	 */
	private int findZOrderIndex(NMapOverlay overlay) {
		int index = -1;
		int count = overlays.size();
		for (int i = 0; i < count; i++) {
			NMapOverlay o = overlays.get(i);
			// The comparison is strict, so an overlay with an equal z position goes after the
			// existing ones, keeping insertion order among equals.
			if (overlay.getZPosition() < o.getZPosition()) {
				index = i;
				break;
			}
		}
		return index;
	}

	private void setOverlappedShower(OverlappedItemsShower overlappedShower) {
		this.overlappedShower = overlappedShower;
	}

	private void attachListeners(NMapPOIdataOverlay poiDataOverlay) {
		poiDataOverlay.setOnFocusChangeListener(focusChangeListener);
		poiDataOverlay.setInternalOnDragItemChangeListener(dragItemChangeListener);
	}

	private void hideInfoLayers(NMapOverlay overlay) {
		if (overlay instanceof NMapPOIdataOverlay) {
			NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay) overlay;
			if (poiDataOverlay.isInfoLayersVisible()) {
				poiDataOverlay.hideInfoLayers();
			}
		}
	}

	@Deprecated
	public void removePersistentOverlay() {
		Iterator<NMapOverlay> iterator = mapView.getOverlays().iterator();
		while (iterator.hasNext()) {
			NMapOverlay overlay = iterator.next();
			if (overlay.isPersistent()) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * 주어진 overlay item에 대한 callout overlay를 표시한다. callout overlay 가 이미 있거나, overlayItem이 없는
	 * 경우 표시하지 않는다.
	 * 
	 * @param overlay
	 * @param overlayItem
	 * @param calloutRemoved
	 * @return true이면 item의 focus 상태를 갱신하고 지도를 다시 그린다
	 */
	private boolean showCalloutForItem(NMapItemizedOverlay overlay, NMapOverlayItem overlayItem,
			boolean calloutRemoved) {
		// With a callout already shown or no item, the return value decides whether the caller
		// refreshes: an existing callout, or tap-deselect turned off, defers to calloutRemoved;
		// otherwise a refresh is forced.
		if (calloutOverlay != null || calloutView != null || overlayItem == null) {
			// callout overlay 가 이미 있는 경우
			if (calloutOverlay != null || calloutView != null || !deselectByTap) {
				return calloutRemoved;
			} else {
				return true;
			}
		} else {
			// 아이템의 위치를 먼저 구한 이후에 callout overlay 를 생성한다.
			Rect r = overlay.getItemBounds(overlayItem);

			// overlayItem의 타이틀이 없을 경우에는 callout overlay를 표시하지 않음
			if (overlayItem.isTitleEmpty()) {
				return true;
			}

			if (mapView.getWidth() <= 0) {
				// mapView의 크기가 정해지기 전에는 callout overlay를 표시하지 않음
				return true;
			}

			// 겹친 POI이면 callout 대신 overlapped view를 표시한다.
			if (overlapped(overlay, overlayItem)) {
				return true;
			}

			if (focusedItemHideCallout) {
				// focusedItemMoveToCenter 이고 select한 item이 아닐때 지도 중심으로 이동
				if( overlay instanceof NMapPOIdataOverlay ) {
					final NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay) overlay;
					if (focusedItemMoveToCenter && !poiDataOverlay.isFocusedBySelectItem() ) {
						mapView.getMapController().animateTo(overlayItem, true);
					}
				}
				return true;
			}

			// callout overlay 생성 시도 callout view 먼저 생성
			calloutView = createCalloutView(overlay, overlayItem, r);

			// A view from OnCalloutOverlayViewListener takes priority. The drawn overlay is only
			// the fallback, and createCalloutOverlay builds a default one only when neither
			// listener is set.
			if (calloutView == null) { // callout view 생성 실패
				// callout overlay 생성
				calloutOverlay = createCalloutOverlay(overlay, overlayItem, r);
			}

			// select로 포커스된 아이템이 아닌 경우에만 callout 위치를 조정한다.
			if (overlay instanceof NMapPOIdataOverlay) {
				NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay) overlay;
				if (!poiDataOverlay.isFocusedBySelectItem()) {
					if (calloutOverlay != null) {
						calloutOverlay.setCalloutAdjustToCenter(this.focusedItemMoveToCenter);
						calloutOverlay.adjustBounds(mapView, true);
					}
					if (calloutView instanceof CalloutOverlayViewInterface) {
						// Kept invisible until the posted adjustBounds runs after measure and
						// layout, so the view is never seen at its unadjusted spot. With
						// auto-rotate on, it is left visible and adjustBounds is told not to
						// scroll.
						if (!mapView.isAutoRotateEnabled()) {
							calloutView.setVisibility(View.INVISIBLE);
						}
						// post를 통하여 measure-layout 이후 adjustBounds 호출
						calloutView.post(new Runnable() {
							@Override
							public void run() {
								// calloutView is checked again because the callout may have been
								// dismissed before the posted runnable ran.
								if (calloutView != null) {
									calloutView.setVisibility(View.VISIBLE);
									CalloutOverlayViewInterface calloutOverlayViewInterface = (CalloutOverlayViewInterface) calloutView;
									calloutOverlayViewInterface.adjustBounds(mapView, !mapView.isAutoRotateEnabled(), focusedItemMoveToCenter);
								}
							}
						});
					}
				}
			}

			return true;
		}
	}

	/**
	 * 겹친 POI item이면 overlapped view를 표시한다.
	 * @param overlay
	 * @param overlayItem
	 * @return overlapped view 처리 여부
	 */
	private boolean overlapped(NMapItemizedOverlay overlay, NMapOverlayItem overlayItem) {
		boolean overlappedHandled = false;

		// overlay가 POIdataOverlay 이며 overlappedSupported 경우 overlapped tracking
		if (!overlappedSupported || mapView.isAutoRotateEnabled()) {
			return false;
		}

		if (!(overlay instanceof NMapPOIdataOverlay)) {
			return false;
		}

		final NMapPOIdataOverlay poiDataOverlay = (NMapPOIdataOverlay) overlay;
		final NMapPOIitem poiItem = (NMapPOIitem) overlayItem;

		// select로 포커스된 아이템은 펼치지 않는다
		if (poiDataOverlay.isFocusedBySelectItem()) {
			return false;
		}

		// 중첩된 poi가 있는 경우
		if (overlappedTracker.spread(overlays, poiDataOverlay, poiItem) > 1) {
			// 리스너가 허용하지 않으면 showOverlappedView() 호출 시까지 보류한다
			if (overlappedItemsListener != null) {
				boolean overlappedViewAllowed = overlappedItemsListener.willShowOverlappedView(poiDataOverlay, poiItem);
				if (!overlappedViewAllowed) {
					// A refused view is only deferred: showOverlappedView() later replays it from
					// the tracker's stored overlay and item. Returning true still stops the
					// callout from being shown.
					overlappedViewPending = true;
				} else {
					overlappedShower.showOverlappedItems(overlappedTracker.getItems(), poiDataOverlay, poiItem);
				}
			} else {
				overlappedShower.showOverlappedItems(overlappedTracker.getItems(), poiDataOverlay, poiItem);
			}

			overlappedHandled = true;
		}

		return overlappedHandled;
	}

	/**
	 * callout overlay와 callout view를 삭제하고 초기화한다.
	 * 
	 * @return 삭제된 것이 있으면 true
	 */
	private boolean dismissCallout() {
		boolean removed = false;

		if (calloutOverlay != null) {
			removed = removeOverlay(calloutOverlay);
			calloutOverlay = null;
		}

		if (calloutView != null) {
			if (calloutView.getParent() != null) {
				mapView.removeView(calloutView);
				removed = true;
			}
			calloutView = null;
		}

		return removed;
	}

	/**
	 * NMapOverlay를 추가한다.
	 * <p/>
	 * useOverlayZPosition 이 설정된 경우 z position 순서에 따라 삽입된다.
	 * 
	 * @param overlay
	 */
	public void addOverlay(NMapOverlay overlay) {
		if (!Assertion.checkNotNull(overlay))
			return;

		if (useOverlayZPosition) {
			// if added, skip
			if (hasOverlay(overlay)) {
				return;
			}

			int count = overlays.size();

			// Finds index from zPosition
			int insertIndex = findZOrderIndex(overlay);

			// Inserts all overlays in proper order
			if (insertIndex >= 0 && insertIndex < count) {
				insertOverlay(overlay, insertIndex);
			}
			else {
				overlays.add(overlay);
				mapView.invalidate();
			}
		} else {
			// callout overlay가 있으면 그 아래에 추가한다.
			if (calloutOverlay != null) {
				int index = overlays.indexOf(calloutOverlay);
				if (index > -1) {
					insertOverlay(overlay, index);
					return;
				}
			}

			overlays.add(overlay);
			mapView.invalidate();
		}
	}

	public boolean removeOverlay(NMapOverlay overlay) {
		if (overlay != null) {
			// Removing the focused overlay first drops its callout and overlapped view, so neither
			// points at an overlay that is no longer on the map.
			if (focusedPOIdataOverlay == overlay) {
				clearCalloutOverlay();
				focusedPOIdataOverlay = null;
			}

			hideInfoLayers(overlay);

			return overlays.remove(overlay);
		}
		return false;
	}

	/**
	 * NMapPOIdataOverlay를 생성한다.
	 * 
	 * @param data
	 * @param zPosition
	 * @return
	 */
	public NMapPOIdataOverlay createPOIdataOverlay(NMapPOIdata data, int zPosition) {
		return this.createPOIdataOverlay(data, null, zPosition);
	}

	public NMapPOIdataOverlay createPOIdataOverlay(NMapPOIdata data, Drawable icon) {
		// Defaults: POI overlays use 7000, path overlays 1000, my-location 5000 and the radius
		// overlay 3000, so POIs are drawn above paths.
		return this.createPOIdataOverlay(data, icon, 7000);
	}

	public NMapPOIdataOverlay createPOIdataOverlay(NMapPOIdata data, Drawable icon, int zPosition) {
		NMapPOIdataOverlay overlay = new NMapPOIdataOverlay(data, icon, this.mapView.getMapController(), this);
		overlay.setZPosition(zPosition);
		this.addOverlayAndSetListener(overlay);
		return overlay;
	}

	/**
	 * NMapPOIdataOverlay를 추가하고 focus 및 drag 리스너를 등록한다.
	 * 
	 * @param overlay
	 */
	public void addOverlayAndSetListener(NMapPOIdataOverlay overlay) {
		this.addOverlay(overlay);

		this.attachListeners(overlay);
	}

	public boolean canRefreshOverlayData() {
		if (mapView.getMapController().isAnimationSatate()) {
			return false;
		}
		return overlappedHandler == null;
	}

	public boolean canRefreshOverlayData(boolean checkCallout) {
		if (checkCallout && (calloutOverlay != null || calloutView != null)) {
			return false;
		}
		return canRefreshOverlayData();
	}

	public NMapPathDataOverlay createPathDataOverlay() {
		return this.createPathDataOverlay(1000);
	}

	public NMapPathDataOverlay createPathDataOverlay(int zPosition) {
		NMapPathDataOverlay overlay = new NMapPathDataOverlay(this.mapView.getMapController(), this);
		overlay.setZPosition(zPosition);

		if (useOverlayZPosition) {
			this.addOverlay(overlay);
		} else {
			this.insertOverlay(overlay, 0);
		}

		return overlay;
	}

	public NMapPathDataOverlay createPathDataOverlay(NMapPathData data) {
		return this.createPathDataOverlay(data, 1000);
	}

	public NMapPathDataOverlay createPathDataOverlay(NMapPathData data, int zPosition) {
		NMapPathDataOverlay overlay = new NMapPathDataOverlay(data, this.mapView.getMapController(), this);
		overlay.setZPosition(zPosition);

		if (useOverlayZPosition) {
			this.addOverlay(overlay);
		} else {
			this.insertOverlay(overlay, 0);
		}

		return overlay;
	}

	public NMapPathDataOverlay createPathDataOverlay(List<NMapPathData> data) {
		return this.createPathDataOverlay(data, 1000);
	}

	public NMapPathDataOverlay createPathDataOverlay(List<NMapPathData> data, int zPosition) {
		NMapPathDataOverlay overlay = new NMapPathDataOverlay(data, this.mapView.getMapController(), this);
		overlay.setZPosition(zPosition);

		if (useOverlayZPosition) {
			this.addOverlay(overlay);
		} else {
			this.insertOverlay(overlay, 0);
		}

		return overlay;
	}

	public NMapMyLocationOverlay createMyLocationOverlay(NMapLocationManager manager, NMapCompassManager compassManager) {
		NMapMyLocationOverlay overlay = new NMapMyLocationOverlay(context, this.mapView, manager, compassManager, resourceProvider);
		overlay.setZPosition(5000);

		if (useOverlayZPosition) {
			this.addOverlay(overlay);
		} else {
			// snapshot에 그려지는 마지막 overlay 바로 다음에 삽입한다.
			int position = 0;

			int i = 0;
			// The position ends up one past the last overlay drawn on the snapshot, or 0 if there
			// is none.
			for (NMapOverlay o : mapView.getOverlays()) {
				if (o.isDrawnOnSnapshot()) {
					position = i + 1;
				}
				i++;
			}

			this.insertOverlay(overlay, position);
		}

		return overlay;
	}

	public DistanceScaleOverlay createRadiusSettingOverlay(NGeoPoint centerPoint) {
		DistanceScaleOverlay overlay = new DistanceScaleOverlay(mapView, centerPoint);
		overlay.setZPosition(3000);

		this.addOverlay(overlay);

		return overlay;
	}

	/**
	 * overlapped view와 callout overlay 를 삭제하고, 포커스된 아이템을 해제한다.
	 */
	public void clearCalloutOverlay() {
		hideOverlappedView();

		deselectFocusedItem();
	}

	/**
	 * overlapped view를 삭제하고, 주어진 overlay가 포커스된 overlay이면 포커스된 아이템을 해제한다.
	 * 
	 * @param overlay
	 */
	public void clearCalloutOverlayWith(NMapPOIdataOverlay overlay) {
		hideOverlappedView();

		if (overlay == focusedPOIdataOverlay) {
			deselectFocusedItem();
		}
	}

	private boolean deselectByTap;

	public void deselectFocusedItemByTap(boolean deselectByTap) {
		this.deselectByTap = deselectByTap;
	}

	public void deselectFocusedItem() {
		if (focusedPOIdataOverlay != null) {
			dismissCallout();
			NMapPOIdataOverlay poiDataOverlay = focusedPOIdataOverlay;
			// Focus is cleared before the deselect call, so a focus-change callback it triggers
			// sees no focused overlay and returns early.
			focusedPOIdataOverlay = null; // 먼저 null 로
			poiDataOverlay.deselectFocusedPOIitem();
		}
	}

	public View getCalloutOverlayView() {
		if (calloutView != null && calloutView.getParent() != null) {
			return calloutView;
		}
		return null;
	}

	public boolean hasCalloutOverlay(NMapPOIdataOverlay overlay) {
		if (overlay == null) {
			return false;
		}
		if (overlay == focusedPOIdataOverlay) {
			if (this.calloutOverlay != null && !this.calloutOverlay.isCalloutInVisibleBounds(mapView)) {
				return false;
			}
			if (this.calloutView != null && this.calloutView instanceof CalloutOverlayViewInterface &&
					!((CalloutOverlayViewInterface) calloutView).isCalloutViewInVisibleBounds(mapView)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 주어진 overlay 에서 선택된 아이템, 또는 focus에 있는 아이템이 있는가
	 * 
	 * @param overlay
	 * @return
	 */
	public boolean hasFocusedPOIdataOverlay(NMapPOIdataOverlay overlay) {
		return (this.focusedPOIdataOverlay != null && this.focusedPOIdataOverlay == overlay);
	}

	public boolean hasOverlay(NMapOverlay overlay) {
		return (overlays.indexOf(overlay) >= 0);
	}

	public boolean hasOverlappedView() {
		return overlappedHandler != null && !overlappedAnimating;
	}

	public void hideOverlappedView() {
		hideOverlappedView(true);
	}

	public void hideOverlappedView(boolean needRepaint) {
		// While the move animation is running, the handler was never shown: it is dropped without
		// hide() and the flag is cleared, so the pending show is cancelled. The field is nulled
		// before hide() so that callbacks from hide see no open view.
		if (overlappedHandler != null && !overlappedAnimating) {
			NMapOverlappedPOIdataHandler overlapped = overlappedHandler;
			overlappedHandler = null;
			overlapped.hide(needRepaint);
		}
		overlappedHandler = null;
		overlappedAnimating = false;
	}

	public boolean isFocusedPOIitemHideCallout() {
		return this.focusedItemHideCallout;
	}

	public boolean isFocusedPOIitemMoveToCenter() {
		return this.focusedItemMoveToCenter;
	}

	public boolean isOverlappedItem(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem overlayItem) {
		// The arguments are not used. This reports whether any overlapped view is open or pending.
		return (overlappedHandler != null || overlappedViewPending);
	}

	/**
	 * Callback invoked when the size of mapview is changed
	 * 
	 * @param width
	 * @param height
	 */
	public void onSizeChanged(int width, int height) {
		// A size change invalidates the spread layout, so the view is closed and the same item is
		// selected again, which rebuilds it for the new size.
		if (overlappedHandler != null) {
			NMapPOIdataOverlay poiDataOverlay = overlappedTracker.getSpreadOverlay();
			NMapPOIitem overlayItem = overlappedTracker.getSpreadItem();

			// overlapped animation이 진행되고 있는 경우 중단한다.
			overlappedAnimating = false;
			// The flag was cleared on the line above so that this call really removes the handler
			// even mid-animation.
			hideOverlappedView();

			if (poiDataOverlay != null && overlayItem != null) {
				// overlapped view를 닫은 후 해당 아이템을 다시 선택한다.
				poiDataOverlay.selectPOIitem(overlayItem, false, false);
			}
		}
	}

	/**
	 * persistent overlay를 제외한 모든 overlay를 삭제한다.
	 */
	public void clearOverlays() {
		removeCalloutView();
		calloutOverlay = null;

		focusedPOIdataOverlay = null;

		List<NMapOverlay> persistentOverlays = new ArrayList<NMapOverlay>();
		// Non-persistent overlays have their info layers hidden before the list is cleared.
		// Persistent ones are re-added through addOverlay, which restores z order.
		for (NMapOverlay overlay : mapView.getOverlays()) {
			if (overlay.isPersistent()) {
				persistentOverlays.add(overlay);
			} else {
				this.hideInfoLayers(overlay);
			}
		}

		this.overlays.clear();

		if (persistentOverlays.size() > 0) {
			for (NMapOverlay persistentOverlay : persistentOverlays) {
				addOverlay(persistentOverlay);
			}
		}

		this.populate();
		this.hideOverlappedView();
	}

	public void setFocusedPOIitemHideCallout(boolean hide) {
		setFocusedPOIitemHideCallout(hide, false);
	}

	public void setFocusedPOIitemHideCallout(boolean hide, boolean autoDeselect) {
		// Repeated calls with the same value do nothing. Turning hiding off does not bring back a
		// callout that was removed.
		if (this.focusedItemHideCallout == hide) {
			return;
		}

		this.focusedItemHideCallout = hide;

		// focusedItemHideCallout -> true 로 변경
		// overlapped view 와 calloutOverlay 를 삭제한다.
		if (this.focusedItemHideCallout) {
			hideOverlappedView(false);

			if (autoDeselect) {
				deselectFocusedItem();
			} else {
				dismissCallout();
			}
		}
	}

	/**
	 * 선택된 POI가 지도 중심으로 이동되는지 여부 설정( 기본값은 false )
	 * 
	 * @param center
	 *            중심으로 정렬
	 */
	public void setFocusedPOIitemMoveToCenter(boolean center) {
		this.focusedItemMoveToCenter = center;
	}

	/**
	 * 포커스된 POI item만 지도에 보이게 할 것인지 설정한다.
	 * <p/>
	 * persistent overlay는 영향을 받지 않는다.
	 * 
	 * @param visibleExclusively
	 */
	public void setFocusedPOIitemVisibleExclusively(boolean visibleExclusively) {
		if (this.focusedItemVisibleExclusively == visibleExclusively) {
			return;
		}

		this.focusedItemVisibleExclusively = visibleExclusively;

		for (NMapOverlay overlay : mapView.getOverlays()) {
			if (overlay.isPersistent()) {
				continue;
			}

			if (overlay instanceof NMapPOIdataOverlay) {
				if (!visibleExclusively) {
					((NMapPOIdataOverlay) overlay).showAllItems();
					continue;
				}

				if (overlay != focusedPOIdataOverlay) {
					// Both exclusivity flags hide non-focused overlays. The focused POI overlay
					// instead shows only its focused item.
					overlay.setHidden((visibleExclusively || overlayVisibleExclusively) ? true : false);
				} else {
					if (focusedPOIdataOverlay != null) {
						focusedPOIdataOverlay.showFocusedItemOnly();
					}
				}
			} else {
				overlay.setHidden((visibleExclusively || overlayVisibleExclusively) ? true : false);
			}
		}
	}

	public void setOnCalloutOverlayListener(OnCalloutOverlayListener listener) {
		calloutOverlayListener = listener;
	}

	public void setOnCalloutOverlayViewListener(OnCalloutOverlayViewListener listener) {
		calloutOverlayViewListener = listener;
	}

	public void setOnOverlappedItemsListener(OnOverlappedItemsListener listener) {
		overlappedItemsListener = listener;
	}

	public void setOverlayHidden(NMapOverlay overlay, boolean isHidden) {
		if (overlay != null) {
			if (overlay == focusedPOIdataOverlay) {
				deselectFocusedItem();
			}

			overlay.setHidden(isHidden);
		}
	}

	public void setOverlayVisibleExclusively(NMapOverlay except, boolean visibleExclusively) {
		if (this.overlayVisibleExclusively == visibleExclusively) {
			return;
		}
		this.overlayVisibleExclusively = visibleExclusively;

		for (NMapOverlay overlay : mapView.getOverlays()) {
			if (overlay.isPersistent() || (overlay == except)) {
				continue;
			}
			overlay.setHidden(visibleExclusively);
		}
	}

	/**
	 * 보류된 overlapped view가 있으면 표시한다.
	 * 
	 * @return 보류된 overlapped view가 있었으면 true
	 */
	public boolean showOverlappedView() {
		if (overlappedViewPending) {
			overlappedViewPending = false;

			// Posted with no delay so the view opens after the current event has finished, not
			// inside the caller's stack.
			mapView.postDelayed(new Runnable() {
				@Override
				public void run() {
					NMapPOIdataOverlay poiDataOverlay = overlappedTracker.getSpreadOverlay();
					NMapPOIitem overlayItem = overlappedTracker.getSpreadItem();
					if (poiDataOverlay != null && overlayItem != null) {
						overlappedShower.showOverlappedItems(overlappedTracker.getItems(), poiDataOverlay, overlayItem);
					}
				}
			}, 0);

			return true;
		}

		return false;
	}

	public int sizeofOverlays() {
		return this.overlays.size();
	}

	/**
	 * 지도를 다시 그린다.
	 */
	public void populate() {
		mapView.invalidate();
	}

	/**
	 * MyPosition overlay를 삭제한다.
	 */
	public void removeMyLocationOverlay() {
		Iterator<NMapOverlay> iterator = mapView.getOverlays().iterator();
		while (iterator.hasNext()) {
			NMapOverlay overlay = iterator.next();
			// Only a persistent my-location overlay is removed, and only the first one found.
			if (overlay.isPersistent() && overlay instanceof NMapMyLocationOverlay) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * overlay의 dragging 상태 변화를 받아 callout을 제거하고 다시 만드는 리스너
	 */
	private final NMapPOIdataOverlay.OnDragItemChangeListener dragItemChangeListener = new NMapPOIdataOverlay.OnDragItemChangeListener() {
		@Override
		public void onDragEnded(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem overlayItem) {
			// drag 시작 시 제거된 callout overlay 를 다시 만든다.
			if (calloutOverlay != null || calloutView != null || overlayItem == null) {
				return;
			}

			Rect r = poiDataOverlay.getItemBounds(overlayItem);
			// title이 없으면 callout을 만들지 않는다.
			if (overlayItem.isTitleEmpty()) {
				return;
			}

			calloutView = createCalloutView(poiDataOverlay, overlayItem, r);

			if (calloutView == null) { // calloutView 생성 실패
				// callout overlay 생성
				calloutOverlay = createCalloutOverlay(poiDataOverlay, overlayItem, r);
			}

			mapView.postInvalidate();
		}

		@Override
		public void onDragStarted(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem overlayItem) {
			if (calloutOverlay != null) {
				if (removeOverlay(calloutOverlay)) {
					mapView.postInvalidate();
				}
				calloutOverlay = null;
			}

			removeCalloutView();
		}
	};
	
	private interface OverlappedItemsShower {
		public void showOverlappedItems(SpreadItemList overlappedItems, NMapPOIdataOverlay poiDataOverlay, NMapPOIitem selectedItem);
	}
}
