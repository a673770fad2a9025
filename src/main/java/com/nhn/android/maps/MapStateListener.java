/*
 * Passes map events to up to four optional client callbacks, each of which is null until set. It
 * also filters centre changes so that coarse reports go out only after the centre has moved far
 * enough for the zoom level. Each new centre is compared with the last coarsely reported one.
 * Beyond the level's threshold it is reported as a coarse change; otherwise it is reported as a
 * fine change, and a fine change equal to the last reported centre is suppressed. Between
 * beginAnimation and endAnimation only fine changes are sent, and endAnimation then runs one
 * normal check. The on* and report methods forward to the matching dispatch methods.
 */
package com.nhn.android.maps;

import android.view.MotionEvent;

import com.nhn.android.maps.mapcore.MapCore;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.maps.nmapmodel.NMapError;

final class MapStateListener {
   private NMapView.OnMapStateChangeSimpleListener simpleStateListener;
   /**
    * lastFineCenter is the last centre reported in either way. lastCenter changes only on coarse
    * reports, so slow drift adds up until it passes the threshold.
    */
   private final NGeoPoint lastFineCenter;
   private final NGeoPoint lastCenter;
   private final NMapView mapView;
   private final MapCore mapCore;
   private NMapView.OnMapStateChangeListener stateListener;
   private NMapView.OnMapViewTouchEventListener touchListener;
   private NMapView.OnMapViewDelegate viewDelegate;
   private boolean inAnimation;

   protected MapStateListener(NMapView mapView, MapCore mapCore) {
      this.lastCenter = new NGeoPoint();
      this.lastFineCenter = new NGeoPoint();
      this.inAnimation = false;
      this.mapView = mapView;
      this.mapCore = mapCore;
      this.stateListener = null;
      this.touchListener = null;
      this.viewDelegate = null;
   }

