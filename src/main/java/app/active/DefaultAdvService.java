/*
 * Keeps the callback given at init and calls it on each activate. init must therefore run before
 * activate, or the call meets a null callback.
 */
package app.active;

import android.content.Context;

/**
 * Activation type 1: activate() queues the activation upload through the callback given at init.
 */
class DefaultAdvService implements AdvActiveService {

    private ActiveCallback callback;

    @Override
    public void init(Context context, ActiveCallback callBack) {
        this.callback = callBack;
    }

    @Override
    public void activate() {
        callback.onActivated();
    }
}
