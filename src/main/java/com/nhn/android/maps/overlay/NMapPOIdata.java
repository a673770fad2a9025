package com.nhn.android.maps.overlay;

import android.graphics.drawable.Drawable;

import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * NMapPOIitem 객체들의 정보를 저장하는 클래스로 {@link NMapPOIitem} 객체들의 설정에 필요한 각종 정보를 수집하거나 설정한다.
 * <p>{@code <NMapPOIdata> data = new <NMapPOIdata>(n);}</p>
 * <p>{@code data.beginPOIdata(n);}</p>
 * <p>{@code      <NMapPOIitem> item1 = data.addPOIitem(...);}</p>
 * <p>{@code      <NMapPOIitem> item2 = data.addPOIitem(...);}</p>
 * <p>{@code      <NMapPOIitem> item3 = data.addPOIitem(...);}</p>
 * <p>{@code      ...}</p>
 * <p>{@code data.endPOIdata();}</p>
 */
public class NMapPOIdata {
	private final NMapPOIitem.ResourceProvider provider;
    /**
     * When true, every added item is marked non-spreadable.
     */
    private final boolean spreadDisabled;

	private final List<NMapPOIitem> items;

	/**
	 * 생성자
	 * 
	 * @param itemCount 목록의 초기 용량
	 * @param provider 마커 리소스 제공자
	 */
	public NMapPOIdata(int itemCount, NMapPOIitem.ResourceProvider provider) {
		this(itemCount, provider, false);
	}

	/**
	 * 생성자
	 * 
	 * @param itemCount 목록의 초기 용량
	 * @param provider 마커 리소스 제공자
	 * @param spreadDisabled POI 아이템들이 오버랩 되었을 때 분산 처리 여부, TRUE를 설정하면 분산을 하지 않는다.
	 */
    public NMapPOIdata(int itemCount, NMapPOIitem.ResourceProvider provider, boolean spreadDisabled) {
		items = new ArrayList<NMapPOIitem>(itemCount);

		this.provider = provider;
        this.spreadDisabled = spreadDisabled;
	}

	/**
	 * Null items are passed through unchanged and not stored.
	 */
	private NMapPOIitem addItem(NMapPOIitem overlayItem, Drawable defaultMarker) {
		if (overlayItem != null) {
			if (defaultMarker != null) {
				overlayItem.setMarker(defaultMarker);

				// 마커에 영역이 없으면 중앙 하단 기준으로 설정한다.
				if (defaultMarker.getBounds().isEmpty()) {
					NMapOverlayItem.boundCenterBottom(defaultMarker);
				}
			}

            // 마커 ID가 있으면 리소스 제공자를 연결한다.
            if (overlayItem.getMarkerId() > 0) {
                // Only items with a positive marker ID receive the resource provider.
                overlayItem.setResourceProvider(provider);
            }

			items.add(overlayItem);
			// Order IDs are 1-based, taken from the list size at insertion; later removals do not
			// renumber them, so IDs can repeat after removals.
			overlayItem.setOrderId(items.size()); // start from 1
            if (spreadDisabled) {
                overlayItem.setSpreadable(false);
            }
		}
		return overlayItem;
	}

