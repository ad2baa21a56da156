/*
 * Maps every Retrofit outcome to at most one EventBus event. A transport failure or an empty body
 * posts EmptyHolder, a success hands the payload to deliver, and a rejected reply posts its
 * message as SingleText.
 */
package app.common.core.callback;

import app.event.EmptyHolder;
import app.event.SingleText;

import com.dormenix.operator.api.bean.BaseResult;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts the payload of a successful reply; failures go out as app.core.QrCodeCallback posts
 * them, and an expired session (-99) posts nothing.
 */
public class DetailCallback<T> implements Callback<BaseResult<T>> {

    @Override
    public void onFailure(Call<BaseResult<T>> call, Throwable t) {
        EventBus.getDefault().post(new EmptyHolder(t.getMessage()));
    }

    @Override
    public void onResponse(Call<BaseResult<T>> call, Response<BaseResult<T>> response) {
        BaseResult<T> result = response.body();
        if (result == null) {
            EventBus.getDefault().post(new EmptyHolder());
        } else if (result.ok && result.result != null) {
            deliver(result.result);
        } else if (result.code != -99) {
            // Also reached when ok is true but result is null; code -99 never gets here, so
            // nothing at all is posted for it.
            EventBus.getDefault().post(new SingleText(result.message));
        }
    }

    /**
     * Override point for delivery only: ResponseCallback posts sticky here, while the error paths
     * above stay the same.
     */
    protected void deliver(T payload) {
        EventBus.getDefault().post(payload);
    }
}
