/*
 * Requests Android runtime permissions through a UI-less fragment and hands the results to
 * ZalvovanS. getInstance finds the fragment by tag on the activity's FragmentManager, or adds one
 * and runs the transaction at once. Callers then pass permission names to acquirePermissions. The
 * platform answers through onRequestPermissionsResult, which forwards the arrays to
 * nativeOnAcquirePermissions and then logs each grant.
 */
package com.zalvovan.sknightsmmo.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Fragment controller class for permissions.
 */
public class PermissionsFragment extends Fragment {
    private static final String TAG = "PermissionsFragment";
    private static final String PERMISSION_TAG = "TAG_PermissionsFragment";
    private static final int PERMISSION_REQUEST_CODE = 1101;

    /**
     * Get the PermissionsFragment attached to the calling activity, attaching a new one if none exists.
     * @param _activity Calling activity attached to this fragment.
     * @return Instance of the fragment, or null if it could not be attached.
     */
    public static PermissionsFragment getInstance(Activity _activity) {

        FragmentManager m = _activity.getFragmentManager();

        // Looking up by tag makes repeated calls reuse one attached fragment instead of adding
        // duplicates.
        PermissionsFragment frag = (PermissionsFragment) m.findFragmentByTag(PERMISSION_TAG);

        if(frag == null) {
            try{
                Log.d(TAG, "Creating PlayGamesFragment");
                frag = new PermissionsFragment();
                FragmentTransaction t = m.beginTransaction();
                t.add(frag, PERMISSION_TAG);
                t.commit();
                // Running the transaction now means the fragment is attached when returned, so
                // requestPermissions can be called on it straight away.
                m.executePendingTransactions();
            }
            catch (Throwable t) {
                Log.e(TAG, "Cannot launch PermissionsFragment:" + t.getMessage(), t);
                // Any failure while adding yields null, so callers must check before calling
                // acquirePermissions.
                return null;
            }
        }

        return frag;
    }

    public void acquirePermissions(String[] request_list){
        Log.w(TAG, "acquirePermissions");
        // The request code identifies this request when the result comes back.
        requestPermissions(request_list, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity re-creation, so a pending result still reaches
        // this object.
        setRetainInstance(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.w(TAG, "onRequestPermissionsResult");

        // This is forwarded before the request-code check, so results from any request code,
        // including empty arrays, reach ZalvovanS.
        ZalvovanS.getInstance().nativeOnAcquirePermissions(permissions, grantResults);

        if( requestCode == PERMISSION_REQUEST_CODE && permissions.length > 0 ) {

            Log.w(TAG, "11111111111111111111");

            for( int ii=0; ii<permissions.length; ++ii ) {
                // grantResults is read at the same index as permissions.
                if( grantResults[ii] == PackageManager.PERMISSION_GRANTED ){
                    Log.w(TAG, "permission : " + permissions[ii] + "is granted." );
                }else{
                    Log.w(TAG, "permission : " + permissions[ii] + "is not granted." );
                }
            }
        }
    }
}
