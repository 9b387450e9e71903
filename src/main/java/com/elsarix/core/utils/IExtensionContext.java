package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What an extension's engine needs of the AIR side: the activity it runs in, and a way to send an
 * event to ActionScript.
 */
public interface IExtensionContext
{
    Activity getActivity();

    void dispatchEvent( String code, String data );
}
