/*
 * Reduces a reply to one CountedFlag keyed by requestId. A success carries the payload as text
 * through String.valueOf; anything else carries a message, either the network-error text or the
 * server's.
 */
package app.shared.lib.callback;

import app.event.CountedFlag;
import app.event.NetworkMessage;

import com.dormenix.operator.api.bean.BaseResult;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts CountedFlag(requestId, ok, label): the label is the result text when ok (the new avatar
 * URL for an upload), the server's message otherwise.
 */
public class ResultCallback<T> implements Callback<BaseResult<T>> {
    public final int requestId;

    public ResultCallback(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public void onFailure(Call<BaseResult<T>> call, Throwable t) {
        EventBus.getDefault().post(new CountedFlag(requestId, false, NetworkMessage.createNetworkError().text));
    }

    @Override
    public void onResponse(Call<BaseResult<T>> call, Response<BaseResult<T>> response) {
        BaseResult<T> result = response.body();
        if (result == null) {
            // An empty body is handled as a transport failure; onFailure never reads its
            // Throwable, so the null passed here is never touched.
            onFailure(call, null);
        } else if (result.ok && result.result != null) {
            EventBus.getDefault().post(new CountedFlag(requestId, true, String.valueOf(result.result)));
        } else {
            // Also reached when ok is true but result is null; the flag then says true and carries
            // the server's message.
            EventBus.getDefault().post(new CountedFlag(requestId, result.ok, result.message));
        }
    }
}
