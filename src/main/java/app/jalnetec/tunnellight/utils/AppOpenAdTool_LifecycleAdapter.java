/*
 * Routes process lifecycle events to AppOpenAdTool: ON_START calls onStart and ON_STOP calls
 * onStop, and other events do nothing.
 */
package app.jalnetec.tunnellight.utils;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Forwards process lifecycle events to the annotated methods of AppOpenAdTool.
 */
public class AppOpenAdTool_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenAdTool mReceiver;

    AppOpenAdTool_LifecycleAdapter(AppOpenAdTool receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The receiver has no ON_ANY method, so the ON_ANY pass returns early.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // When a logger is given, the method runs only if the logger approves the call.
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                mReceiver.onStop();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                mReceiver.onStart();
            }
        }
    }
}
