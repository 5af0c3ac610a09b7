/*
 * Tracks at most two pointers through the raw touch stream and reports the angle between the line
 * joining them when the second went down and the line joining them now. The pointer ids and the
 * starting coordinates are shared state kept between calls to onTouchEvent. They must see the
 * whole gesture from ACTION_DOWN on, since the first id is only taken there. Each move recomputes
 * the angle and calls the listener.
 */
package com.zalvotra.modealcards.util.detector;

import android.view.MotionEvent;

/**
 * Detects a two-finger rotation. The angle is the signed turn, in degrees, of the line between the
 * two fingers since the second finger went down; the listener hears every change while both are
 * down.
 */
public class RotationGestureDetector {

    private static final int INVALID_POINTER_ID = -1;
    /**
     * sX and sY hold the first pointer's start and fX and fY the second's, both taken at
     * ACTION_POINTER_DOWN.
     */
    private float fX, fY, sX, sY;
    private int ptrID1, ptrID2;
    private float mAngle;
    private OnRotationGestureListener mListener;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
        ptrID1 = INVALID_POINTER_ID;
        ptrID2 = INVALID_POINTER_ID;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ptrID1 = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                ptrID2 = event.getPointerId(event.getActionIndex());
                // Start positions are kept only when a first pointer is known; otherwise later
                // moves cannot report, because ptrID1 stays invalid.
                if (ptrID1 != INVALID_POINTER_ID) {
                    sX = event.getX(event.findPointerIndex(ptrID1));
                    sY = event.getY(event.findPointerIndex(ptrID1));
                    fX = event.getX(event.findPointerIndex(ptrID2));
                    fY = event.getY(event.findPointerIndex(ptrID2));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // findPointerIndex returns -1 for an id that is not in this event, so a move that
                // lacks either tracked pointer is ignored.
                if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID
                        && event.findPointerIndex(ptrID1) >= 0 && event.findPointerIndex(ptrID2) >= 0) {
                    float nsX = event.getX(event.findPointerIndex(ptrID1));
                    float nsY = event.getY(event.findPointerIndex(ptrID1));
                    float nfX = event.getX(event.findPointerIndex(ptrID2));
                    float nfY = event.getY(event.findPointerIndex(ptrID2));
                    // The angle is measured against the positions at pointer-down, not at the last
                    // move, so it is the whole turn so far.
                    mAngle = angleBetweenLines(fX, fY, sX, sY, nfX, nfY, nsX, nsY);
                    if (mListener != null) {
                        mListener.OnRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ptrID1 = INVALID_POINTER_ID;
                ptrID2 = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // If the first pointer lifts, the second takes its place. ptrID2 is cleared either
                // way, so no angle is reported until another pointer goes down and new start
                // positions are taken.
                if (event.getPointerId(event.getActionIndex()) == ptrID1) {
                    ptrID1 = ptrID2;
                }
                ptrID2 = INVALID_POINTER_ID;
                break;
        }
        // Every event is consumed, whatever its action.
        return true;
    }

    private float angleBetweenLines(float fX, float fY, float sX, float sY, float nfX, float nfY, float nsX, float nsY) {
        // Example: first finger at (100,100), second at (300,100) gives atan2(0,200) = 0. The
        // second finger moving to (100,300) gives atan2(200,0) = 90°, so the result is 0 − 90 =
        // −90.
        float angle1 = (float) Math.atan2(fY - sY, fX - sX);
        float angle2 = (float) Math.atan2(nfY - nsY, nfX - nsX);
        // Java's % keeps the sign, so the remainder lies between -360 and 360. The two checks
        // below bring it into -180..180; for example 270 becomes -90 and -270 becomes 90.
        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return angle;
    }

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }
}
