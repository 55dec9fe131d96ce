// Stand-in for the engine's CoronaRuntimeTaskDispatcher: send may be called from any thread and
// runs the task later on the runtime's thread, which here is the main (UI) thread.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(LuaState L) {
        runtime = CoronaRuntime.of(L);
    }

    public void send(CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LuaState L = runtime.getLuaState();
            int top = L.getTop();
            try {
                task.executeUsing(runtime);
            } finally {
                L.setTop(top);
            }
        });
    }
}
