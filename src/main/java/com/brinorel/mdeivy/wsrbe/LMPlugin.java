package com.brinorel.mdeivy.wsrbe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A plugin that WSRBEU builds by name through its public no-argument constructor. pluginId()
 * returns the plugin's class name, the key WSRBEU keeps it under.
 */
public interface LMPlugin {
    String pluginId();

    String pluginName();

    String pluginVersion();

    String pluginInVersion();

    /**
     * False makes the SDK's init fail.
     */
    boolean pluginInit(Context aContext);

    void pluginDestory();

    void pluginOnDestroy(Context aContext);

    /**
     * True stops the other plugins from hearing the app's resume.
     */
    boolean pluginActived(Context aContext);

    /**
     * True stops the other plugins from hearing the app's pause.
     */
    boolean pluginInactived(Context aContext);

    /**
     * True claims the intent.
     */
    boolean pluginNewIntent(Activity aActivity, Intent aIntent);

    /**
     * True claims the result.
     */
    boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData);
}
