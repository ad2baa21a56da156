/*
 * Turns a Retrofit reply into exactly one IdResult event stamped with the request's reqId, so a
 * subscriber can tell its own reply apart. A transport failure, empty body, not-ok result or
 * missing payload all collapse into a fresh IdResult.
 */
package app.common.core.callback;

import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.IdResult;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts the IdResult of a new application tagged with reqId; any failure posts one with id 0.
 */
public class CodeCallback implements Callback<BaseResult<IdResult>> {
    public final int reqId;

    public CodeCallback(int reqId) {
        this.reqId = reqId;
    }

    @Override
    public void onFailure(Call<BaseResult<IdResult>> call, Throwable t) {
        post(new IdResult());
    }

    @Override
    public void onResponse(Call<BaseResult<IdResult>> call, Response<BaseResult<IdResult>> response) {
        BaseResult<IdResult> result = response.body();
        post(result != null && result.ok && result.result != null ? result.result : new IdResult());
    }

    private void post(IdResult result) {
        // Stamping happens here for both paths, and overwrites whatever reqId the server's object
        // held.
        result.reqId = reqId;
        EventBus.getDefault().post(result);
    }
}
