/*
 * Reuses DetailCallback's error handling and changes only delivery: a successful payload is posted
 * sticky instead of plain.
 */
package app.callback;

import app.common.core.callback.DetailCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * A DetailCallback whose payload is posted sticky, for subscribers that may register after the
 * reply.
 */
public class ResponseCallback<T> extends DetailCallback<T> {

    @Override
    protected void deliver(T payload) {
        EventBus.getDefault().postSticky(payload);
    }
}
