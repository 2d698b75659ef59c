/*
 * Registers one broadcast receiver for connectivity changes, screen-on and a custom action, and
 * turns each received action into an integer code for every registered StateListener. The receiver
 * holds the dispatcher only weakly. Each listener call is submitted as its own task to the
 * dispatcher's executor, so listeners run off the receiving thread and their exceptions are logged
 * by SafeRunnable instead of propagating.
 */
package device.identifier.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import e.f.a.a.util.AppConfig;
import e.f.a.a.util.Logger;
import e.f.a.a.util.SafeRunnable;
import e.f.a.a.util.ThreadPools;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Dispatcher the system event of device status
 */
public final class ActionDispatcher {

    /**
     * Dispatching system event
     */
    private static final String[] actions = {ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_SCREEN_ON,
            "ld.intent.action.DISABLE_SAFE_MODE"};

    /**
     * Every entry in actions needs a code here: the code is unboxed into onAction's int, so a
     * missing entry would throw inside the task, where SafeRunnable only logs it.
     */
    private static final Map<String, Integer> actionCodes = new HashMap<String, Integer>();

    static {
        // Flag of the action
        actionCodes.put(ConnectivityManager.CONNECTIVITY_ACTION, 1);
        actionCodes.put(Intent.ACTION_SCREEN_ON, 2);
        actionCodes.put("ld.intent.action.DISABLE_SAFE_MODE", 3);
    }

    /**
     * event callback
     */
    final List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();

    /**
     * One executor per dispatcher; it receives one task per listener per broadcast.
     */
    private final ExecutorService executor = ThreadPools.newExecutor();

    /**
     * Each call registers a new receiver, so calling it twice delivers every broadcast twice. Only
     * senders holding AppConfig.permission are delivered, and the null scheduler means onReceive
     * runs on the context's main thread.
     */
    public final void register(final Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        for (final String action : actions) {
            intentFilter.addAction(action);
        }

        context.registerReceiver(new ActionReceiver(this), intentFilter, AppConfig.permission, null);
    }

    /**
     * System event handling
     */
    static final class ActionReceiver extends BroadcastReceiver {
        /**
         * The receiver stays registered with the context, so a strong reference here would keep
         * the dispatcher alive; once it is collected, broadcasts are only logged.
         */
        private final WeakReference<ActionDispatcher> owner;

        public ActionReceiver(
                final ActionDispatcher dispatcher) {
            owner = new WeakReference<ActionDispatcher>(dispatcher);
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final List<?> actionArray = Arrays.asList(actions);
            final String action = intent.getAction();
            Logger.info("onReceiver.action: " + action);
            // Guards against intents that reach the receiver without one of the three actions,
            // including a null action, which contains simply reports as absent.
            if (!actionArray.contains(action)) {
                Logger.debug(null);
                return;
            }
            ActionDispatcher dispatcher = owner.get();
            if (dispatcher != null) {
                // The copy-on-write list iterates over a snapshot, so listeners added or removed
                // during this loop do not affect the current broadcast.
                for (final StateListener listener : dispatcher.listeners) {
                    dispatcher.executor.submit(new SafeRunnable() {
                        @Override
                        public final void execute() {
                            // The action string is captured for the task, e.g. a screen-on
                            // broadcast delivers 2.
                            listener.onAction(actionCodes.get(action));
                        }
                    });
                }
            } else {
                Logger.debug(null);
            }
        }
    }

    /**
     * Listening call system status
     */
    public interface StateListener {
        /**
         * The state is 1 for connectivity, 2 for screen-on, or 3 for the custom action.
         */
        void onAction(final int state);
    }
}
