package com.nhn.android.maps.mapcore;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nhn.android.data.AMSHttpHeaders;
import com.nhn.android.data.DataManager;
import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NMapTileType;
import com.nhn.android.maps.nmapdata.AddressData;
import com.nhn.android.maps.nmapdata.DBAdapterFactory;
import com.nhn.android.maps.nmapdata.DataError;
import com.nhn.android.maps.nmapdata.DataRequestFactory;
import com.nhn.android.maps.nmapdata.MapDataRequester;
import com.nhn.android.maps.nmapmodel.AddressModel;
import com.nhn.android.maps.nmapmodel.MapAppInfo;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.nhn.android.util.Assertion;

import java.net.URLEncoder;
import java.util.Calendar;

public class NMapDataProvider
{
	// DataManager 사용 on/off (하위호환 지원을 위함)
	private static boolean useDataManager = true;
	// Tile Cache 의 SDCard 사용 여부
	private static boolean tileCachesInStorage = false;
	
	// DataProvider 는 Singleton 이다
	private static NMapDataProvider instance = null;
	// 이전에 Request 해 놓은 맵 정보, Map 을 새로 시작할 때 재사용
	private static MapAppInfo cachedMapInfo = null;
	// 이전에 생성한 App Info, NMapView 를 새로 생성할 때 새로 생성하는 것보다 재사용하는 걸 추천
	private static String cachedAppInfo = null;
	// 현재 맵도 버전이 언제 요청된 것인지 확인. 12시간 간격으로 폐용
	private static long lastRequestTime = 0;
	
	// 맵 버전을 받아 오기 위해 사용하는 api key
	private String apiKey = null;
	
	// 몇 개의 NMapView 가 사용 중인지 Count
	private int refCount = 0;
	// DataManager 사용시 initialize 에 실패하면 이후 사용하지 않도록 함
	private boolean dataManagerUnavailable = false;
	// Map을 사용한 Application 의 Context
	private Context context = null;

	private NMapDataProvider() {
	}

	/**
	 * Fills in a generic message only for codes 1024 to 1038 that have no message yet; an existing
	 * message is never replaced.
	 */
	private DataError fillNetworkErrorMessage(DataError dataError) {
		if (dataError.mErrMsg != null) {
			return dataError;
		}
		
		int errCode = dataError.mErrCode;
		if (errCode >= 1024
	    		&& errCode <= 1038) {
            dataError.mErrMsg = "Network error";
		}
        
		return dataError;
	}
	
	private MapAppInfo convertMapInfo(AddressModel addressModel) {
		// AddressModel이 mapAppInfo를 포함하고 있지 않으면 default mapAppInfo가 반환된다
		MapAppInfo mapAppInfo = new MapAppInfo();
		
		AddressData addressData = addressModel.addressData;
		if (!addressData.hasMapAppInfo()) {
			return mapAppInfo;
		}
		
		mapAppInfo.versionUrls.baseMapUrl = MapAppInfo.toVersionUrl(addressData.baseMapUrl);
		mapAppInfo.versionUrls.hybridMapUrl = MapAppInfo.toVersionUrl(addressData.hybridMapUrl);
		mapAppInfo.versionUrls.satelliteMapUrl = MapAppInfo.toVersionUrl(addressData.satelliteMapUrl);
		mapAppInfo.versionUrls.trafficMapUrl = MapAppInfo.toVersionUrl(addressData.trafficMapUrl);
		mapAppInfo.versionUrls.overlayMapUrl = MapAppInfo.toVersionUrl(addressData.overlayMapUrl);
		mapAppInfo.versionUrls.bicycleMapUrl = MapAppInfo.toVersionUrl(addressData.bicycleMapUrl);
		mapAppInfo.versionUrls.mergedVersion = MapAppInfo.toVersionUrl(addressData.mergedVersion);
		mapAppInfo.versionUrls.mergedHDVersion = MapAppInfo.toVersionUrl(addressData.mergedHDVersion);
		
		return mapAppInfo;
	}
	
