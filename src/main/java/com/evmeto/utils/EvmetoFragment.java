package com.evmeto.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class EvmetoFragment extends Fragment {
    public ApiRequest mApiRequest;

    /*
     * Interface for handling interaction and switching between fragments in a
     * container
     */
    protected OnFragmentChangeListener mListener;

    /*
     * Called when the fragment is attached to its parent activity, we setup the
     * fragment change listener here
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the activity as the FragmentChangeListener, so we can send the
            // selected event back to the parent Activity for processing
            mListener = (OnFragmentChangeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface,
            // throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentChangeListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener keeps a pending request task from calling back into this destroyed
        // fragment. The task itself keeps running.
        if (mApiRequest != null) {
            mApiRequest.setApiFinishListener(null);
            mApiRequest = null;
        }
        // Dropped so the destroyed fragment no longer holds the host activity.
        mListener = null;
    }
}
