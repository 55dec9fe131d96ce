// Stand-in for the engine's CoronaRuntimeTask: work that CoronaRuntimeTaskDispatcher runs on the
// runtime's thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
