// Stand-in for the engine's CoronaActivity, a plain host for the plug-in: it creates the
// CoronaRuntime, tells the runtime listeners of the runtime's life, and hands each activity result
// to the handler registered under its request code until it is unregistered.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {

    public interface OnActivityResultHandler {
        void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
    }

    private final Map<Integer, OnActivityResultHandler> resultHandlers = new HashMap<>();
    private int lastRequestCode;
    private CoronaRuntime runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.setCoronaActivity(this);
        runtime = new CoronaRuntime();
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onLoaded(runtime);
        }
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onStarted(runtime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onSuspended(runtime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onResumed(runtime);
        }
    }

    /** The runtime exits with the activity: its listeners hear onExiting once and are let go. */
    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onExiting(runtime);
        }
        CoronaEnvironment.runtimeListeners().clear();
        if (CoronaEnvironment.getCoronaActivity() == this) {
            CoronaEnvironment.setCoronaActivity(null);
        }
        super.onDestroy();
    }

    public CoronaRuntime getRuntime() {
        return runtime;
    }

    /** Returns a new request code, under which onActivityResult hands results to the handler. */
    public int registerActivityResultHandler(OnActivityResultHandler handler) {
        resultHandlers.put(++lastRequestCode, handler);
        return lastRequestCode;
    }

    /** Hands no more results to the handler. */
    public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
        resultHandlers.values().remove(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnActivityResultHandler handler = resultHandlers.get(requestCode);
        if (handler != null) {
            handler.onHandleActivityResult(this, requestCode, resultCode, data);
        }
    }
}
