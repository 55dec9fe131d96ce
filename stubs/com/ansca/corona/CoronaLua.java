// Stand-in for the engine's CoronaLua helpers: listener checks, registry references and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
    public static final int REFNIL = -1;

    private CoronaLua() {
    }

    /** True for a function, or a table with a function field named after the event. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        if (L.isFunction(index)) {
            return true;
        }
        if (!L.isTable(index)) {
            return false;
        }
        L.getField(index, eventName);
        boolean listener = L.isFunction(-1);
        L.pop(1);
        return listener;
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        if (ref != REFNIL) {
            L.unref(LuaState.REGISTRYINDEX, ref);
        }
    }

    /** Pushes {name = eventName}. */
    public static void newEvent(LuaState L, String eventName) {
        L.newTable(0, 1);
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /**
     * Pops the event on top and calls the listener with it (a table listener as
     * t[event.name](t, event)), leaving nresults results; with REFNIL it only pops the event.
     */
    public static void dispatchEvent(LuaState L, int listenerRef, int nresults) {
        if (listenerRef == REFNIL) {
            L.pop(1);
            return;
        }
        L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
        if (L.isTable(-1)) {
            L.getField(-2, "name");
            String eventName = L.toString(-1);
            L.pop(1);
            L.getField(-1, eventName);
            L.insert(-3);
            L.insert(-2);
            L.call(2, nresults);
        } else {
            L.insert(-2);
            L.call(1, nresults);
        }
    }
}
