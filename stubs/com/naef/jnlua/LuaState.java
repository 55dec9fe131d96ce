// Stand-in for jnlua's LuaState, written for this project: the Lua work is handed to LuaJ (pure Java,
// so it runs on Arm and x86 alike). It keeps jnlua's value stack with one frame per Java function
// call: index 1 is the frame's first argument, negative indexes count down from the top, and an
// index outside the frame throws IllegalArgumentException, except in the type queries (isTable,
// isString, isFunction), which answer false there, as jnlua's do. Indexing a value that is not a
// table raises Lua's own error.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    /** The pseudo-index of the registry table, where references live. */
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    /**
     * A plain table of its own, unlike jnlua's: Lua code, as through debug.getregistry, never sees
     * it.
     */
    private final LuaTable registry = new LuaTable();
    private final List<LuaValue> stack = new ArrayList<>();
    /** Where the current Java function's frame starts in the stack. */
    private int base;

    // -- the stack

    public int getTop() {
        return stack.size() - base;
    }

    public void setTop(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("illegal top " + index);
        }
        while (getTop() > index) {
            stack.remove(stack.size() - 1);
        }
        while (getTop() < index) {
            stack.add(LuaValue.NIL);
        }
    }

    public void pop(int count) {
        if (count < 0 || count > getTop()) {
            throw new IllegalArgumentException("illegal count " + count);
        }
        setTop(getTop() - count);
    }

    /** Moves the top value into the given position, shifting the values above it up. */
    public void insert(int index) {
        int slot = slot(index);
        stack.add(slot, stack.remove(stack.size() - 1));
    }

    public void pushValue(int index) {
        stack.add(value(index));
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    /** Pushes nil for null. */
    public void pushString(String s) {
        stack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushNil() {
        stack.add(LuaValue.NIL);
    }

    public void pushJavaFunction(JavaFunction function) {
        stack.add(wrap(function));
    }

    public void newTable(int arrayCount, int recordCount) {
        stack.add(new LuaTable(arrayCount, recordCount));
    }

    // -- reading values

    public boolean isTable(int index) {
        return valid(index) && value(index).istable();
    }

    public boolean isString(int index) {
        return valid(index) && value(index).isstring();
    }

    public boolean isFunction(int index) {
        return valid(index) && value(index).isfunction();
    }

    /** The string (or number) at the index as a string, else null. */
    public String toString(int index) {
        LuaValue v = value(index);
        return v.isstring() ? v.tojstring() : null;
    }

    public int length(int index) {
        return value(index).rawlen();
    }

    public void checkType(int index, LuaType type) {
        LuaValue v = value(index);
        if (v.type() != type.ordinal()) {
            throw new LuaError("bad argument #" + index + " (" + type.name().toLowerCase() + " expected, got "
                + v.typename() + ")");
        }
    }

    // -- tables

    public void getField(int index, String key) {
        stack.add(value(index).get(key));
    }

    /** t[key] = the top value, which is popped; t is at the index. */
    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, popValue());
    }

    public void rawGet(int index, int key) {
        stack.add(value(index).rawget(key));
    }

    public void rawSet(int index, int key) {
        LuaValue table = value(index);
        table.rawset(key, popValue());
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    /** Pops the top value into the table at the index under a new integer key; nil gives -1. */
    public int ref(int index) {
        LuaValue table = value(index);
        LuaValue v = popValue();
        if (v.isnil()) {
            return -1;
        }
        // Unlike luaL_ref's free list, the key is the table's length plus one.
        int ref = table.rawlen() + 1;
        table.rawset(ref, v);
        return ref;
    }

    public void unref(int index, int ref) {
        value(index).rawset(ref, LuaValue.NIL);
    }

    /**
     * Sets the global module name (dotted names nest, existing tables are kept) to a table of the
     * functions, and leaves that table on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        // Unlike jnlua, package.loaded is left unset, so require does not find the module.
        LuaValue table = globals;
        for (String part : moduleName.split("\\.")) {
            LuaValue next = table.get(part);
            if (next.isnil()) {
                next = new LuaTable();
                table.set(part, next);
            }
            table = next;
        }
        for (NamedJavaFunction function : functions) {
            table.set(function.getName(), wrap(function));
        }
        stack.add(table);
    }

    // -- running Lua

    /** Compiles the chunk and pushes it as a function; a syntax error is a LuaError. */
    public void load(String chunk, String chunkName) {
        // jnlua raises LuaSyntaxException here instead.
        stack.add(globals.load(chunk, chunkName));
    }

    /** Calls the function below the argCount arguments on top, leaving returnCount results. */
    public void call(int argCount, int returnCount) {
        int function = slot(-(argCount + 1));
        LuaValue[] args = stack.subList(function + 1, stack.size()).toArray(new LuaValue[0]);
        LuaValue f = stack.get(function);
        truncate(function);
        // Errors leave as LuaJ's LuaError, not jnlua's LuaRuntimeException.
        Varargs results = f.invoke(LuaValue.varargsOf(args));
        // A negative returnCount, as jnlua's MULTRET, pushes nothing here; jnlua pushes every
        // result.
        for (int i = 1; i <= returnCount; i++) {
            stack.add(results.arg(i));
        }
    }

    // -- inside

    private LuaValue wrap(JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int callerBase = base;
                base = stack.size();
                try {
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    int count = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size())
                        .toArray(new LuaValue[0]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e);
                } finally {
                    truncate(base);
                    base = callerBase;
                }
            }
        };
    }

    private boolean valid(int index) {
        return index == REGISTRYINDEX || (index != 0 && Math.abs(index) <= getTop());
    }

    private int slot(int index) {
        if (index == REGISTRYINDEX || !valid(index)) {
            throw new IllegalArgumentException("illegal index " + index);
        }
        return index > 0 ? base + index - 1 : stack.size() + index;
    }

    private LuaValue value(int index) {
        return index == REGISTRYINDEX ? registry : stack.get(slot(index));
    }

    private LuaValue popValue() {
        return stack.remove(slot(-1));
    }

    private void truncate(int size) {
        stack.subList(size, stack.size()).clear();
    }
}
