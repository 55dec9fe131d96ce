// Stand-in for jnlua's JavaFunction: a Java function that Lua can call (see LuaState).
package com.naef.jnlua;

public interface JavaFunction {
    /** Reads its arguments from the LuaState, pushes its results and returns how many there are. */
    int invoke(LuaState luaState);
}
