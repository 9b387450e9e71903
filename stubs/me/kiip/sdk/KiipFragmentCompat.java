// Stand-in for the Kiip SDK: the fragment that shows poptarts over the app's activity.
package me.kiip.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class KiipFragmentCompat
{
    private Activity activity;
    private DialogInterface.OnShowListener showListener;
    private DialogInterface.OnDismissListener dismissListener;

    public void onCreate( Bundle savedInstanceState )
    {
        Log.d( "KiipFragmentCompat", "created" );
    }

    public void onAttach( Activity activity )
    {
        this.activity = activity;
    }

    public void onDetach()
    {
        this.activity = null;
    }

    public void setOnShowListener( DialogInterface.OnShowListener listener )
    {
        showListener = listener;
    }

    public void setOnDismissListener( DialogInterface.OnDismissListener listener )
    {
        dismissListener = listener;
    }

    /** Shows the poptart over the attached activity; a null poptart shows nothing. */
    public void showPoptart( Poptart poptart )
    {
        if (poptart == null || activity == null) return;
        if (showListener != null) showListener.onShow( poptart );
        poptart.play();
        if (dismissListener != null) dismissListener.onDismiss( poptart );
    }
}
