/*
 * Moves the map in two ways, one frame at a time: a 250 ms eased pan of the map centre toward a
 * target point, and steady scrolling while D-pad keys are held. animateTo builds a
 * TranslateAnimation whose x and y are longitude and latitude. stepAnimation, called with the
 * current animation time, either scrolls by the held-key delta or moves the centre along that
 * animation. When the pan ends it sends the stored Message, posts the stored Runnable and reports
 * the finish through the state reporter. onKeyDown and onKeyUp set the key state that
 * computeKeyScroll reads, and zoomToSize requests are buffered until applyPendingZoom marks the
 * animator initialised.
 */
package com.nhn.android.maps;

import android.graphics.Rect;
import android.os.Message;
import android.view.KeyEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.nhn.android.maps.mapcore.MapCore;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;

public class MapAnimator {
   protected MapAnimator(final NMapView mapView, final MapCore mapCore, final NMapController mapController, final NMapProjection projection) {
      this.mapView = mapView;
      this.mapController = mapController;
      this.mapCore = mapCore;
      this.horizontalKey = 0;
      this.verticalKey = 0;
      this.scrollOffsetX = 0.0F;
      this.scrollOffsetY = 0.0F;
      // Key-scroll distance per frame in pixels is 6 dp plus 0.5. For example, density 2.0 gives
      // 12.5, which the int cast in computeKeyScroll turns into 12 pixels per step.
      this.scrollStep = 0.5F + 6.0F * mapView.getContext().getResources().getDisplayMetrics().density;
      this.scrollAnimation = null;
      this.animationTarget = null;
      this.onDoneMessage = null;
      this.onDoneRunnable = null;
      this.centerOnFinish = false;
      this.initialized = false;
      this.pendingHeight = -1;
      this.pendingWidth = -1;
   }

   /**
    * Shared by all instances; stepAnimation clears it before each getTransformation call.
    */
   private static final Transformation transformCache = new Transformation();
   private final NMapView mapView;
   private final MapCore mapCore;
   private final NMapController mapController;
   
   private Animation scrollAnimation;
   private NGeoPoint animationTarget;
   private Message onDoneMessage;
   private Runnable onDoneRunnable;
   private boolean centerOnFinish;
   /**
    * pointBuffer is reused to map the origin through the animation matrix. scrollDelta is the
    * array that computeKeyScroll returns each time, so its values are overwritten on the next
    * call.
    */
   private final float[] pointBuffer = new float[] { 0.0F, 0.0F };
   private final int[] scrollDelta = new int[] { 0, 0 };

   private int horizontalKey;
   private int verticalKey;
   private float scrollOffsetX;
   private float scrollOffsetY;
   private final float scrollStep;

   private boolean initialized;
   private int pendingWidth;
   private int pendingHeight;

   /**
    * Ignores current and returns step, so each frame scrolls by the same fixed amount.
    */
   private float selectStep(float current, float step) {
      return step;
   }

   private void applyCenter(NGeoPoint center) {
      this.mapCore.setMapCenter(center.longitude, center.latitude, this.mapCore.getZoomLevel());
      this.mapController.onMapCenterUpdated();
      this.invalidateMap();
   }

   /**
    * Converts the ground distance between the points into screen pixels at from. A result of 2
    * pixels or less counts as already there, and animateTo then finishes at once instead of
    * animating.
    */
   private boolean isWithinPixels(NGeoPoint from, NGeoPoint to) {
      double distance = NMapConverter.distLoLa(from, to);
      float pixels = this.mapView.getMapProjection().metersToPixels(from, (float)distance);
      return pixels <= 2.0F;
   }

   /**
    * Posts rather than runs, so the callback executes later on the view's message queue. Clearing
    * the field makes it fire only once.
    */
   private void runPendingRunnable() {
      Runnable runnable = this.onDoneRunnable;
      if (runnable != null) {
         this.mapView.post(runnable);
         this.onDoneRunnable = null;
      }

   }

   private void sendPendingMessage() {
      Message message = this.onDoneMessage;
      if (message != null) {
         message.sendToTarget();
         this.onDoneMessage = null;
      }

   }
   
