/*
 * Checks two delivery paths of the shared WSRBEU object on their own, without the game or server.
 * Events go synchronously to listeners in registration order, and delivery stops at the first
 * listener that returns true. Slot messages are queued for the main looper and delivered only
 * while the slot is still registered.
 */
package com.brinorel.mdeivy.wsrbe

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WSRBEUEventsTest {

    @Test
    fun eventsReachListenersInOrderUntilOneClaimsIt() {
        val bus = WSRBEU.shared()
        val heard = mutableListOf<String>()
        // Listener b claims the event, so c must never hear it.
        val listeners = listOf("a" to false, "b" to true, "c" to false).map { (tag, claims) ->
            object : KGEventListener {
                override fun eventTriggered(aEvent: KGEvent?): Boolean {
                    heard.add(tag + ":" + aEvent!!.name)
                    return claims
                }
            }
        }
        listeners.forEach { bus.addListener(it) }
        // The bus is a shared singleton, so the listeners are removed even on failure to keep them
        // out of other tests.
        try {
            bus.trigger(KGEvent(this, "test.event"))
            assertEquals(listOf("a:test.event", "b:test.event"), heard)
        } finally {
            listeners.forEach { bus.removeListener(it) }
        }
    }

    @Test
    fun slotMessagesReachTheListenerOnTheMainLooperUntilUnregistered() {
        val bus = WSRBEU.shared()
        val got = mutableListOf<Pair<String?, Map<String, Any?>?>>()
        bus.slotRegister("test.slot", MOSlotListener { id, args ->
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            got.add(id to args)
        })

        assertTrue(bus.slotMessage("test.slot", mapOf("k" to 1)))
        // slotMessage only queues the delivery; nothing arrives until the main looper runs.
        assertTrue("delivery waits for the main looper", got.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("test.slot" to mapOf("k" to 1)), got)

        // A message still queued when the slot goes away is dropped, and later ones are refused.
        assertTrue(bus.slotMessage("test.slot", mapOf("k" to 2)))
        // Unregistering drops the queued k=2 message and makes k=3 return false, so one delivery
        // is all.
        bus.slotUnregister("test.slot")
        assertFalse(bus.slotMessage("test.slot", mapOf("k" to 3)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, got.size)
    }
}
