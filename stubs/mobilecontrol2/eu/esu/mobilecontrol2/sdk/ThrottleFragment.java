/*
 * Small stand-in for the ESU MobileControl II device SDK, written for RTDrive from its callers in
 * MainActivity: the motorised throttle knob (positions 0..255) and its button. The device's input
 * is turnKnob.
 */
package eu.esu.mobilecontrol2.sdk;

import android.support.v4.app.Fragment;

public class ThrottleFragment extends Fragment {

    public interface OnThrottleListener {
        void onPositionChanged(int position);

        void onButtonDown();

        void onButtonUp();
    }

    private OnThrottleListener mOnThrottleListener;
    private int mPosition;

    /** The knob starts at zeroPosition. */
    public static ThrottleFragment newInstance(int zeroPosition) {
        ThrottleFragment fragment = new ThrottleFragment();
        fragment.mPosition = zeroPosition;
        return fragment;
    }

    public void setOnThrottleListener(OnThrottleListener listener) {
        mOnThrottleListener = listener;
    }

    /** The motor moves the knob; the listener is not told, as the hand did not move it. */
    public void moveThrottle(int position) {
        checkPosition(position);
        mPosition = position;
    }

    /** Where the knob stands now. */
    public int getPosition() {
        return mPosition;
    }

    /** The device: a hand turns the knob to position. */
    public void turnKnob(int position) {
        checkPosition(position);
        mPosition = position;
        if (mOnThrottleListener != null) {
            mOnThrottleListener.onPositionChanged(position);
        }
    }

    private static void checkPosition(int position) {
        if (position < 0 || position > 255) {
            throw new IllegalArgumentException("position must be 0..255: " + position);
        }
    }
}
