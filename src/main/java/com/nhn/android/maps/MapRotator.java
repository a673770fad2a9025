/*
 * Holds the map's rotation angle and two pairs of matrices built from it: one pair rotates about
 * the view centre for drawing and touch mapping, and the other rotates about the origin for
 * direction vectors. animateRotationTo sets up a 250 ms linear FloatAnimator. drawRotationFrame
 * advances it through stepRotation, which calls applyRotation to rebuild the matrices and post a
 * redraw. The other methods use those matrices to map points, offsets and touch events between
 * screen space and rotated map space; reapplyRotation rebuilds them for the current view size.
 */
package com.nhn.android.maps;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.nhn.android.maps.maplib.FloatAnimator;
import com.nhn.android.maps.maplib.NGPoint;

public class MapRotator {
   protected MapRotator(NMapView mapView, NMapController mapController) {
      this.rotateMatrix = new Matrix();
      this.inverseRotateMatrix = new Matrix();
      this.pointBuffer = new float[2];
      this.rotateOnlyMatrix = new Matrix();
      this.inverseRotateOnlyMatrix = new Matrix();
      this.tempPoint = new Point();
      this.mapView = mapView;
      this.mapController = mapController;
      this.animating = false;
      this.keepDirection = false;
      this.rotateAnimator = new FloatAnimator(new LinearInterpolator(), 250L);
   }

   private final NMapView mapView;
   private final NMapController mapController;
   private boolean animating;
   private boolean keepDirection;
   private float rotation;
   private final FloatAnimator rotateAnimator;
   private final Matrix rotateMatrix;
   private final Matrix inverseRotateMatrix;
   private final float[] pointBuffer;
   private final Matrix rotateOnlyMatrix;
   private final Matrix inverseRotateOnlyMatrix;
   private final Point tempPoint;
   
   /**
    * No frame is applied while the controller reports movement; in keep-direction mode the
    * animator is started again instead. Once the animator finishes, the end angle is applied one
    * last time, animating is cleared, and keep-direction mode also stops auto-rotation on the
    * view. Returns true when the angle was applied this frame.
    */
   private boolean stepRotation(long time) {
      if (this.mapController.isMoving()) {
         if (this.keepDirection) {
            this.rotateAnimator.start(true);
         }

         return false;
      } else {
         float angle;
         if (this.rotateAnimator.isFinished(time)) {
            if (!this.animating) {
               return false;
            }

            this.animating = false;
            if (this.keepDirection) {
               this.keepDirection = false;
               this.mapView.stopAutoRotate();
            }

            angle = this.rotateAnimator.getEndValue();
         } else {
            angle = this.rotateAnimator.getValue(time);
         }

         this.applyRotation(angle);
         return true;
      }
   }

   protected void applyRotation(float angle) {
      this.rotation = angle;
      this.rotateOnlyMatrix.setRotate(angle);
      if (!this.rotateOnlyMatrix.invert(this.inverseRotateOnlyMatrix)) {
         Log.e("NMapRotateAnimation", "Singular matrix " + this.rotateOnlyMatrix);
      }

      // The pivot uses integer halves of the view size. For example, a 481x800 view rotates about
      // (240, 400).
      this.rotateMatrix.setRotate(this.rotation, this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);
      if (!this.rotateMatrix.invert(this.inverseRotateMatrix)) {
         Log.e("NMapRotateAnimation", "Singular matrix " + this.rotateMatrix);
      }

      this.mapView.postInvalidate();
   }

   /**
    * Does nothing while a keep-direction rotation is running. Without keep, current 350 and target
    * 10 become from -10 and to 10, a 20 degree turn instead of 340. With keep, the target is used
    * as given, except that a current angle above 180 animates up to 360; for example, current 270
    * and target 0 turn from 270 to 360.
    */
   protected void animateRotationTo(float targetAngle, boolean keep) {
      if (!this.keepDirection) {
         float current = this.rotation;
         float to = targetAngle;
         float from = current;
         if (keep) {
            to = targetAngle;
            from = current;
            if (current > 180.0F) {
               to = 360.0F;
               from = current;
            }
         } else {
            // rotate the short way by mapping both angles into (-180, 180]
            if (targetAngle > 180.0F) {
               to = targetAngle - 360.0F;
            }

            from = current;
            if (current > 180.0F) {
               from = current - 360.0F;
            }
         }

         this.rotateAnimator.setRange(from, to);
         this.rotateAnimator.start(true);
         this.animating = true;
         this.keepDirection = keep;
         this.mapView.postInvalidate();
      }
   }

