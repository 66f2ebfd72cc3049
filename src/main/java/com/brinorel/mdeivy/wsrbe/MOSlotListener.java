package com.brinorel.mdeivy.wsrbe;

import java.util.Map;

/**
 * Receives the messages sent to a slot registered with WSRBEU.slotRegister, on the main thread.
 */
public interface MOSlotListener {
    void slotHandled(String aId, Map<String, Object> aArgs);
}