    private boolean removeItem(NMapPOIitem item) {
        return items.remove(item);
    }

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitude POI 항목의 경도
	 * @param geo_latitude POI 항목의 위도
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitem(double geo_longtitude, double geo_latitude, String label, int markerId, int markerDataIndex) {
		return addPOIitem(new NGeoPoint(geo_longtitude, geo_latitude), label, markerId, markerDataIndex);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitude POI 항목의 경도
	 * @param geo_latitude POI 항목의 위도
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitem(double geo_longtitude, double geo_latitude, String label, int markerId, Object extra) {
		return addPOIitem(new NGeoPoint(geo_longtitude, geo_latitude), label, markerId, extra);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitude POI 항목의 경도
	 * @param geo_latitude POI 항목의 위도
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitem(double geo_longtitude, double geo_latitude, String label, int markerId, Object extra, int markerDataIndex) {
		return addPOIitem(new NGeoPoint(geo_longtitude, geo_latitude), label, markerId, extra, markerDataIndex);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitude POI 항목의 경도
	 * @param geo_latitude POI 항목의 위도
	 * @param label POI 항목명
	 * @param markerImage 이미지
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitem(double geo_longtitude, double geo_latitude, String label, Drawable markerImage, int markerDataIndex) {
		return addPOIitem(new NGeoPoint(geo_longtitude, geo_latitude), label, markerImage, markerDataIndex);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitude POI 항목의 경도
	 * @param geo_latitude POI 항목의 위도
	 * @param label POI 항목명
	 * @param markerImage 이미지
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitem(double geo_longtitude, double geo_latitude, String label, Drawable markerImage, Object extra) {
		return addPOIitem(new NGeoPoint(geo_longtitude, geo_latitude), label, markerImage, extra);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param mapPt_x POI 항목의 X지도좌표
	 * @param mapPt_y POI 항목의 Y지도좌표
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(int mapPt_x, int mapPt_y, String label, int markerId, int markerDataIndex) {

		NMapPOIitem poiItem = new NMapPOIitem(mapPt_x, mapPt_y, label, markerId, null, markerDataIndex);

		return addItem(poiItem, null);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param mapPt_x POI 항목의 X지도좌표
	 * @param mapPt_y POI 항목의 Y지도좌표
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(int mapPt_x, int mapPt_y, String label, int markerId, Object extra) {

		// Overloads without markerDataIndex pass 0.
		NMapPOIitem poiItem = new NMapPOIitem(mapPt_x, mapPt_y, label, markerId, extra, 0);

		return addItem(poiItem, null);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param mapPt_x POI 항목의 X지도좌표
	 * @param mapPt_y POI 항목의 Y지도좌표
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(int mapPt_x, int mapPt_y, String label, int markerId, Object extra, int markerDataIndex) {

		NMapPOIitem poiItem = new NMapPOIitem(mapPt_x, mapPt_y, label, markerId, extra, markerDataIndex);

		return addItem(poiItem, null);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param mapPt_x POI 항목의 X지도좌표
	 * @param mapPt_y POI 항목의 Y지도좌표
	 * @param label POI 항목명
	 * @param markerImage 이미지
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(int mapPt_x, int mapPt_y, String label, Drawable markerImage, int markerDataIndex) {

		NMapPOIitem poiItem = new NMapPOIitem(mapPt_x, mapPt_y, label, markerImage, null, markerDataIndex);
		return addItem(poiItem, markerImage);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param mapPt_x POI 항목의 X지도좌표
	 * @param mapPt_y POI 항목의 Y지도좌표
	 * @param label POI 항목명
	 * @param markerImage 이미지
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(int mapPt_x, int mapPt_y, String label, Drawable markerImage, Object extra) {

		NMapPOIitem poiItem = new NMapPOIitem(mapPt_x, mapPt_y, label, markerImage, extra, 0);

		return addItem(poiItem, markerImage);
	}

	/**
     * 새로운 POI 항목을 생성한다.
     *
     * @param point POI좌표
     * @param label POI 항목명
     * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
     * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
     * @return 생성된 POI 항목(NMapPOIitem 객체)
     */
	public NMapPOIitem addPOIitem(NGeoPoint point, String label, int markerId, int markerDataIndex) {

		NMapPOIitem poiItem = new NMapPOIitem(point, label, markerId, null, markerDataIndex);

		return addItem(poiItem, null);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param point POI좌표
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(NGeoPoint point, String label, int markerId, Object extra) {

		NMapPOIitem poiItem = new NMapPOIitem(point, label, markerId, extra, 0);

		return addItem(poiItem, null);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param point POI좌표
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(NGeoPoint point, String label, int markerId, Object extra, int markerDataIndex) {

		NMapPOIitem poiItem = new NMapPOIitem(point, label, markerId, extra, markerDataIndex);

		return addItem(poiItem, null);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param point POI좌표
	 * @param label POI 항목명
	 * @param markerImage 이미지
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(NGeoPoint point, String label, Drawable markerImage, int markerDataIndex) {

		NMapPOIitem poiItem = new NMapPOIitem(point, label, markerImage, null, markerDataIndex);

		return addItem(poiItem, markerImage);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param point POI좌표
	 * @param label POI 항목명
	 * @param markerImage 이미지
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @return 생성된 POI 항목(NMapPOIitem 객체)
	 */
	public NMapPOIitem addPOIitem(NGeoPoint point, String label, Drawable markerImage, Object extra) {

		NMapPOIitem poiItem = new NMapPOIitem(point, label, markerImage, extra, 0);

		return addItem(poiItem, markerImage);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitudeE6 POI 항목의 경도, 1E-6 단위로 설정된 값
	 * @param geo_latitudeE6 POI 항목의 위도, 1E-6 단위로 설정된 값
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitemE6(int geo_longtitudeE6, int geo_latitudeE6, String label, int markerId, int markerDataIndex) {
		return addPOIitem(new NGeoPoint(geo_longtitudeE6, geo_latitudeE6), label, markerId, markerDataIndex);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitudeE6 POI 항목의 경도, 1E-6 단위로 설정된 값
	 * @param geo_latitudeE6 POI 항목의 위도, 1E-6 단위로 설정된 값
	 * @param label POI 항목명
	 * @param markerId POI 항목을 표시할 아이콘의 리소스 ID
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitemE6(int geo_longtitudeE6, int geo_latitudeE6, String label, int markerId, Object extra) {
		return addPOIitem(new NGeoPoint(geo_longtitudeE6, geo_latitudeE6), label, markerId, extra);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitudeE6 POI 항목의 경도, 1E-6 단위로 설정된 값
	 * @param geo_latitudeE6 POI 항목의 위도, 1E-6 단위로 설정된 값
	 * @param label POI 항목명
	 * @param markerImage 이미지
	 * @param markerDataIndex 다수의 POI Marker Bitmap이 포함된 이미지에서 지정되는 POI Marker Bitmap의 인덱스 값
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitemE6(int geo_longtitudeE6, int geo_latitudeE6, String label, Drawable markerImage, int markerDataIndex) {
		return addPOIitem(new NGeoPoint(geo_longtitudeE6, geo_latitudeE6), label, markerImage, markerDataIndex);
	}

	/**
	 * 새로운 POI 항목을 생성한다.
	 * 
	 * @param geo_longtitudeE6 POI 항목의 경도, 1E-6 단위로 설정된 값
	 * @param geo_latitudeE6 POI 항목의 위도, 1E-6 단위로 설정된 값
	 * @param label POI 항목명
	 * @param markerImage 이미지
	 * @param extra POI 항목과 연결할 데이터 객체
	 * @return 생성된 {@link NMapPOIitem} 객체
	 */
	public NMapPOIitem addPOIitemE6(int geo_longtitudeE6, int geo_latitudeE6, String label, Drawable markerImage, Object extra) {
		return addPOIitem(new NGeoPoint(geo_longtitudeE6, geo_latitudeE6), label, markerImage, extra);
	}

    /**
     * POI 항목 추가에 앞서 호출된다.
     * 
     * @param nCountOfPOI 추가되는 POI 항목의 총 집합 개수
     */
    public void beginPOIdata(int nCountOfPOI) {
    }

	/**
	 * 새로 추가된 POI 항목의 총 집합 개수를 반환한다.
	 * 
	 * @return POI 항목의 총 개수
	 */
	public int count() {
		return items.size();
	}

    /**
     * POI 항목 추가 이후에 호출된다.
     */
    public void endPOIdata() {
    }

	/**
	 * ID를 기준으로 POI 항목을 찾는다.
	 * 
	 * @param id 검색에 필요한 ID
	 * @return 검색결과인 POI 항목이 반환된다.
	 */
	public NMapPOIitem findItemWith(int id) {

		// This is a linear scan that returns the first match, so duplicate IDs resolve to the
		// earliest item.
		for (int i = 0, loops = items.size(); i < loops; i++) {
			NMapPOIitem item = items.get(i);

			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 연결된 데이터 객체를 기준으로 POI 항목을 찾는다.
	 * 
	 * @param extra POI 항목과 연결된 데이터 객체
	 * @return 검색결과인 POI 항목이 반환된다.
	 */
	public NMapPOIitem findItemWith(Object extra) {

		for (int i = 0, loops = items.size(); i < loops; i++) {
			NMapPOIitem item = items.get(i);

			// Matches by reference identity, not equals(); a null extra matches the first item
			// that has a null tag.
			if (item.getTag() == extra) {
				return item;
			}
		}
		return null;
	}

    /**
     * POI 항목들을 저장한 데이터로 접근한다.
     * 
     * @param index 대상 POI 항목의 색인 정보
     * @return 색인 정보에 해당하는 POI 항목(NMapPOIitem 객체)
     */
    public NMapPOIitem getPOIitem(int index) {
        // Out-of-range indices yield null instead of throwing.
        return index < 0 || index >= items.size() ? null : items.get(index);
    }

    /**
     * 지정한 POI가 첨가된 색인 값을 산출한다.
     * 
     * @param item POI 항목
     * @return POI 항목의 색인값
     */
    public int indexOf(NMapPOIitem item) {
        return items.indexOf(item);
    }

    /**
     * ID를 기준으로 색인 값을 산출한다.
     * 
     * @param id 대상 ID
     * @return 해당 ID를 가진 POI 항목의 색인값 (못찾으면 -1 반환)
     */
    public int indexOfItemWith(int id) {
        NMapPOIitem item = findItemWith(id);
        if (item != null) {
            return indexOf(item);
        }
        else {
            return -1;
        }
    }

    /**
     * 연결된 데이터 객체를 기준으로 색인 값을 산출한다.
     * 
     * @param extra POI 항목과 연결된 데이터 객체
     * @return 데이터 객체를 가진 POI 항목의 색인값 (못찾으면 -1 반환)
     */
    public int indexOfItemWith(Object extra) {
		NMapPOIitem item = findItemWith(extra);
        if (item != null) {
            return indexOf(item);
        }
        else {
            return -1;
        }
    }

	/**
	 * 2개의 좌표 사이의 거리가 입력한 거리와 같거나 작은지 확인한다. (입력 좌표 - POI 항목으로 계산한다.)
	 * 
	 * @param geo_longtitude 비교할 위치의 경도
	 * @param geo_latitude 비교할 위치의 위도
	 * @param poiIndex POI 항목의 색인값
	 * @param distance 판정 거리
	 * @return 사용자가 지정한 거리와 같거나 작으면 TRUE로 반환한다. (범위 내이면 TRUE)
	 */
	public boolean isAdjacentLocation(double geo_longtitude, double geo_latitude, int poiIndex, float distance) {
		NMapPOIitem item = getPOIitem(poiIndex);
		if (item != null) {
			NGeoPoint pt = item.getPoint();

			// The distance is narrowed to float before comparing, and the comparison is inclusive.
			if ((float) NMapConverter.distLoLa(pt.longitude, pt.latitude, geo_longtitude, geo_latitude) <= distance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 기존에 저장된 POI 데이터를 모두 삭제한다.
	 */
	public void removeAllPOIdata() {
		items.clear();
	}

	/**
	 * 지정된 POI 데이터 집합을 삭제한다.
	 * 
	 * @param fromIndex 삭제할 POI 항목들의 시작 색인값
	 * @param toIndex 삭제 범위의 끝 색인값 (포함하지 않음)
	 * @return 해당 POI 항목들이 성공적으로 삭제되었으면 TRUE로 반환된다.
	 */
	public boolean removePOIdata(int fromIndex, int toIndex) {
		// Removes repeatedly at fromIndex because each removal shifts later items left; for
		// example, range 2 to 5 removes index 2 three times. An invalid range throws
		// IndexOutOfBoundsException from the list rather than returning false.
		for (int i = fromIndex; i < toIndex; i++) {
			if (items.remove(fromIndex) == null) {
				return false;
			}
		}
		return true;
	}

    /**
     * 지정한 색인값에 해당하는 POI 항목을 삭제한다.
     * 
     * @param poiIndex 삭제할 POI 항목의 색인값
     * @return POI 항목이 성공적으로 삭제되었으면 TRUE로 반환된다.
     */
    public boolean removePOIitem(int poiIndex) {
        // Unlike getPOIitem, a bad index here throws instead of returning false.
        return items.remove(poiIndex) != null;
    }

    /**
     * 연결된 데이터 객체와 대응되는 POI 항목 하나를 삭제한다.
     * 
     * @param extra POI 항목과 연결된 데이터 객체
     * @return POI 항목이 성공적으로 삭제되었으면 TRUE를 반환한다.
     */
    public boolean removePOIitem(Object extra) {
		NMapPOIitem item = findItemWith(extra);
        if (item != null) {
            return removeItem(item);
        }
        else {
            return false;
        }
    }
}
