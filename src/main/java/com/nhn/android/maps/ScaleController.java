/*
 * Turns pinch gestures, two-finger taps and zoom-button presses into map zoom changes. Touch
 * events go through onTouchEvent into the scale detector, whose ScaleListener multiplies a running
 * scale factor, clamps it to limits derived from the current zoom level and animates it through
 * the controller's ZoomAnimator. When the fingers lift, resetScaleState turns the final factor
 * into a whole zoom-level step of at most two. Button presses and programmatic step zooms go
 * through zoomByStep and zoomAt, which refresh the buttons' enabled state and restart their
 * auto-hide timer on the shared Handler.
 */
package com.nhn.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import com.nhn.android.maps.maplib.GeoMath;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.util.Assertion;

/**
 * 맵 뷰에 출력하는 모든 레이어의 지도 크기 변화 동작을 제어하는 컨트롤러이다.
 * 확대/축소 컨트롤의 전체 동작을 담당한다.
 */
final class ScaleController {
	/**
	 * Delay before the zoom buttons hide themselves, read once from the platform's
	 * ViewConfiguration.
	 */
	private static final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();

	private final NMapView mapView;
    private final NMapController mapController;
    private final Handler handler;
    private ZoomControls zoomControls;
    /**
     * Created together with zoomControls in getZoomControls, so it is non-null whenever
     * zoomControls is non-null, which is the only case in which showZoomControls posts it.
     */
    private Runnable hideRunnable;
    /**
     * The gesture checks compare the pointer count with tapCount - 1, so a two-finger tap needs
     * exactly 2 pointers down.
     */
    private final int tapCount = 3;

    /**
     * May stay null when LegacyDataProvider supplies no detector; onTouchEvent then returns false
     * at once and applyScaleToMap falls back to the visible centre.
     */
    private NMapScaleGestureDetector scaleDetector = null;

    /**
     * Running product of detector factors since the gesture began, where 1.0 means unchanged;
     * lastScale is the factor already shown by the animator and becomes the start of the next
     * animateScale step.
     */
    private float scale = 1.0f;
    private float lastScale = 1.0f;
    /**
     * Clamp range for scale, recomputed by updateScaleLimits when a pinch starts and in endScale.
     */
    private float minScale = 0.25f;
    private float maxScale = 4.0f;
    /**
     * scaling turns on once the pinch passes the start threshold; scaleChanged tells
     * resetScaleState to commit a zoom level; twoFingerTapPending marks a second finger that came
     * down without a pinch.
     */
    private boolean scaling = false;
    private boolean scaleChanged = false;
    private boolean zoomPending = false;
	private boolean twoFingerTapPending = false;

    private class ScaleListener implements NMapScaleGestureDetector.OnScaleGestureListener
    {
        @Override
        public boolean onScale(final float scaleFactor) {
            // Factors accumulate even before scaling starts, so small steps add up: 1.02 alone
            // gives a deviation of 0.02 and is ignored, but a following 1.04 gives 1.0608, which
            // passes the 0.05 threshold.
            ScaleController.this.scale *= scaleFactor;

            if (!ScaleController.this.scaling) {
                // 변화가 작으면 아직 스케일 동작을 시작하지 않는다.
                final float threshold = 0.05f;
                if (Math.abs(1.0f - ScaleController.this.scale) < threshold) {
                    return true;
                }

				// 스케일 시작
				// - 모든 동작을 중단시킨다.
				ScaleController.this.mapView.getMapGestureDetector().cancelPendingEvents();
				
				// 스케일 동작 시작
				ScaleController.this.updateScaleLimits();
				// Set only after the limits are refreshed, so the clamp below uses bounds for the
				// current zoom level.
				ScaleController.this.scaling = true;
            }

            // 스케일 임계값 처리
            ScaleController.this.scale = Math.max(ScaleController.this.minScale, Math.min(ScaleController.this.scale, ScaleController.this.maxScale));

            // Once set, lifting the fingers commits a zoom level and shows the buttons.
            if (!ScaleController.this.scaleChanged) {
                ScaleController.this.scaleChanged = true;
            }

            // Without an animator the factor is still tracked and committed on release, but
            // nothing is drawn during the pinch.
            ZoomAnimator zoomAnimator = ScaleController.this.mapController.getZoomAnimator();
            if (zoomAnimator != null) {
                ScaleController.this.applyScaleToMap(zoomAnimator);
            }

            // 다음 스케일을 위해 준비
            ScaleController.this.lastScale = ScaleController.this.scale;

            return true;
        }
    }

