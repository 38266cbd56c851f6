/*
 * Small stand-in for the ESU MobileControl II device SDK, written for RTDrive from its callers in
 * MainActivity: the stop key. The device's input is pressStopButton and releaseStopButton.
 */
package eu.esu.mobilecontrol2.sdk;

import android.support.v4.app.Fragment;

public class StopButtonFragment extends Fragment {

    public interface OnStopButtonListener {
        void onStopButtonDown();

        void onStopButtonUp();
    }

    private OnStopButtonListener mOnStopButtonListener;

    public static StopButtonFragment newInstance() {
        return new StopButtonFragment();
    }

    public void setOnStopButtonListener(OnStopButtonListener listener) {
        mOnStopButtonListener = listener;
    }

    /** The device: the stop key is pressed. */
    public void pressStopButton() {
        if (mOnStopButtonListener != null) {
            mOnStopButtonListener.onStopButtonDown();
        }
    }

    /** The device: the stop key is released. */
    public void releaseStopButton() {
        if (mOnStopButtonListener != null) {
            mOnStopButtonListener.onStopButtonUp();
        }
    }
}
