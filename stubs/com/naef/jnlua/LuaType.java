// Stand-in for jnlua's LuaType: the Lua value types, in the order of Lua's (and LuaJ's) type codes.
package com.naef.jnlua;

public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
