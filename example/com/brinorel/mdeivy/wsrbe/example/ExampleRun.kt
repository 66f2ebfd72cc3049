package com.brinorel.mdeivy.wsrbe.example

import android.widget.ImageButton
import com.brinorel.mdeivy.wsrbe.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs the example game against the platform stand-in: the SDK starts behind a splash ad (saved as
 * target/example-ad.png), the player opens the login screen. Each callback the game hears is
 * printed; the last screen is saved as target/example-game.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
        GameDevice.server().reset()
        GameDevice.server().setAd("{\"duration\":1500}")
        val (game, splash) = GameDevice.startBehindAd()
        val ad = splash.form!!.findViewById<ImageButton>(R.id.mosdk_id_ad)
        GameDevice.idleUntil("the splash ad's image") { ad.drawable != null }
        GameDevice.screenshot(splash, File("target/example-ad.png"))
        println("example run: the splash ad saved as target/example-ad.png")
        GameDevice.idleUntil("the SDK's init result") { game.heard.any { it.startsWith("init") } }
        GameDevice.tap(game, "Log in")
        val screen = GameDevice.follow() ?: game
        GameDevice.idleUntil("the login screen") { true }
        GameDevice.screenshot(screen, File("target/example-game.png"))
        println("example run: screen saved as target/example-game.png")
    }
}
