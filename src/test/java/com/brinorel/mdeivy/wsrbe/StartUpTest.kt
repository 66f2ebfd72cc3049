package com.brinorel.mdeivy.wsrbe

import com.brinorel.mdeivy.wsrbe.example.GameDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartUpTest : GameTest() {

    @Test
    fun startUpSyncsTheConfigLoadsThePluginsAndReportsInitSuccess() {
        val game = GameDevice.start()

        assertEquals(listOf("initSuccess"), game.heard)
        val sdk = WSRBEU.shared()
        assertTrue(sdk.isRequestSuccessfully())
        assertEquals("10001", sdk.getValue("mosdk_morlia_app_id"))
        val plugins = sdk.getPluginIds().map { it.substringBeforeLast(".Plugin").substringAfterLast('.') }.toSet()
        assertEquals(setOf("ptkj", "gamecore", "resourceloader", "google", "facebook", "appsflyer",
            "wyzf", "aihelp", "floatwindow", "hytracker"), plugins)
        assertEquals("/platform/config/zzzinit", server.requests()[0].path)
    }
}