	/**
	 * new Handler() binds to the calling thread's Looper, so construction needs a thread that has
	 * one; the hide timer runs there.
	 */
	protected ScaleController(final NMapView mapView, final NMapController mapController) {
		this.mapView = mapView;
		this.mapController = mapController;
        this.handler = new Handler();

        // The detector may be null, in which case no listener is attached and pinch handling is
        // off.
        this.scaleDetector = LegacyDataProvider.getInstance().createScaleGestureDetector(this.mapView.getContext(), this.mapController.getViewFrameVisible());

        if (this.scaleDetector != null) {
            this.scaleDetector.setOnScaleGestureListener(new ScaleListener());
        }
	}
    
	private ZoomControls createZoomControls(final NMapView.LayoutParams layoutParams) {
        final ZoomControls zoomControls = new ZoomControls(this.mapView.getContext());
        zoomControls.setLayoutParams(layoutParams != null? layoutParams : new NMapView.LayoutParams(
                		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Sets the interval at which a held zoom button repeats its click, here 2000 ms.
        zoomControls.setZoomSpeed(2000L);
        
        zoomControls.setOnZoomInClickListener(new OnClickListener() {
            /** {@inheritDoc} */
            @Override
			public void onClick(final View v) {
                // Both buttons step one level around the visible centre through zoomByStep.
                ScaleController.this.zoomByStep(true);
            }
        });
        zoomControls.setOnZoomOutClickListener(new OnClickListener() {
            /** {@inheritDoc} */
            @Override
			public void onClick(final View v) {
                ScaleController.this.zoomByStep(false);
            }
        });	// 컨트롤 리스너 설정
        
        return zoomControls;
	}
	
	/**
	 * Commits a zoom level only if the pinch actually changed the scale; location and screenPoint
	 * are null when no animator supplied a pivot. All flags and factors then return to their idle
	 * values.
	 */
	private void resetScaleState(final NGeoPoint location, final Point screenPoint)
	{
        if (this.scaleChanged) {
        	this.applyScaleZoom(location, screenPoint);
        	this.showZoomControls(false);
        }
        
        this.zoomPending = false;
        this.scaleChanged = false;
        this.scaling = false;
        this.scale = 1.0f;
        this.lastScale = 1.0f;
	}
	
	private void stopAnimation() {
        final ZoomAnimator zoomAnimator = this.mapController.getZoomAnimator();
        if (zoomAnimator != null) {
            zoomAnimator.stop();
        }
	}

	/**
	 * Maps the last applied factor to a level change: 3.5 gives +2, 2.0 gives +1, 1.0 gives 0, 0.5
	 * gives -1 and 0.3 gives -2. A factor below 0.25 matches no branch and leaves the level as it
	 * is.
	 */
	private void applyScaleZoom(final NGeoPoint pivotPoint, final Point screenPoint) {
		// 변화가 거의 없는 줌의 경우
        if (GeoMath.floatEquals(this.lastScale, 1.0f)) {
        	return;
        }
        
        int newZoomLevel = this.mapController.getZoomLevel();

        // 스케일 값에 따라 줌 레벨을 최대 2단계까지 변경한다.
        if (this.lastScale >= 3.0f) {
            newZoomLevel += 2;
        } else if (this.lastScale >= 1.5f) {
            newZoomLevel += 1;
        } else if (this.lastScale >= 0.75f) {
            newZoomLevel += 0;
        } else if (this.lastScale >= 0.375f) {
            newZoomLevel += -1;
        } else if (this.lastScale >= 0.25f) {
        	newZoomLevel += -2;
        } 

        // The step is clamped to the controller's level range, so a +2 pinch one level below the
        // maximum adds only one.
        if (newZoomLevel > this.mapController.getMaxZoomLevel()) {// 최대 레벨로부터 스케일을 제한한다.
            newZoomLevel = this.mapController.getMaxZoomLevel();
        }
        if (newZoomLevel < this.mapController.getMinZoomLevel()) {// 최소 레벨로부터 스케일을 제한한다.
            newZoomLevel = this.mapController.getMinZoomLevel();
        }

        // Buttons and redraw are updated only when the controller reports that the level changed.
        if (this.mapController.changeZoomLevel(newZoomLevel, pivotPoint, screenPoint)) {
            this.updateZoomControls();// 전체 줌 레벨을 변화시키고 맵 뷰를 변경한다.
            this.mapView.postInvalidate();
        }
	}

    /**
     * Sets clamps that match the levels left: two or more levels below the maximum allow 4.0 (+2),
     * one level below allows 2.0 (+1), and at the maximum 1.2 allows a small stretch that still
     * maps to 0. On the low side 0.25 allows -2, 0.5 allows -1 and 0.9 maps to 0.
     */
    private void updateScaleLimits() {
        final int level = this.mapController.getZoomLevel();
        if (this.mapController.canZoomIn()) {
            if (level < this.mapController.getMaxZoomLevel() - 1) {
                this.maxScale = 4.0f;
            } else if (level >= this.mapController.getMaxZoomLevel()) {
                this.maxScale = 1.2f;
            } else {
                this.maxScale = 2.0f;
            }
        } else {
            this.maxScale = 1.2f;
        }

        if (this.mapController.canZoomOut()) {
            if (level > this.mapController.getMinZoomLevel() + 1) {
                this.minScale = 0.25f;
            } else if (level > this.mapController.getMinZoomLevel()) {
                this.minScale = 0.5f;
            } else {
                this.minScale = 0.9f;
            }
        } else {
            this.minScale = 0.9f;
        }
    }
	
	/**
	 * Does nothing before getZoomControls has created the buttons.
	 */
	private void updateZoomControls() {
		if (this.zoomControls != null)
		{
	        final boolean canZoomIn = this.mapController.canZoomIn();
	        final boolean canZoomOut = this.mapController.canZoomOut();
	        this.zoomControls.setIsZoomInEnabled(canZoomIn);
	        this.zoomControls.setIsZoomOutEnabled(canZoomOut);
		}
	}

	/**
	 * 지도 뷰가 메인 스레드 메시지를 전송하는 핸들러를 반환한다.
     * 
	 * @return 스레드 사이 메시지를 전송하는 핸들러 객체이다.
	 */
	protected Handler getHandler() {
        return this.handler;
    }
	
	/**
	 * 지도 뷰에서 출력할 기본 확대/축소 컨트롤을 반환한다.
	 * @param layoutParams 컨트롤의 크기와 위치를 나타내는 레이아웃 객체이다.
	 * @return 지도 뷰에 설정된 기본 확대/축소 컨트롤을 반환한다.
	 */
	protected View getZoomControls(final NMapView.LayoutParams layoutParams) {
		// Built lazily on the first call, so layoutParams only matter then; later calls return the
		// same view.
		if (this.zoomControls == null)
		{
			this.zoomControls = this.createZoomControls(layoutParams);
	        this.zoomControls.setVisibility(View.GONE);// 일단 보여지지 않는 상태로 전환한다.
			
	        this.hideRunnable = new Runnable() {
                /** {@inheritDoc} */
                @Override
				public void run() {
                    // While the buttons hold focus, hiding is postponed by another full timeout.
                    if (!ScaleController.this.zoomControls.hasFocus()) {
                        ScaleController.this.zoomControls.hide();
                    } else {
                    	ScaleController.this.handler.removeCallbacks(ScaleController.this.hideRunnable);
                    	ScaleController.this.handler.postDelayed(ScaleController.this.hideRunnable, ScaleController.zoomControlsTimeout);
                    }
                }
            };
		}
		
		return this.zoomControls;
	}
    
	/**
	 * 주어진 스케일로 확대/축소 애니메이션을 시작한다.
	 */
    protected void startScaleAnimation(final float scale, final Point pivotPoint) {
        // Ignored while the controller reports an animation in progress.
        if (this.mapController.isAnimationSatate()) {
            return;
        }

        // 멀티 레벨에 대하여 동작하는 경우 애니메이션을 반영한다.
        int centerX;
        int centerY;

        if (this.mapController.isPanEnabledNow()) {
        	float pivotX = 0.0f;
        	float pivotY = 0.0f;
            // A null pivot becomes (0,0), and (0,0) counts as no pivot, so the visible centre is
            // used; a real tap at the top-left corner is treated the same way.
            if (pivotPoint != null) {
            	pivotX = pivotPoint.x;
            	pivotY = pivotPoint.y;
            }

            if (this.mapController.isZoomToFixingPoint() &&
            		(pivotX != 0.0f || pivotY != 0.0f)) {
            	centerX = Math.round(pivotX);
            	centerY = Math.round(pivotY);
            } else {
                final Rect visibleMapInBounds = this.mapController.getBoundsVisible();
                centerX = visibleMapInBounds.centerX();
                centerY = visibleMapInBounds.centerY();
            }
        } else {
            // When panning is not enabled, the pivot is the centre of the whole view, not the
            // visible bounds.
            centerX = this.mapView.getWidth() / 2;
            centerY = this.mapView.getHeight() / 2;
        }

        final ZoomAnimator zoomAnimator = this.mapController.getZoomAnimator();
        if (zoomAnimator != null) {
            // The animation runs from 1.0 to the target, and lastScale then records the target so
            // a later endScale commits it, for example 2.0 becoming +1 level.
            this.scale = scale;
            this.lastScale = 1.0f;
            zoomAnimator.animateScale(this.lastScale, this.scale, centerX, centerY);
            this.lastScale = scale;
        }
    }

    /**
     * Uses the same pivot rules as startScaleAnimation, taking the pivot from the detector's focus
     * point.
     */
    protected void applyScaleToMap(final ZoomAnimator zoomAnimator) {
        if (!Assertion.checkNotNull(zoomAnimator)) {
            return;
        }

        int centerX;
        int centerY;

        if (this.mapController.isPanEnabledNow()) {
            float pivotX = 0.0f;
            float pivotY = 0.0f;
            final NMapScaleGestureDetector scaleDetector = this.scaleDetector;
            if (scaleDetector != null) {
                // The detector's focus point is used here as the pivot; if both coordinates are
                // zero the centre of the visible bounds is used.
                pivotX = scaleDetector.getFocusX();
                pivotY = scaleDetector.getFocusY();
            }

            if (this.mapController.isZoomToFixingPoint() &&
                    (pivotX != 0.0f || pivotY != 0.0f)) {
            	centerX = Math.round(pivotX);
            	centerY = Math.round(pivotY);
            } else {
                final Rect visibleMapInBounds = this.mapController.getBoundsVisible();
                centerX = visibleMapInBounds.centerX();
                centerY = visibleMapInBounds.centerY();
            }
        } else {
            centerX = this.mapView.getWidth() / 2;
            centerY = this.mapView.getHeight() / 2;
        }

        // Animates only the step from the previously shown factor to the new one.
        zoomAnimator.animateScale(this.lastScale, this.scale, centerX, centerY);
    }

    /**
     * Commits the factor unconditionally, unlike resetScaleState, then refreshes the limits; the
     * scaling flags are left untouched.
     */
    protected void endScale(final NGeoPoint location, final Point screenPoint) {
        this.applyScaleZoom(location, screenPoint);
        this.updateScaleLimits();
        this.scale = 1.0f;
        this.lastScale = 1.0f;
    }

    /**
     * Removing the pending hide first keeps only one timer queued, so each call restarts the full
     * timeout.
     */
    protected void showZoomControls(final boolean focus) {
    	if (this.zoomControls != null)
    	{
	        if (this.zoomControls.getVisibility() == View.GONE) {
	            this.zoomControls.show();
	        }
	
	        if (focus) {
	            this.zoomControls.requestFocus();
	        }
	
	        this.handler.removeCallbacks(this.hideRunnable);
	        this.handler.postDelayed(this.hideRunnable, zoomControlsTimeout);
    	}
    }
    
	/**
	 * 멀티 터치 스케일 제스처와 두 손가락 탭을 처리한다.
	 */
	protected boolean onTouchEvent(final MotionEvent ev) {
		if (this.scaleDetector == null)
		{
			return false;
		}

		// The detector runs first, so the scaling flag already reflects this event when the switch
		// below reads it.
		this.scaleDetector.onTouchEvent(ev);
        
		boolean consumed = false;
		
        Point pivotPoint = null;
        NGeoPoint location = null;
        
		final int pointerCount = LegacyDataProvider.getInstance().getPointerCount(ev);
        final int action = ev.getAction();

        // getAction keeps the pointer-index bits, so the POINTER_2 cases match only events for the
        // pointer at index 1.
        switch (action) {
        	// 두 손가락 탭이 끝나면 축소한다.
			case MotionEvent.ACTION_POINTER_2_UP:
				// Lifting the second finger of a tap zooms out one step, unless the map gesture
				// detector already handled the gesture.
				if (!this.scaling
	            		&& pointerCount == tapCount - 1)
	            {
	            	if (!this.mapView.getMapGestureDetector().isGestureHandled())
            		{
	            		this.zoomByStep(false);
            		}
					this.twoFingerTapPending = false;

	            	// 처리 대기중 이벤트들을 일소한다.
	            	this.mapView.getMapGestureDetector().cancelPendingEvents();

	            	consumed = true;
	            }
	            break;

			// A second finger arriving without a pinch arms a two-finger tap and cancels pending
			// single-touch events.
			case MotionEvent.ACTION_POINTER_2_DOWN:
	        	// 두번째 입력으로 더블 터치가 성립되면 확대/축소 대기상태로 전환한다.
	            if (!this.scaling
	            		&& pointerCount == tapCount - 1)
	            {
					this.twoFingerTapPending = true;		// 싱글 터치 컨트롤 변화

					// 처리 대기중 이벤트들을 일소한다.
	            	this.mapView.getMapGestureDetector().cancelPendingEvents();

	            	consumed = true;
	            }
	            break;

            // Moves are consumed only during a pinch, so the map does not also pan.
            case MotionEvent.ACTION_MOVE:	// 스케일 동작중이면 이벤트를 소비한다.
            	if (!this.scaling) {
                    break;
                }

            	consumed = true;
                break;
            
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:		// 더블터치 동작이 종료되면 변환을 반영한다.
            	// The pivot is read from the animator before it is stopped, so the committed level
            	// change stays anchored where the pinch was.
            	if (this.scaling) {
                    final ZoomAnimator zoomAnimator = this.mapController.getZoomAnimator();
                    if (zoomAnimator != null) {
                    	location = zoomAnimator.getPivotLocation();
                    	pivotPoint = zoomAnimator.getPivotPoint();
                    }
                    this.stopAnimation();

                	// 싱글 터치 및 멀티 터치를 모두 종료시킨다.
                	this.mapController.onTouchUp(ev);
                	
                	this.mapView.getMapStateReporter().reportTouchUp(ev);
                	consumed = true;
                } else if (action == MotionEvent.ACTION_UP && this.twoFingerTapPending)
                {
                	if (!this.mapView.getMapGestureDetector().isGestureHandled())
                	{
               			this.zoomByStep(false);
                	}
       				this.twoFingerTapPending = false;

	            	consumed = true;
                }

            	// Runs on every up or cancel, committing any scale change and returning to the
            	// idle state.
            	this.resetScaleState(location, pivotPoint);
                break;
                
            // A new gesture clears any tap flag left from an earlier one.
            case MotionEvent.ACTION_DOWN:	// 컨트롤의 동작을 리셋한다.
            	this.twoFingerTapPending = false;
                break;
                
            default:
                break;
        }

        // Reports true when handled, and otherwise still true while exactly two pointers are down,
        // so two-finger input stays with this controller.
        return consumed ? true : (!consumed && LegacyDataProvider.getInstance().getPointerCount(ev) == 2);
	}

	/**
	 * With an animator, zooms around (inX, inY) only if the controller allows that direction.
	 * Without one, it first pans the point to the view centre, so in a 480x800 view a point at
	 * (100,200) pans by (140,200), then steps one level.
	 */
	protected boolean zoomAt(final boolean zoomIn, final int inX, final int inY) {
		if (this.mapController.isAnimationSatate()) {
			return false;
		}

        boolean applied = false;

		final ZoomAnimator zoomAnimator = this.mapController.getZoomAnimator();
		if (zoomAnimator != null) {
            final boolean enabled = zoomIn?
                    this.mapController.canZoomIn()
                    : this.mapController.canZoomOut();
            if (enabled) {
				applied = zoomAnimator.animateZoom(zoomIn, true, inX, inY);
            }
		} else {
			int x = inX;
			int y = inY;
			
			final boolean isCenterPoint = this.mapView.isCenterPoint(x, y);
			if (!isCenterPoint)
			{
				x = this.mapView.getWidth() / 2;
				y = this.mapView.getHeight() / 2;

				this.mapController.panByPixels(x - inX, y - inY, false);
			}

			applied = this.mapController.zoomByDirection(zoomIn);
		}

		// 줌 버튼을 새로운 활성화 상태로 반영한다.
		this.updateZoomControls();
		// Shown without focus, so the auto-hide timer runs normally.
		this.showZoomControls(false);

		return applied;
	}

	/**
	 * The anchor is the visible-bounds centre when panning is enabled, otherwise the view centre.
	 */
	protected boolean zoomByStep(final boolean zoomIn) {
        int fixedX, fixedY;

        if (this.mapController.isPanEnabledNow()) {
            final Rect rect = this.mapController.getBoundsVisible();
            fixedX = rect.centerX();
            fixedY = rect.centerY();
        } else {
            fixedX = this.mapView.getWidth() / 2;
            fixedY = this.mapView.getHeight() / 2;
        }

        return this.zoomAt(zoomIn, fixedX, fixedY);
	}

	/**
	 * Same as zoomByStep.
	 */
	protected boolean zoom(final boolean zoomIn) {
		return this.zoomByStep(zoomIn);
	}

	/**
	 * Zooms around the given screen point through zoomAt.
	 */
	protected boolean zoomFixing(final boolean zoomIn, final int x, final int y) {
		return this.zoomAt(zoomIn, x, y);
	}

	/**
	 * Starts a scale animation; the zoom level changes only when endScale later commits it.
	 */
	protected void zoomToScale(final float scale, final Point pivotPoint) {
		this.startScaleAnimation(scale, pivotPoint);
	}
}
