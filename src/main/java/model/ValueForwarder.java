/*
 * Listener that stores each non-null result in the target item's value and then forwards it. Null
 * results are dropped, so neither the target nor the callback sees them.
 */
package model;

import app.callbacks.Listener;
import app.ui.ResultListener;

public final class ValueForwarder implements Listener<Object> {

    public final BaseItem target;
    public final Listener callback;

    public ValueForwarder(BaseItem target, ResultListener contentCallback) {
        this.target = target;
        this.callback = contentCallback;
    }

    @Override
    public void onResult(Object result) {
        if (result != null) {
            target.value = result;
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }
}