   /**
    * Compares the E6 integer forms, so differences lost in that conversion count as equal. A null
    * on either side counts as different.
    */
   private boolean isSamePoint(NGeoPoint first, NGeoPoint second) {
      if (first != null && second != null) {
         if (first.getLongitudeE6() != second.getLongitudeE6()) {
            return false;
         }

         if (first.getLatitudeE6() != second.getLatitudeE6()) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   // minimum center movement in meters before a coarse center change is reported
   private float coarseMoveForLevel(int level) {
      float distance;
      // The distance halves with each level from 102400 m at level 1; for example, level 10 needs
      // more than 200 m. Level 0, negative levels and levels above 12 use 25 m.
      switch(level) {
      case 1:
         distance = 102400.0F;
         break;
      case 2:
         distance = 51200.0F;
         break;
      case 3:
         distance = 25600.0F;
         break;
      case 4:
         distance = 12800.0F;
         break;
      case 5:
         distance = 6400.0F;
         break;
      case 6:
         distance = 3200.0F;
         break;
      case 7:
         distance = 1600.0F;
         break;
      case 8:
         distance = 800.0F;
         break;
      case 9:
         distance = 400.0F;
         break;
      case 10:
         distance = 200.0F;
         break;
      case 11:
         distance = 100.0F;
         break;
      case 12:
         distance = 50.0F;
         break;
      default:
         distance = 25.0F;
      }

      return distance;
   }

   protected void beginAnimation() {
      this.inAnimation = true;
   }

   protected void dispatchZoomLevelChange(int level) {
      if (this.stateListener != null) {
         this.stateListener.onZoomLevelChange(this.mapView, level);
      }

      if (this.simpleStateListener != null) {
         this.simpleStateListener.didChangeMapLevel(this.mapView);
      }

   }

   protected void dispatchAnimationState(int animationType, int animationState) {
      if (this.stateListener != null) {
         this.stateListener.onAnimationStateChange(this.mapView, animationType, animationState);
      }

      // The simple listener hears only the finish state; the start state reaches only the full
      // listener.
      if (this.simpleStateListener != null && animationState == 2) {
         this.simpleStateListener.didFinishAnimation(this.mapView);
      }

   }

   protected void dispatchLongPress(MotionEvent event) {
      if (this.touchListener != null) {
         this.touchListener.onLongPress(this.mapView, event);
      }

   }

   protected void dispatchScroll(MotionEvent firstEvent, MotionEvent secondEvent) {
      if (this.touchListener != null) {
         this.touchListener.onScroll(this.mapView, firstEvent, secondEvent);
      }

   }

   protected void setStateListener(NMapView.OnMapStateChangeListener listener) {
      this.stateListener = listener;
   }

   protected void setSimpleStateListener(NMapView.OnMapStateChangeSimpleListener listener) {
      this.simpleStateListener = listener;
   }

   protected void setViewDelegate(NMapView.OnMapViewDelegate delegate) {
      this.viewDelegate = delegate;
   }

   protected void setTouchEventListener(NMapView.OnMapViewTouchEventListener listener) {
      this.touchListener = listener;
   }

   protected void dispatchMapInitError(NMapError error) {
      if (this.stateListener != null) {
         this.stateListener.onMapInitHandler(this.mapView, error);
      }

   }

   /**
    * Acts only after beginAnimation. The closing dispatchCenterChange runs with inAnimation
    * already false, so it takes the coarse-or-fine path.
    */
   protected void endAnimation() {
      if (this.inAnimation) {
         this.inAnimation = false;
         this.dispatchCenterChange();
      }

   }

   protected void dispatchTouchDown(MotionEvent event) {
      if (this.touchListener != null) {
         this.touchListener.onTouchDown(this.mapView, event);
      }

   }

   /**
    * Also resets lastFineCenter, so the duplicate check cannot suppress the next report.
    */
   protected void resetCenters() {
      this.lastCenter.set(0.0D, 0.0D);
      this.lastFineCenter.set(0.0D, 0.0D);
   }

   protected void dispatchTouchUp(MotionEvent event) {
      if (this.touchListener != null) {
         this.touchListener.onTouchUp(this.mapView, event);
      }

   }

   /**
    * For example, at level 12 a move of 30 m from the last coarse point is at most 50 m, so it is
    * reported as fine unless it equals the last fine centre. A 60 m move is reported as coarse,
    * and both stored points are updated. With neither state listener set, nothing is compared or
    * stored. The simple listener never receives fine changes.
    */
   protected void dispatchCenterChange() {
      if (this.inAnimation) {
         if (this.stateListener != null) {
            this.stateListener.onMapCenterChangeFine(this.mapView);
         }
      } else if (this.stateListener != null || this.simpleStateListener != null) {
         int level = this.mapCore.getZoomLevel();
         NGeoPoint center = this.mapCore.getMapCenter();
         if (NMapConverter.distLoLa(this.lastCenter.longitude, this.lastCenter.latitude, center.longitude, center.latitude) > this.coarseMoveForLevel(level)) {
            this.lastCenter.longitude = center.longitude;
            this.lastCenter.latitude = center.latitude;
            this.lastFineCenter.set(center);
            if (this.stateListener != null) {
               this.stateListener.onMapCenterChange(this.mapView, center);
            }
            if (this.simpleStateListener != null) {
               this.simpleStateListener.didChangeMapCenter(this.mapView);
            }
         } else {
            if (this.isSamePoint(this.lastFineCenter, center)) {
               return;
            }

            this.lastFineCenter.set(center);
            if (this.stateListener != null) {
               this.stateListener.onMapCenterChangeFine(this.mapView);
            }
         }
      }

   }

   protected void dispatchSingleTapUp(MotionEvent event) {
      if (this.touchListener != null) {
         this.touchListener.onSingleTapUp(this.mapView, event);
      }

   }

   protected void dispatchZoomConstraintChange() {
      if (this.simpleStateListener != null) {
         this.simpleStateListener.didChangeZoomLevelConstraint(this.mapView);
      }

   }

   protected void dispatchLongPressCanceled() {
      if (this.touchListener != null) {
         this.touchListener.onLongPressCanceled(this.mapView);
      }

   }

   protected boolean isTrackingLocation() {
      // False when no delegate has been set.
      if (this.viewDelegate != null) {
         return this.viewDelegate.isLocationTracking();
      } else {
         return false;
      }
   }

   protected boolean isLocationTracking() {
      return this.isTrackingLocation();
   }

   /**
    * While the map moves only fine centre changes are reported.
    */
   protected void onMapMoving() {
      this.beginAnimation();
   }

   protected void onMapMoveFinished() {
      this.endAnimation();
   }

   protected void onMapCenterChanged() {
      this.dispatchCenterChange();
   }

   /**
    * The next centre change is reported as a coarse one.
    */
   protected void onMapCenterLocation() {
      this.resetCenters();
   }

   protected void onTouchScroll(MotionEvent firstEvent, MotionEvent secondEvent) {
      this.dispatchScroll(firstEvent, secondEvent);
   }

   protected void onZoomLevelChanged(int level) {
      this.dispatchZoomLevelChange(level);
   }

   protected void onZoomLevelConstraintChanged() {
      this.dispatchZoomConstraintChange();
   }

   protected void report(int animationType, int animationState) {
      this.dispatchAnimationState(animationType, animationState);
   }

   protected void reportTouchUp(MotionEvent event) {
      this.dispatchTouchUp(event);
   }
}
