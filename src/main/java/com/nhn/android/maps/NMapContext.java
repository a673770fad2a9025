/*
 * Connects an activity's lifecycle to the shared MapTileController, the NMapDataProvider singleton
 * and one NMapView. onCreate takes the controller, and setupMapView binds the view and, unless a
 * custom tile provider was set, starts the default provider. onStart and onStop register and
 * unregister the view's renderer, while onResume and onPause resume the view and manage a
 * connectivity receiver that reloads the map when a network connects. Provider replies come back
 * as messages on handler, which passes them to NMapDataProvider together with the current view and
 * listener.
 */
package com.nhn.android.maps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.nhn.android.maps.mapcore.MapTile;
import com.nhn.android.maps.mapcore.MapTileController;
import com.nhn.android.maps.mapcore.NMapDataProvider;
import com.nhn.android.maps.mapcore.NMapTileData;

/**
 * NMapViewContext
 * 
 * <ul>
 * <li>MapView 를 사용하기 위한 설정을 수행한다.</li>
 * <li>MapCore 관리, 데이터 프로바이더 관리 등.</li>
 * </ul>
 */
public class NMapContext {
	private final Context context;
	private NMapTileData.Provider tileDataProvider;

	private MapTileController mapCore;

	private boolean mapViewSetUp = false;
	private boolean appInfoRequested = false;
	private int networkType;

	private NMapView mapView;

	private NMapActivity.OnDataProviderListener dataProviderListener;

	/**
	 * Messages are handled with whatever mapView and dataProviderListener hold when they arrive,
	 * not when the request was made.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			return NMapDataProvider.getInstance().handleMessage(msg, handler, mapView, dataProviderListener);
		}
	});

	public NMapContext(Context context) {
		this.context = context;
		if (context == null) {
			throw new IllegalArgumentException("NMapViewContext can only be created with an instances of Context.");
		}
	}

	/**
	 * Throws until a listener is set; the reply is delivered later through handler to that
	 * listener.
	 */
	public void findPlacemarkAtLocation(double longitude, double latitude) {
		if (dataProviderListener == null) {
			throw new IllegalStateException("findPlacemarkAtLocation() could not be invoked prior to setMapDataProviderListener().");
		}
		NMapDataProvider.getInstance().findPlacemarkAtLocation(longitude, latitude, handler);
	}

	/**
	 * Map 에서 사용할 줌레벨, 범위를 새로 초기화한다.
	 */
	public void initMapLevelAndBounds() {
		if (mapCore != null) {
			mapCore.initZoomLevels();
			mapCore.setBounds(null,null, 0);
		}
	}

	public void onCreate() {
		// With 32-bit tiles, the activity window is switched to a matching 32-bit pixel format.
		if (MapTile.defaultConfig == Bitmap.Config.ARGB_8888) {
			if (context instanceof Activity) {
				((Activity) context).getWindow().setFormat(
						PixelFormat.RGBA_8888);
			}
		}

		ensureMapCore();
	}

	public void onDestroy() {
		releaseMapCore();
	}

	public void onPause() {
		if (mapView != null) {
			mapView.onPauseMap();
		}

		// 연결 상태 변화 수신기 종료. onResume registers it only with a map view.
		if (mapView != null) {
			context.unregisterReceiver(connectivityReceiver);
		}
		// Resetting to -1 makes the first connected broadcast after resume differ from any network
		// type and trigger a reload.
		networkType = -1;
	}