   /**
    * Direction codes are 0 for none, 1 for negative (left or up) and 2 for positive (right or
    * down). For example, holding right with scrollStep 12.5 gives a delta of (12, 0). An axis with
    * no key held has its offset reset to 0.
    */
   private int[] computeKeyScroll() {
      int key = this.horizontalKey;
      if (key != 0) {
         if (key != 1) {
            if (key == 2) {
               this.scrollOffsetX = this.selectStep(this.scrollOffsetX, this.scrollStep);
            }
         } else {
            this.scrollOffsetX = this.selectStep(this.scrollOffsetX, -this.scrollStep);
         }
      } else {
         this.scrollOffsetX = 0.0F;
      }

      key = this.verticalKey;
      if (key != 0) {
         if (key != 1) {
            if (key == 2) {
               this.scrollOffsetY = this.selectStep(this.scrollOffsetY, this.scrollStep);
            }
         } else {
            this.scrollOffsetY = this.selectStep(this.scrollOffsetY, -this.scrollStep);
         }
      } else {
         this.scrollOffsetY = 0.0F;
      }

      this.scrollDelta[0] = (int)this.scrollOffsetX;
      this.scrollDelta[1] = (int)this.scrollOffsetY;
      return this.scrollDelta;
   }
   
   /**
    * Takes effect only on its first call. A size stored earlier by zoomToSize is applied now if
    * both dimensions are positive.
    */
   protected void applyPendingZoom() {
      if (!this.initialized) {
         this.initialized = true;
         int width = this.pendingWidth;
         if (width > 0) {
            int height = this.pendingHeight;
            if (height > 0) {
               this.zoomToSize(width, height);
            }
         }
      }

   }

   /**
    * Drops manual scroll requests until 250 ms have passed since the current pan started, which is
    * the pan's whole duration.
    */
   protected void scrollIfIdle(int dx, int dy) {
      if (this.scrollAnimation == null
            || AnimationUtils.currentAnimationTimeMillis() - this.scrollAnimation.getStartTime() >= 250L) {
         this.mapController.scrollByDelta(dx, dy);
      }

   }

   /**
    * Cancels any earlier pan without delivering its callbacks. centerFirst sets the order: when
    * true, onMapStateChanged(true) runs before the message and the runnable; when false, it runs
    * after them.
    */
   protected void animateTo(NGeoPoint target, Runnable onDone, Message doneMessage, boolean centerFirst) {
      this.stopAnimation(false);
      // animation type 2: state 1 = started, state 2 = finished
      this.mapView.getMapStateReporter().dispatchAnimationState(2, 1);
      this.onDoneRunnable = onDone;
      this.onDoneMessage = doneMessage;
      this.centerOnFinish = centerFirst;
      NGeoPoint center = this.mapController.getMapCenter();
      // Within 2 pixels no animation is created, and the callbacks and the finish report happen
      // right away.
      if (this.isWithinPixels(center, target)) {
         if (this.centerOnFinish) {
            this.mapController.onMapStateChanged(true);
         }

         this.sendPendingMessage();
         this.runPendingRunnable();
         if (!this.centerOnFinish) {
            this.mapController.onMapStateChanged(true);
         }

         this.mapView.getMapStateReporter().dispatchAnimationState(2, 2);
      } else {
         this.animationTarget = target;
         // The animation's x and y carry longitude and latitude, so mapping the origin through its
         // matrix gives the interpolated centre. initialize with zero sizes is enough because this
         // constructor uses absolute values.
         this.scrollAnimation = new TranslateAnimation((float)center.longitude, (float)target.longitude, (float)center.latitude, (float)target.latitude);
         this.scrollAnimation.setDuration(250L);
         this.scrollAnimation.startNow();
         this.scrollAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
         this.scrollAnimation.initialize(0, 0, 0, 0);
         this.mapController.prepareAnimation();
         this.invalidateMap();
      }

   }

   /**
    * With moveToTarget, the centre jumps to the target under the MapCore lock and the finish is
    * reported; without it, the pan stops where it is. In both cases the pending message and
    * runnable are dropped and never delivered.
    */
   protected void stopAnimation(boolean moveToTarget) {
      if (this.scrollAnimation != null) {
         if (moveToTarget) {
            synchronized (this.mapCore) {
               this.mapController.setMapCenter(this.animationTarget);
            }
         }

         this.scrollAnimation = null;
         this.animationTarget = null;
         this.onDoneMessage = null;
         this.onDoneRunnable = null;
         if (moveToTarget) {
            this.mapController.onMapStateChanged(true);
            this.mapView.getMapStateReporter().dispatchAnimationState(2, 2);
         }
      }

   }

