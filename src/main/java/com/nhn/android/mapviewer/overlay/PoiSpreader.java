package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.Rect;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;

import java.util.List;

public class PoiSpreader {

	private final SpreadItemList items;
	private final Rect targetRect;
	private final Rect neighborRect;
	private final Rect unionRect;

	private NMapPOIdataOverlay spreadOverlay;
	private NMapPOIitem spreadItem;

	public PoiSpreader() {
		items = new SpreadItemList();
		targetRect = new Rect();
		neighborRect = new Rect();
		unionRect = new Rect();
	}

	/**
	 * 스프레드 대상과 이웃 POIitem들의 콜리젼 체크(충돌 영역 체크)
	 * 
	 * @param item 스프레드 대상이 되는 POI 아이템
	 * @return 충돌 결과값
	 */
	private int collisionWith(NMapPOIitem item) {
		// An empty list returns -1, the same "no overlap" result as a miss.
		int cnt = items.size();
		if (cnt < 1) {
			return -1;
		}

		// 타겟 POI 아이템의 바운드에서 pickup 영역 계산
		targetRect.set(item.getBoundsInScreen());
		int targetHorizontalInset = (int) (targetRect.width() * 0.20f);
		int targetVerticalInset = (int) (targetRect.height() * 0.30f);
		targetRect.left = targetRect.left + targetHorizontalInset;
		// The top is inset by the horizontal amount, not the vertical one.
		targetRect.top = targetRect.top + targetHorizontalInset;
		targetRect.right = targetRect.right - targetHorizontalInset;
		// Items anchored at their vertical middle get the horizontal inset at the bottom, and all
		// other anchors get 30%. For example, a 40x60 box loses 8 px at each side and 18 px at the
		// bottom.
		targetRect.bottom = targetRect.bottom - ((item.getAnchorYRatio() != 0.5f) ? targetVerticalInset : targetHorizontalInset);

		float neighborAnchorYRatio = item.getAnchorYRatio();
		for (int i = 0; i < cnt; i++) {
			 // 확장해야할 POI 아이템들과 바운드에서 pickup 영역 계산
			 OverlayItemPair pair = items.get(i);
			 if (pair != null) {
				 NMapPOIitem neighbor = pair.getItem();
				 // 1 means the item is already in the list, 0 means it overlaps a listed item and
				 // -1 means it overlaps none.
				 if (item == neighbor) {
					 // 목록에 자기자신이 포함되어 있으면 즉시 콜리젼 처리 완료
					 return 1;
				 }
				 else if (neighbor != null) {
					 neighborRect.set(neighbor.getBoundsInScreen());
					 neighborAnchorYRatio = neighbor.getAnchorYRatio();
				 }
			 }

			 // For a null pair or a null item, the neighbor rect left over from the previous pass
			 // is inset again.
			 int horizontalInset = (int) (neighborRect.width() * 0.20f);
			 int verticalInset = (int) (neighborRect.height() * 0.30f);
			 neighborRect.left = neighborRect.left + horizontalInset;
			 neighborRect.top = neighborRect.top + horizontalInset;
			 neighborRect.right = neighborRect.right - horizontalInset;
			 neighborRect.bottom = neighborRect.bottom - ((neighborAnchorYRatio != 0.5f) ? verticalInset : horizontalInset);

			 if (targetRect.intersects(neighborRect.left, neighborRect.top, neighborRect.right, neighborRect.bottom)) {
				 // 오버랩. 더이상 루프를 돌지 않고 즉시 결과값 반환
				 return 0;
			 }
		}

		// 타겟 POI 아이템과 겹치는 POI 아이템이 없음. 확장가능한 POI 아이템 목록에 담아야함
		return -1;
	}