   protected void applyToCanvas(Canvas canvas) {
      canvas.concat(this.rotateMatrix);
   }

   protected void rotatePointOrigin(Point point) {
      this.pointBuffer[0] = point.x;
      this.pointBuffer[1] = point.y;
      this.rotateOnlyMatrix.mapPoints(this.pointBuffer);
      point.x = (int)this.pointBuffer[0];
      point.y = (int)this.pointBuffer[1];
   }

   /**
    * Only single-pointer events are remapped; multi-touch events keep their raw coordinates. The
    * inverse centre rotation moves the touch into unrotated map space.
    */
   protected void unrotateTouchEvent(MotionEvent event) {
      if (LegacyDataProvider.getInstance().getPointerCount(event) == 1) {
         this.pointBuffer[0] = event.getX();
         this.pointBuffer[1] = event.getY();
         this.inverseRotateMatrix.mapPoints(this.pointBuffer);
         event.setLocation(this.pointBuffer[0], this.pointBuffer[1]);
      }

   }

   /**
    * Unrotates a displacement by unrotating both its end and the origin and then subtracting,
    * which cancels the translation part of the centre-pivot matrix. flipY negates y before and
    * after, for callers whose y axis points up. For example, at 90 degrees, (10, 0) becomes (0,
    * -10), give or take the int truncation.
    */
   protected void adjustNGPointOffset(NGPoint offset, boolean flipY) {
      if (flipY) {
         offset.py = -offset.py;
      }

      this.tempPoint.x = offset.px;
      this.tempPoint.y = offset.py;
      this.unrotatePoint(this.tempPoint);
      int x = this.tempPoint.x;
      int y = this.tempPoint.y;
      this.tempPoint.x = 0;
      this.tempPoint.y = 0;
      this.unrotatePoint(this.tempPoint);
      offset.px = x - this.tempPoint.x;
      offset.py = y - this.tempPoint.y;
      if (flipY) {
         offset.py = -offset.py;
      }

   }

   protected void rotateCoordinates(float[] points) {
      this.rotateOnlyMatrix.mapPoints(points);
   }

   /**
    * Same steps as adjustNGPointOffset, applied in place to an int pair.
    */
   protected void adjustIntOffset(int[] offset, boolean flipY) {
      if (flipY) {
         offset[1] = -offset[1];
      }

      this.tempPoint.x = offset[0];
      this.tempPoint.y = offset[1];
      this.unrotatePoint(this.tempPoint);
      int x = this.tempPoint.x;
      int y = this.tempPoint.y;
      this.tempPoint.x = 0;
      this.tempPoint.y = 0;
      this.unrotatePoint(this.tempPoint);
      offset[0] = x - this.tempPoint.x;
      offset[1] = y - this.tempPoint.y;
      if (flipY) {
         offset[1] = -offset[1];
      }

   }

   protected boolean isKeepDirection() {
      return this.keepDirection;
   }

   protected boolean drawRotationFrame(Canvas canvas, NMapView view, long time) {
      // Returns false without stepping when no rotation animation is running.
      return !this.animating ? false : this.stepRotation(time);
   }

   protected float getRotation() {
      return this.rotation;
   }

   /**
    * The int casts truncate toward zero.
    */
   protected void unrotatePoint(Point point) {
      this.pointBuffer[0] = point.x;
      this.pointBuffer[1] = point.y;
      this.inverseRotateMatrix.mapPoints(this.pointBuffer);
      point.x = (int)this.pointBuffer[0];
      point.y = (int)this.pointBuffer[1];
   }

   protected void reapplyRotation() {
      this.applyRotation(this.rotation);
   }

   protected void rotatePointAtCenter(Point point) {
      this.pointBuffer[0] = point.x;
      this.pointBuffer[1] = point.y;
      this.rotateMatrix.mapPoints(this.pointBuffer);
      point.x = (int)this.pointBuffer[0];
      point.y = (int)this.pointBuffer[1];
   }
}