   // D-pad key codes: 19 up, 20 down, 21 left, 22 right
   protected boolean onKeyDown(int keyCode) {
      // Up and left store 1, down and right store 2. Any other key returns false and leaves the
      // state unchanged.
      if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
         if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
               if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                  return false;
               }

               this.horizontalKey = 2;
            } else {
               this.horizontalKey = 1;
            }
         } else {
            this.verticalKey = 2;
         }
      } else {
         this.verticalKey = 1;
      }

      return true;
   }

   /**
    * Held keys take priority: while they give a non-zero delta, the map scrolls and the pan is not
    * advanced. Returns true when another frame is needed.
    */
   protected boolean stepAnimation(long time) {
      int[] delta = this.computeKeyScroll();
      if (delta[0] == 0 && delta[1] == 0) {
         if (this.scrollAnimation != null) {
            transformCache.clear();
            // getTransformation returns true while the pan is still running. The current centre is
            // found by mapping (0,0) through the translation.
            if (this.scrollAnimation.getTransformation(time, transformCache)) {
               this.pointBuffer[0] = 0.0F;
               this.pointBuffer[1] = 0.0F;
               transformCache.getMatrix().mapPoints(this.pointBuffer);
               this.applyCenter(new NGeoPoint(this.pointBuffer[0], this.pointBuffer[1]));
               return true;
            } else {
               // On the last frame the centre is set exactly to the target. The animation is
               // cleared before the callbacks, so isBusy no longer counts it by then.
               this.applyCenter(this.animationTarget);
               if (this.centerOnFinish) {
                  this.mapController.onMapStateChanged(true);
               }

               this.animationTarget = null;
               this.scrollAnimation = null;
               this.sendPendingMessage();
               this.runPendingRunnable();
               if (!this.centerOnFinish) {
                  this.mapController.onMapStateChanged(true);
               }

               this.mapView.getMapStateReporter().dispatchAnimationState(2, 2);
            }
         }

         return false;
      } else {
         this.mapController.scrollByDelta(delta[0], delta[1]);
         return true;
      }
   }

   protected void invalidateMap() {
      this.mapView.postInvalidate();
   }

   /**
    * Width and height are in E6 units around the current centre, not pixels. For example, centre
    * longitudeE6 127000000 and width 20000 give left 126990000 and right 127010000. Top lies above
    * the centre, and bottom is top minus height. Before initialisation, only the latest size is
    * kept.
    */
   protected void zoomToSize(int width, int height) {
      if (this.initialized) {
         NGeoPoint center = this.mapController.getMapCenter();
         Rect bounds = new Rect();
         bounds.left = center.getLongitudeE6() - width / 2;
         bounds.right = bounds.left + width;
         bounds.top = center.getLatitudeE6() + height / 2;
         bounds.bottom = bounds.top - height;
         this.mapController.zoomToBoundsE6(bounds);
      } else {
         this.pendingHeight = height;
         this.pendingWidth = width;
      }

   }

   /**
    * A release clears a direction only if it matches the stored one. For example, releasing left
    * while right's 2 is stored returns false, and scrolling right continues.
    */
   protected boolean onKeyUp(int keyCode) {
      if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
         if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
               if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                  return false;
               }

               if (this.horizontalKey != 2) {
                  return false;
               }

               this.horizontalKey = 0;
            } else {
               if (this.horizontalKey != 1) {
                  return false;
               }

               this.horizontalKey = 0;
            }
         } else {
            if (this.verticalKey != 2) {
               return false;
            }

            this.verticalKey = 0;
         }
      } else {
         if (this.verticalKey != 1) {
            return false;
         }

         this.verticalKey = 0;
      }

      return true;
   }

   /**
    * Busy while a pan exists or any key direction is held.
    */
   protected boolean isBusy() {
      boolean busy = true;
      if (this.scrollAnimation != null) {
         return true;
      } else {
         if (this.horizontalKey == 0 && this.verticalKey == 0) {
            busy = false;
         }

         return busy;
      }
   }

   protected void resetKeys() {
      this.horizontalKey = 0;
      this.verticalKey = 0;
   }

   protected void cancel() {
      this.stopAnimation(false);
      this.resetKeys();
   }

   protected boolean isAnimating() {
      return this.isBusy();
   }

   /**
    * false stops a running centre animation where it is, without its callbacks.
    */
   protected void setRunning(boolean running) {
      if (!running) {
         this.stopAnimation(false);
      }
   }
}
