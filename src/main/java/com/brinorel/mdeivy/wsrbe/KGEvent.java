package com.brinorel.mdeivy.wsrbe;

import java.util.EventObject;
import java.util.HashMap;

/**
 * An event that WSRBEU.trigger hands to each KGEventListener in turn. Its arguments live in a
 * map; a listener may also answer a query by putting its result into the same event.
 */
public class KGEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private String mName;
    private final HashMap<String, Object> mArgs = new HashMap<>();

    public KGEvent(Object aSource, String aName) {
        super(aSource);
        mName = aName;
    }

    public String getName() {
        return mName;
    }

    public void setmName(String aName) {
        mName = aName;
    }

    /**
     * The argument aKey, null when not set. Usable from Kotlin as event["key"].
     */
    public Object get(String aKey) {
        return mArgs.get(aKey);
    }

    public void put(String aKey, Object aValue) {
        mArgs.put(aKey, aValue);
    }
}
