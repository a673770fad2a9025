/*
 * Sorts one stream of touch events into movement, taps, double taps and long presses. onTouchEvent
 * must see every event in order. Each call resets the per-event flags, so isScrolling and
 * isTapDetected describe only the latest event. Each down posts a 1500 ms long-press timer on the
 * given Handler, which movement past the slop or a release cancels. If the timer fires, the
 * gesture is marked as a long press and longPressAction runs when one is set.
 */
package com.nhn.android.maps;

import android.os.Handler;
import android.view.MotionEvent;

public class MapTouchTracker {
   protected MapTouchTracker(Handler handler) {
      this.handler = handler;
      this.longPressRunnable = new Runnable() {
         @Override
         public void run() {
            MapTouchTracker.this.onLongPressTimeout();
         }
      };
   }

   private final Handler handler;
   private final Runnable longPressRunnable;
   private Runnable longPressAction;
   private float prevDownX;
   private float prevDownY;
   private float downX;
   private float downY;
   private boolean moved;
   private boolean tapDetected;
   private float deltaX;
   private float deltaY;
   private long prevDownTime;
   private long downTime;
   private float lastY;
   private float lastX;
   private boolean longPressFired;
   private boolean tapCandidate;
   private boolean prevTapCandidate;
   private boolean doubleTapDetected;
   
   /**
    * Runs on the handler's thread. Clearing tapCandidate stops the release from counting as a tap,
    * and longPressFired makes later moves and the release be ignored.
    */
   private void onLongPressTimeout() {
      this.longPressFired = true;
      this.tapCandidate = false;
      Runnable action = this.longPressAction;
      if (action != null) {
         action.run();
      }

   }
   
   // actions: 0 down, 1 up, 2 move
   public void onTouchEvent(MotionEvent event) {
      int action = event.getAction();
      float y = event.getY();
      float x = event.getX();
      this.moved = false;
      this.tapDetected = false;
      this.doubleTapDetected = false;
      if (action != MotionEvent.ACTION_DOWN) {
         if (action != MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_MOVE && !this.longPressFired) {
               this.deltaX = this.lastX - x;
               this.deltaY = this.lastY - y;
               this.lastX = x;
               this.lastY = y;
               // The slop test sums the x and y distances from the down point. For example, 3 px
               // right and 3 px down gives 6, which is over 5, so the tap and the long press are
               // cancelled. Smaller moves still count as scrolling.
               if ((int)(Math.abs(x - this.downX) + Math.abs(y - this.downY)) > 5) {
                  this.tapCandidate = false;
                  this.handler.removeCallbacks(this.longPressRunnable);
               }

               this.moved = true;
            }
         } else if (this.longPressFired) {
            // A release after a long press only resets the flag and reports no tap.
            this.longPressFired = false;
         } else {
            if (this.tapCandidate) {
               long eventTime = event.getEventTime();
               // Measured from the previous down to this up, when that touch neither scrolled nor
               // long-pressed. The double-tap check comes first, so it wins over a single tap.
               if (this.prevTapCandidate && eventTime - this.prevDownTime < 600L) {
                  this.doubleTapDetected = true;
               } else if (eventTime - this.downTime < 300L) {
                  this.tapDetected = true;
               }
            }

            this.handler.removeCallbacks(this.longPressRunnable);
         }
      } else {
         this.lastX = x;
         this.lastY = y;
         // The current down is shifted into the previous slots before being overwritten, so the
         // double-tap check compares with the touch before this one.
         this.prevDownX = this.downX;
         this.prevDownY = this.downY;
         this.downX = x;
         this.downY = y;
         this.prevDownTime = this.downTime;
         this.downTime = event.getDownTime();
         this.prevTapCandidate = this.tapCandidate;
         this.tapCandidate = true;
         this.longPressFired = false;
         this.handler.removeCallbacks(this.longPressRunnable);
         // The down time uses the uptime clock, as postAtTime does, so the long press fires 1500
         // ms after the finger went down.
         this.handler.postAtTime(this.longPressRunnable, this.downTime + 1500L);
      }

   }
   
   public boolean isScrolling() {
      return this.moved;
   }
   
   public boolean isTapDetected() {
      return this.tapDetected;
   }
}
