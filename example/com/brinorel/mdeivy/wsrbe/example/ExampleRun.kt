package com.brinorel.mdeivy.wsrbe.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs the example game against the platform stand-in: the SDK starts, the player opens the login
 * screen. Each callback the game hears is printed; the last screen is saved as
 * target/example-game.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
        GameDevice.server().reset()
        val game = GameDevice.start()
        GameDevice.tap(game, "Log in")
        val screen = GameDevice.follow() ?: game
        GameDevice.idleUntil("the login screen") { true }
        GameDevice.screenshot(screen, File("target/example-game.png"))
        println("example run: screen saved as target/example-game.png")
    }
}
