package com.brinorel.mdeivy.wsrbe.example

import android.app.Application
import com.brinorel.mdeivy.wsrbe.WSRBEU

/**
 * The example game's application: it starts the SDK, which then syncs its configuration when the
 * launcher activity (GameActivity) is created.
 */
class GameApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WSRBEU.shared().ApplicationInit(this)
    }
}
