/*
 * Picks one of three platform-specific implementations by the device API level and keeps it as a
 * shared singleton that answers touch and canvas capability questions. Devices at or below Donut
 * get a single-pointer variant with no scale detector. Devices up to Gingerbread MR1 get real
 * pointer counts but no hardware canvas checks. Newer devices also ask each canvas whether it is
 * hardware accelerated. MapRotator.unrotateTouchEvent reads the pointer count through
 * getInstance() instead of calling MotionEvent directly.
 */
package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;

public abstract class LegacyDataProvider {
   private static LegacyDataProvider sInstance;

   /**
    * Creates the instance on the first call and caches it in sInstance, so the API level is
    * checked only once and later calls return the same object.
    */
   public static LegacyDataProvider getInstance() {
      LegacyDataProvider instance = sInstance;
      if (instance == null) {
         int sdkVersion = Build.VERSION.SDK_INT;
         // For example, an API 4 device gets SingleTouchCompat, an API 10 device gets
         // BasicTouchCompat, and API 11 or later gets HardwareTouchCompat.
         if (sdkVersion <= Build.VERSION_CODES.DONUT) {
            instance = new LegacyDataProvider.SingleTouchCompat();
         } else if (sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            instance = new LegacyDataProvider.BasicTouchCompat();
         } else {
            instance = new LegacyDataProvider.HardwareTouchCompat();
         }

         sInstance = instance;
      }

      return sInstance;
   }

   public abstract NMapScaleGestureDetector createScaleDetector(Context context, Rect rect);

   /**
    * Delegates to the abstract factory, which returns null on the single-touch variant, so callers
    * must handle a missing detector.
    */
   public NMapScaleGestureDetector createScaleGestureDetector(Context context, Rect rect) {
      return this.createScaleDetector(context, rect);
   }

   public abstract boolean supportsCanvasScale(Canvas canvas);

   public abstract boolean isCanvasAccelerated(Canvas canvas);

   public abstract int getPointerCount(MotionEvent event);

   private static class BasicTouchCompat extends LegacyDataProvider {
      private BasicTouchCompat() {
      }

      @Override
      public boolean isCanvasAccelerated(Canvas canvas) {
         return false;
      }

      @Override
      public boolean supportsCanvasScale(Canvas canvas) {
         return false;
      }

      @Override
      public NMapScaleGestureDetector createScaleDetector(Context context, Rect rect) {
         return new NMapScaleGestureDetector(context, rect);
      }

      @Override
      public int getPointerCount(MotionEvent event) {
         return event.getPointerCount();
      }
   }

   private static class HardwareTouchCompat extends LegacyDataProvider {
      private HardwareTouchCompat() {
      }

      @Override
      public int getPointerCount(MotionEvent event) {
         return event.getPointerCount();
      }

      @Override
      public NMapScaleGestureDetector createScaleDetector(Context context, Rect rect) {
         return new NMapScaleGestureDetector(context, rect);
      }

      @Override
      public boolean isCanvasAccelerated(Canvas canvas) {
         return canvas.isHardwareAccelerated();
      }

      @Override
      public boolean supportsCanvasScale(Canvas canvas) {
         // Scaled canvas drawing is reported as supported exactly when the canvas is hardware
         // accelerated.
         return this.isCanvasAccelerated(canvas);
      }
   }

   private static class SingleTouchCompat extends LegacyDataProvider {
      private SingleTouchCompat() {
      }

      @Override
      public boolean isCanvasAccelerated(Canvas canvas) {
         return false;
      }

      @Override
      public boolean supportsCanvasScale(Canvas canvas) {
         return false;
      }

      @Override
      public NMapScaleGestureDetector createScaleDetector(Context context, Rect rect) {
         // Null here means pinch scaling is unavailable on this variant.
         return null;
      }

      @Override
      public int getPointerCount(MotionEvent event) {
         // Reports one pointer for every event, so MapRotator remaps every touch as single-touch
         // on these devices.
         return 1;
      }
   }
}
