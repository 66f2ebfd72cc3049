package com.brinorel.mdeivy.wsrbe

interface KGEventListener {
    /**
     * Returning true ends the dispatch: later listeners do not see the event.
     */
    fun eventTriggered(aEvent: KGEvent?): Boolean
}