	/**
	 * 단일 패스로 POI아이템 스프레드 대상 찾음
	 * 
	 * @return 단일 패스(spread once)에서 얻어진 스프레드 결과 카운트 값
	 */
	private int spreadOnce(List<NMapOverlay> overlays) {
		// Overlays are walked from last to first, the same order spread uses.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = overlays.get(i);
			if (overlay instanceof NMapPOIdataOverlay) {
				NMapPOIdataOverlay spreadableOverlay = (NMapPOIdataOverlay) overlay;
				NMapPOIdata poiData = spreadableOverlay.getPOIdata();
				int cnt = poiData.count();
				for (int j = 0; j < cnt; j++) {
					NMapPOIitem item = poiData.getPOIitem(j);
					if (item != null && item.isSpreadable() && item.getVisibility() == NMapOverlayItem.VISIBLE) {
						Rect rect = item.getBoundsInScreen();
						if (unionRect.intersects(rect.left, rect.top, rect.right, rect.bottom)
								&& items.indexOf(spreadableOverlay, item) < 0 && collisionWith(item) == 0) {

							insertSorted(spreadableOverlay, item);
							unionRect.union(item.getBoundsInScreen());
							// Stops after one insertion so the caller rescans with the enlarged
							// union rect.
							return 1;
						}
					}
				}
			}
		}

		return 0;
	}

	/**
	 * POI 아이템을 같은 오버레이 안의 orderId 순서에 맞춰 삽입
	 * 
	 * @param poiDataOverlay POI데이터 오버레이
	 * @param poiItem POI 아이템
	 */
	private void insertSorted(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem poiItem) {
		int index = 0;
		int cnt = items.size();
		for (; index < cnt; index++) {
			OverlayItemPair pair = items.get(index);
			if (pair != null) {
				if (pair.getOverlay() == poiDataOverlay) {
					NMapPOIitem another = pair.getItem();
					// Stops before the first pair of the same overlay that has a larger orderId.
					// Pairs from other overlays never stop the scan, so with no stop the item goes
					// at the end.
					if (poiItem.getOrderId() < another.getOrderId()) {
						break;
					}
				}
			}
		}

		items.insert(poiDataOverlay, poiItem, index);
	}

	/**
	 * 자체 앱인지 여부 반환
	 * 
	 * @param context 안드로이드 Context
	 * @return 자체 앱인지 여부 반환(true인 경우 자체 앱)
	 */
	/**
	 * The overlapped list needs the map app's own layouts, so only that app shows it.
	 */
	public static boolean isOverlappedViewSupported(Context context) {
		return isOwnMapApp(context);
	}

	public static boolean isOwnMapApp(Context context) {
		return context.getPackageName().equals("com.nhn.android.nmap");
	}

	/**
	 * 스프레드할 대상이 되는 POIItem들을 계산한다.
	 * 
	 * @return 스프레드 대상 POIItem 개수(대상이 없으면 0)
	 */
	public int spread(List<NMapOverlay> overlays, NMapPOIdataOverlay spreadOverlay, NMapPOIitem spreadItem) {

		int cnt;

		items.clear();
		// The list is cleared before this check, so a refused spread also leaves no stale items.
		if (spreadItem.isSpreadable() == false) {
			return 0;
		}

		this.spreadOverlay = spreadOverlay;
		this.spreadItem = spreadItem;

		items.add(spreadOverlay, spreadItem);
		unionRect.set(spreadItem.getBoundsInScreen());

		for (int i = overlays.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = overlays.get(i);
			if (overlay instanceof NMapPOIdataOverlay) {
				NMapPOIdataOverlay spreadableOverlay = (NMapPOIdataOverlay) overlay;
				NMapPOIdata poiData = spreadableOverlay.getPOIdata();
				cnt = poiData.count();
				for (int j = 0; j < cnt; j++) {
					NMapPOIitem item = poiData.getPOIitem(j);
					if (item != null && item.isSpreadable() 
							&& item.getVisibility() == NMapOverlayItem.VISIBLE) {
						int collision = collisionWith(item);

						if (collision > 0) {
							// An item that is already listed is removed and then added again at
							// the end.
							items.remove(spreadableOverlay, item);
						}

						if (collision >= 0) {
							items.add(spreadableOverlay, item);
							unionRect.union(item.getBoundsInScreen());
						}
					}
				}
			}   
		}

		// Each pass adds at most one item, so the loop ends when a full scan finds nothing new.
		while (spreadOnce(overlays) > 0) {
		}

		// Only the tapped item alone is not a spread, so a single entry is cleared and 0 is
		// returned.
		if (items.size() > 1) {
			return items.size();
		}

		items.clear();
		return 0;
	}

	public SpreadItemList getItems() {
		return items;
	}

	public NMapPOIdataOverlay getSpreadOverlay() {
		return spreadOverlay;
	}
	public NMapPOIitem getSpreadItem() {
		return spreadItem;
	}

}