	public void onResume() {
		if (mapView == null) {
			return;
		}

		mapView.onResumeMap();

		mapView.getMapController().reload();
		
		// 상태 변화 수신기 등록. 
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver, filter);
	}

	public void onStart() {
		if (mapView == null) {
			return;
		}

		// This needs mapCore from onCreate or setMapTileDataProvider; the renderer stays
		// registered until onStop.
		mapCore.registerRenderer(mapView.getMapTileRenderer());

		if (mapView.getMapProjection().needsRefresh()) {
			mapView.getMapTileRenderer().refresh(true);
		}

		if (mapViewSetUp) {
			mapView.addBuiltInAppControl();

			if (mapView.getApiKey() != null) {
				// appInfoRequested is false on the first start after setupMapView and true on
				// every later start; the API key wins over the app name when both are set.
				NMapDataProvider.getInstance().requestMapAppInfoWithApiKey(mapView.getApiKey(), handler, mapView, appInfoRequested);
			} else if (mapView.getAppName() != null) {
				NMapDataProvider.getInstance().requestMapAppInfoWithAppName(mapView.getAppName(), handler, mapView, appInfoRequested);
			}

			appInfoRequested = true;
		}
	}

	/**
	 * 단말 연결 상태 수신기.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return;
			}

			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			int type = info.getType();

			// For example, a connected broadcast of type A sets networkType to A and reloads, and
			// a repeat of A is skipped. Losing A resets it to -1, so A coming back reloads again,
			// while losing a different type leaves it alone.
			if (info.isConnected()) {
				// 기존과 동일한 타입의 네트워크면 스킵.
				if (networkType == type) {
					return;
				}
				networkType = type;

				// 복귀.
				mapView.getMapController().reload();
			} else {
				if (networkType == type) {
					networkType = -1;
				}
			}
		}
	};

	public void onStop() {
		if (mapCore != null && mapView != null) {
			mapCore.unregisterRenderer(mapView.getMapTileRenderer());
		}
	}

	public void setMapDataProviderListener(NMapActivity.OnDataProviderListener onDataProviderListener) {
		this.dataProviderListener = onDataProviderListener;
	}

	public void setMapTileDataProvider(NMapTileData.Provider tileDataProvider) {
		// 기존 프로바이더가 NMapDataProvider 의 경우 정리한다.
		if (this.tileDataProvider != null && this.tileDataProvider instanceof NMapDataProvider) {
			NMapDataProvider.getInstance().quit(null);
			this.tileDataProvider = null;
		}

		this.tileDataProvider = tileDataProvider;

		// The controller is fetched here too, so this setter works before onCreate.
		if (mapCore == null) {
			mapCore = MapTileController.getInstance();
		}

		mapCore.setTileProvider(tileDataProvider);
	}

	public void setupMapView(NMapView mapView) {
		this.mapView = mapView;

		// 엔다 타일데이터 프로바이더가 설정되지 않은 경우 기본 NMapDataProvider 를 이용.
		if (tileDataProvider == null || tileDataProvider instanceof NMapDataProvider) {
			NMapDataProvider.getInstance().start(context.getApplicationContext(), this.mapView);

			this.tileDataProvider = NMapDataProvider.getInstance().getTileDataProvider();
			mapCore.setTileProvider(this.tileDataProvider);

			mapViewSetUp = true;
			appInfoRequested = false;
		}

		// setup uses mapCore, which must already have been obtained by onCreate or
		// setMapTileDataProvider.
		this.mapView.setup(mapCore);

		if (mapViewSetUp) {
			this.mapView.applyBlankTile();

			// Without the attach manager, stop the library.
			if (!hasAttachManager()) {
				this.mapView.stopLibrary();
			}
		}
	}

	private boolean hasAttachManager() {
		try {
			// Presence is tested by loading the class by name; a ClassNotFoundException means it
			// is absent.
			Class.forName("com.nhn.android.nmapattach.main.NMapAttachManager");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private void ensureMapCore() {
		if (mapCore == null) {
			// take reference of MapTileController 
			mapCore = MapTileController.getInstance();
		}
		initMapLevelAndBounds();
	}

	private void releaseMapCore() {
		if (mapCore == null) {
			return;
		}

		// release ref of MapTileController
		mapCore.releaseRef();

		// The listener is dropped before the provider quits, so handler passes null for any later
		// reply.
		if (tileDataProvider != null) {
			dataProviderListener = null;

			NMapDataProvider.getInstance().quit(mapView);

			tileDataProvider = null;
		}
	}

}
