package com.brinorel.mdeivy.wsrbe.example

import android.app.Application
import com.brinorel.mdeivy.wsrbe.RJGoogleStatusListener
import com.brinorel.mdeivy.wsrbe.WSRBEU
import com.brinorel.mdeivy.wsrbe.ZRError

/**
 * The example game's application: it starts the SDK, which then syncs its configuration when the
 * launcher activity (GameActivity) is created.
 */
class GameApplication : Application(), RJGoogleStatusListener {
    /** Whether Google's store service was set up, once the SDK has said. */
    var googleServerSetup: Boolean? = null

    override fun onCreate() {
        super.onCreate()
        WSRBEU.shared().ApplicationInit(this, this)
    }

    override fun onGoogleServerSetup(isSuccess: Boolean, aError: ZRError?) {
        println("game heard: onGoogleServerSetup $isSuccess ${aError ?: ""}")
        googleServerSetup = isSuccess
    }
}
