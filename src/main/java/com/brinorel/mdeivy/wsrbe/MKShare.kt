package com.brinorel.mdeivy.wsrbe

import android.app.Activity
import android.os.Bundle

/**
 * A share service registered with WSRBEU.setShare for a QDShareType.
 */
interface MKShare {
    fun share(aActivity: Activity?, aParams: Bundle?)

    fun showFB(aActivity: Activity?, aUser: LTUser?)

    fun showActivityMode1View(aActivity: Activity?, aUser: LTUser?, aGameUser: TQGameUser?, aExtra: Any?)
}
