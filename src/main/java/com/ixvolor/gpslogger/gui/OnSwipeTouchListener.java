/*
 * Turns raw touch events on a view into callbacks for pinch zoom, fling, single tap, long press
 * and any other event, which subclasses implement. Each event goes first to a scale detector, then
 * to a gesture detector, then to onTouchOtherEvent. The listener reports the event as handled only
 * when all three return true.
 */
package com.ixvolor.gpslogger.gui;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    private static final String LOG_TAG = "OnSwipeTouchListener";

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGesture;
    /**
     * Time in milliseconds of the latest scale begin or scale step, or -1 after a scale ends;
     * volatile, so reads on other threads see the newest value.
     */
    private volatile long isScalingTs=0;


    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        scaleGesture = new ScaleGestureDetector(ctx, new ScaleListener());

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent arg0) {
            // Returning true marks the down event as handled, which onTouch needs before
            // ACTION_DOWN can return true and the view keeps getting the rest of the gesture.
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Only the end event's position is passed on. Any exception from the subclass is
                // logged and dropped, and the fling is never reported as consumed.
                onFlingXY(e2.getX(), e2.getY(), velocityX, velocityY);

                return false;
            }
            catch (Exception ex) {
                Log.d(LOG_TAG, "", ex);
                return false;
            }
        }



        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return onSingleCickEvent(e);
        }


        @Override public void onLongPress(MotionEvent e) {
            onLongPressEvent(e);
        }



    }

    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float count = 0;
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            isScalingTs=System.currentTimeMillis();
            // onZoom fires only while the detector reports that a scale is in progress.
            if (detector.isInProgress()) {
                onZoom(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor(),detector.getPreviousSpan(),detector.getCurrentSpan());

            }

            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScalingTs=System.currentTimeMillis();
            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScalingTs=-1;
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Each result goes into a local first, so all three handlers see every event; a single &&
        // chain would skip the later handlers after a false.
        boolean r1= scaleGesture.onTouchEvent(event);
        boolean r2= gestureDetector.onTouchEvent(event);
        // onTouchOtherEvent gets every event as well, e.g. touch-up events the detectors do not handle.
        boolean r3=onTouchOtherEvent(event);
        return r1&&r2&&r3;
    }

    public abstract void onZoom(float focusX, float focusY, float scaleFactor, float prevSpan, float spanSum);

    public abstract void onFlingXY(float x, float y, float velocityX, float  velocityY);

    public abstract boolean onSingleCickEvent(MotionEvent e);

    public abstract boolean onTouchOtherEvent(MotionEvent event);

    public abstract void onLongPressEvent(MotionEvent e);
}
