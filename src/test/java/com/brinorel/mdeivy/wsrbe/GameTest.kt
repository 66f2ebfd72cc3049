package com.brinorel.mdeivy.wsrbe

import com.brinorel.mdeivy.wsrbe.example.GameDevice
import com.brinorel.mdeivy.wsrbe.floatwindow.FloatActionController
import com.brinorel.mdeivy.wsrbe.ui.QWActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.PlatformServer
import java.lang.reflect.Modifier
import java.util.Vector

/**
 * Base of the tests that run the SDK through the example game against the platform stand-in.
 * The SDK is a process-wide singleton while Robolectric keeps one class loader for many tests, so
 * before each test the SDK is put back in the state a new process finds it in, and the game's
 * Application starts it again.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GameTest {
    lateinit var server: PlatformServer

    @Before
    fun startServer() {
        server = GameDevice.server()
        server.reset()
        newProcess()
        RuntimeEnvironment.getApplication().onCreate()
    }

    fun newProcess() {
        val sdk = WSRBEU.shared()
        sdk.applicationDestroy()
        for (id in sdk.getPluginIds()) {
            sdk.getPlugin(id)?.pluginDestory()
        }
        val constructor = WSRBEU::class.java.getDeclaredConstructor()
        constructor.isAccessible = true
        val fresh = constructor.newInstance()
        for (field in WSRBEU::class.java.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            field.set(sdk, field.get(fresh))
        }
        val listeners = QWActivity::class.java.getDeclaredField("gListeners")
        listeners.isAccessible = true
        (listeners.get(null) as Vector<*>).clear()
        QWActivity.activity = null
        val layout = FloatActionController::class.java.getDeclaredField("mFloatLayout")
        layout.isAccessible = true
        layout.set(FloatActionController.sharedInstance(), null)
    }
}
