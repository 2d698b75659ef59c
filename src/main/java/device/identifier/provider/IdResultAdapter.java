package device.identifier.provider;

import device.identifier.IdCallback;
import device.identifier.IdInfo;
import device.identifier.IdResult;

/**
 * Wraps the user callback and converts the id info into a result
 */
public final class IdResultAdapter implements IdCallback {

    // User Call
    private IdCallback delegate;

    public IdResultAdapter(IdCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * Callback processing
     *
     * @param ids call result
     */
    @Override
    public final void onResult(final IdInfo ids) {
        // A null info is forwarded as null, so the user callback still fires.
        if (ids == null) {
            if (delegate != null) {
                delegate.onResult(null);
            }
            return;
        }
        final IdResult result = new IdResult();
        result.oaid = ids.getOaid();
        result.aaid = ids.getAaid();
        // Results built here always have limited false and source 2. With a null delegate the
        // result is dropped.
        result.limited = false;
        result.source = 2;
        if (delegate != null) {
            delegate.onResult(result);
        }
    }
}
