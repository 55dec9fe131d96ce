// Stand-in for the engine's CoronaEnvironment: the running CoronaActivity, the application context
// and the runtime listeners that the activity tells.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    private static final List<CoronaRuntimeListener> LISTENERS = new ArrayList<>();
    private static CoronaActivity coronaActivity;
    private static Context applicationContext;

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        LISTENERS.add(listener);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }

    static void setCoronaActivity(CoronaActivity activity) {
        coronaActivity = activity;
        if (activity != null) {
            applicationContext = activity.getApplicationContext();
        }
    }

    static List<CoronaRuntimeListener> runtimeListeners() {
        return LISTENERS;
    }
}
