/*
 * Reports each reply as one BaseResult event tagged with requestId and the caller's params, so
 * subscribers can match it. Transport failures and empty bodies become a built result carrying the
 * network-error text.
 */
package app.net;

import app.event.NetworkMessage;

import com.dormenix.operator.api.bean.BaseResult;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts the whole BaseResult with id = requestId and the given params; a transport failure or an
 * empty body posts one with ok false and the network message.
 */
public class ApiCallback<T> implements Callback<BaseResult<T>> {
    public final int requestId;
    /**
     * The caller sets this before enqueue; it is read only when the reply arrives.
     */
    public Object params;

    public ApiCallback(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public void onFailure(Call<BaseResult<T>> call, Throwable t) {
        post(null);
    }

    @Override
    public void onResponse(Call<BaseResult<T>> call, Response<BaseResult<T>> response) {
        post(response.body());
    }

    private void post(BaseResult<T> result) {
        if (result == null) {
            result = new BaseResult<>();
            result.message = NetworkMessage.createNetworkError().text;
        }
        // The server's own object is stamped in place.
        result.id = requestId;
        result.params = params;
        EventBus.getDefault().post(result);
    }
}
