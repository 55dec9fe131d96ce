// Stand-in for the engine's CoronaRuntime, written for this project: it owns the LuaState and adds
// the engine's plug-in loader to require, so that require "a.b" creates a.b.LuaLoader, calls it
// with the module name and takes its one result as the module.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.Map;
import java.util.WeakHashMap;

public class CoronaRuntime {
    private static final Map<LuaState, CoronaRuntime> RUNTIMES = new WeakHashMap<>();

    private final LuaState luaState = new LuaState();

    CoronaRuntime() {
        luaState.getGlobal("package");
        luaState.getField(-1, "searchers");
        luaState.pushJavaFunction(CoronaRuntime::findPlugin);
        luaState.rawSet(-2, luaState.length(-2) + 1);
        luaState.pop(2);
        synchronized (RUNTIMES) {
            RUNTIMES.put(luaState, this);
        }
    }

    public LuaState getLuaState() {
        return luaState;
    }

    static CoronaRuntime of(LuaState L) {
        synchronized (RUNTIMES) {
            return RUNTIMES.get(L);
        }
    }

    /** A package.searchers entry: the module's LuaLoader as its loader, or why there is none. */
    private static int findPlugin(LuaState L) {
        String module = L.toString(1);
        try {
            Class<?> loader = Class.forName(module + ".LuaLoader");
            L.pushJavaFunction((JavaFunction) loader.getDeclaredConstructor().newInstance());
        } catch (ClassNotFoundException e) {
            L.pushString("\n\tno plug-in class '" + module + ".LuaLoader'");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + module + ".LuaLoader", e);
        }
        return 1;
    }
}