	/**
	 * The result is built once and kept in a static field, so later calls ignore appName. If
	 * encoding fails, the raw name is used; if the version lookup fails, "0.0.0" is used.
	 */
	private final String buildAppInfo(final Context context, String appName) {
		if (!Assertion.checkNotNull(context)) {
			return cachedAppInfo;
		}
		
		// 에러 발생시에도 어쩔 수 없음
		if (cachedAppInfo == null) {
			try {
				appName = URLEncoder.encode(appName, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String version = "0.0.0";
			try {
				version = URLEncoder.encode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			cachedAppInfo = "android_" + appName + "_" + version;	
		}
		
		return cachedAppInfo;
	}
	
	private void initDataManager()
	{
		if (useDataManager) {
			DataManager.getInstance().prepare(2);
		}
	}
	
	private void notifyReverseGeocoder(NMapPlacemark reverseGeocodeInfo, NMapError mapError, NMapActivity.OnDataProviderListener onDataProviderListener) {
		if (onDataProviderListener != null) {
			onDataProviderListener.onReverseGeocoderResponse(reverseGeocodeInfo, mapError);
		}
	}
	
	/**
	 * Only the first map info received counts as initialisation; later updates refresh versions
	 * without calling handleMapInitialized again.
	 */
	private void applyMapInfo(MapAppInfo mapAppInfo, Handler mainHandler, NMapView mapView) {
		boolean mapInitd = false;
		if (NMapDataProvider.cachedMapInfo != null) {
			mapInitd = true;
		}
		NMapDataProvider.cachedMapInfo = mapAppInfo;
		NMapDataProvider.lastRequestTime = Calendar.getInstance().getTime().getTime();
		
		applyMapVersions(mapAppInfo, mainHandler, mapView, mapInitd);
	}
	
	private void applyMapVersions(MapAppInfo mapAppInfo, Handler mainHandler, NMapView mapView, boolean mapInitd) {
		if (mapView != null) {
			MapAppInfo.MapVersionUrls mapUrls = mapAppInfo.versionUrls;
			
			if (NMapTileType.useNewTileUrl) {
				mapView.getMapController().setMapVersionMerged(mapUrls.mergedVersion);
				mapView.getMapController().setMapVersionMergedHD(mapUrls.mergedHDVersion);
			}
			
			boolean needClearTile = mapView.getMapController().setMapVersionUrl(
					mapUrls.baseMapUrl,
					mapUrls.satelliteMapUrl,
					mapUrls.hybridMapUrl,
					mapUrls.trafficMapUrl,
					mapUrls.bicycleMapUrl,
					mapUrls.overlayMapUrl );
			
			// The tile cache is cleared only in storage mode. The map always reloads when the
			// versions change.
			if (needClearTile) {
				// 새로운 지도 버전으로 시작하니까 cache 된 tile 을 날려 버린다
				if (tileCachesInStorage) {
					MapDataRequester.clearTileCache(mainHandler, 0, 0);
					MapDataRequester.clearTileCache(mainHandler, 0, 1);
					MapDataRequester.clearTileCache(mainHandler, 0, 2);
				}
				mapView.getMapController().reload();
			}
			
			if (!mapInitd) {
				// engine 이 맵 버전을 성공적으로 세팅 받았다면 맵을 초기화 시킨다
				mapView.handleMapInitialized(null);
			}
		}
	}
	
	
	public static NMapDataProvider getInstance() 
	{
		if (instance != null) 
		{
			return instance;
		}
		
		instance = new NMapDataProvider();
		
		return instance;
	}
	
	
	/**
	 * 요청에 함께 전달하는 앱 정보와 api key 를 설정한다
	 */
	protected void setAppInfoRequest(int requestType, String headerValue)
	{
		if (useDataManager)
		{
			AMSHttpHeaders.setAppInfo(requestType, headerValue);
			AMSHttpHeaders.apiKey = this.apiKey;
		}
	}
	
	
	/**
	 * longitude, latitude 에 해당하는 주소 정보를 받아 오기위한 요청을 한다
	 */
	public void findPlacemarkAtLocation(double longitude, double latitude, Handler mHandler) {
		if (useDataManager) {
			if (this.cachedAppInfo != null) {
				this.initDataManager();
	    		MapDataRequester.requestPlacemark(mHandler, 2, longitude, latitude);
			} else {
				Log.e("NMapDataProvider", "findPlacemarkAtLocation: NMapView is not initialized yet.");
			}
		}
	}
	
	/**
	 * Tile Data 를 가져오기 위해 LegacyDataProvider/MapDataRequester 가 기본적으로 사용하는
	 * 	NMapTileData provider 를 받아 온다
	 */
	public NMapTileData.Provider getTileDataProvider()
	{
		if (useDataManager)
		{
			return MapDataRequester.getTileDataProvider();
		}
		else
		{
			return LegacyDataProvider.getInstance();
		}
	}
	
	/**
	 * Map 및 Reverse Geocode 와 관련된 이벤트를 처리하는 메서드
	 */
	public boolean handleMessage(Message msg, Handler mainHandler, NMapView mapView, NMapActivity.OnDataProviderListener onDataProviderListener)
	{
		switch (msg.what) {
			// configure NMapView
			case 0:
				return true;
			// update map mode information
			case 1: {
				MapAppInfo mapAppInfo = null;
				
				if (msg.obj instanceof MapAppInfo) {
					mapAppInfo = (MapAppInfo)msg.obj;
				} else if (msg.obj instanceof AddressModel) {
					mapAppInfo = this.convertMapInfo((AddressModel)msg.obj);
				} else if (msg.obj instanceof DataError) {
					DataError errorData = this.fillNetworkErrorMessage(((DataError)msg.obj));
						
					NMapError mapError = new NMapError(errorData.mErrCode, errorData.mErrMsg);
					// 맵 정보를 아직 받지 못한 초기화 과정의 오류만 전달한다.
					if (mapView != null && this.cachedMapInfo == null) {
						mapView.handleMapInitialized(mapError);
					}
				}
				
				if (mapAppInfo != null) {
					this.applyMapInfo(mapAppInfo, mainHandler, mapView);
				}
				
				return true;
			}
			
			// reverseGeocoder location information was updated
			case 2: {
				if (msg.obj instanceof NMapPlacemark) {
					this.notifyReverseGeocoder((NMapPlacemark)msg.obj, null, onDataProviderListener);
					return true;
				} else if (msg.obj instanceof DataError) {
					DataError errorData = this.fillNetworkErrorMessage(((DataError)msg.obj));					
					this.notifyReverseGeocoder(null, new NMapError(errorData.mErrCode, errorData.mErrMsg), onDataProviderListener);
					return true;
				}
				
				return true;
			}
		}
		
		return false;
	}

	
	
	/**
	 * NMapView destroy 시에 DataManager 에게 통지해서 refCount 가 0 일 때 다른 작업들을 정리한다
	 */
	public void quit(NMapView mapView)
	{
		// Extra calls beyond the number of starts are ignored, so refCount never goes below zero.
		// Resources are released only when the last view quits.
		if (this.refCount > 0)
		{
			this.refCount--;
			
			if (this.refCount == 0)
			{
				if (useDataManager)
				{
					if (!dataManagerUnavailable)
					{
						DataManager.getInstance().release();
					}
				}
				else
				{
					LegacyDataProvider.getInstance().stop();
				}
			}
		}
	}
	

	/**
	 * MapAppInfo 버전 정보를 요청하고, 
	 * 	결과를 handleMessage 로 돌려 받아 향후 사용한다
	 */
	public void requestMapAppInfoWithApiKey(String apiKey, Handler mainHandler, NMapView mapView, boolean mapInitd)
	{
		this.apiKey = apiKey;
		if (!Assertion.checkNotNull(this.context))
		{
			return;
		}
		AMSHttpHeaders.setPackageName(this.context.getPackageName());
		
		this.requestMapAppInfoWithAppName(this.context.getPackageName(), mainHandler, mapView, mapInitd);
	}
	
	/**
	 * MapAppInfo 버전 정보를 요청하고, 
	 * 	결과를 handleMessage 로 돌려 받아 향후 사용한다
	 */
	public void requestMapAppInfoWithAppName(String appName, Handler mainHandler, NMapView mapView, boolean mapInitd)
	{
		if (useDataManager)
		{
			// Cached info is applied at once. A background request is made again only when the
			// cache is more than 12 hours old (43200000 ms).
			if (cachedMapInfo == null) 
			{
				this.setAppInfoRequest(3, buildAppInfo(this.context, appName));
				MapDataRequester.requestMapAppInfo(mainHandler, 1, 0);
			} 
			else 
			{
				this.applyMapVersions(cachedMapInfo, mainHandler, mapView, mapInitd);
				if (this.lastRequestTime > 0)
				{
					if ((Calendar.getInstance().getTime().getTime() - this.lastRequestTime) > 43200000) // 24 * 60 * 60 * 1000 / 2
					{					
						MapDataRequester.requestMapAppInfo(mainHandler, 1, 0);
					}
				}
			}
		}
	}
	
	
	/**
	 * Tile Data 를 위한 cache 를 memory 가 아니라 storage 로 사용하기 위한 flag 설정
	 */
	public void setTileCachesInStorage(boolean tileCachesInStorage)
	{
		this.tileCachesInStorage = tileCachesInStorage;
	}
	
	
	/**
	 * NMapView 생성시에 호출됨
	 * refCount 가 0일 때만 DataManager 를 초기화하고, 
	 * 	이후 refCount 가 1만큼 증가한다
	 * 
	 * NMapDataProvider 생성시에 cachedMapInfo 가 존재하고 지난 request 후 12시간이 넘었으면
	 * 	cachedMapInfo 를 지우고 다시 받아오도록 처리된다
	 */
	public void start(Context context, NMapView mapView)
	{
		// Drops cached map info older than 12 hours, so the next request fetches the versions
		// again.
		if (this.lastRequestTime > 0)
		{
			if ((Calendar.getInstance().getTime().getTime() - this.lastRequestTime) > 43200000) // 24 * 60 * 60 * 1000 / 2
			{
				
				this.cachedMapInfo = null;
				this.lastRequestTime = 0;
			}
		}
		
		// Only the first view initialises the data layer and stores the context. If DataManager is
		// not ready, it is marked unavailable so quit never releases it.
		if (this.refCount == 0)
		{
			if (useDataManager)
			{
				AMSHttpHeaders.setUseStorageCache(tileCachesInStorage);
				
				DBAdapterFactory factory = null;
				if (tileCachesInStorage)
				{
					 factory = DBAdapterFactory.getInstance();
				}
				
				// initialize is called only when isReady is true; otherwise the flag below blocks
				// later use.
				if (DataManager.getInstance().isReady()) 
				{
					DataManager.getInstance().initialize(context, DataRequestFactory.getInstance(), factory, false);
					dataManagerUnavailable = false;
				} 
				else 
				{
					dataManagerUnavailable = true;
				}
			}
			else
			{
				LegacyDataProvider.getInstance().start();
			}
			
			this.context = context;
		}
		
		this.refCount++;
	}


	/**
	 * 하위 호환성을 위해 새 DataManager 사용 여부를 결정
	 * true일 때 DataManager 사용, false일 때 LegacyDataProvider 를 사용하도록 함
	 */
	public void useNMapDataprovider(boolean useDataManager)
	{
		NMapDataProvider.useDataManager = useDataManager;
	}
}
