/*
 * Feeds touch events from a view to a RotationGestureDetector and, on each rotation it reports,
 * stores the detector's angle and calls onRotateView. Subclasses override the empty onRotateView
 * and read the latest angle through mAngle(); the protected constructor means only subclasses can
 * create it.
 */
package com.zalvotra.modealcards.util.listener;

import android.view.MotionEvent;
import android.view.View;

import com.zalvotra.modealcards.util.detector.RotationGestureDetector;

public class RotationListener implements View.OnTouchListener {

    private final RotationGestureDetector rotationGestureDetector;
    private float mAngle;


    protected RotationListener() {
        rotationGestureDetector = new RotationGestureDetector(new GestureRotationListener());

    }

    public void onRotateView() {
    }

    protected float mAngle() {
        return mAngle;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return rotationGestureDetector.onTouchEvent(event);
    }

    private final class GestureRotationListener implements RotationGestureDetector.OnRotationGestureListener {

        @Override
        public void OnRotation(RotationGestureDetector rotationDetector) {
            // The lock is the inner listener object, so it serializes rotation updates only, not
            // reads through mAngle().
            synchronized (this) {
                mAngle = rotationDetector.getAngle();
                onRotateView();
            }
        }
    }
}
