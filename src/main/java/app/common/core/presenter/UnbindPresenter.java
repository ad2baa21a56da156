/*
 * Backs the unbind dialog for one scanned code held together with its TrackActivity: confirm sends
 * an unbind request and lets ApiCallback report the reply on EventBus, and cancel sends nothing.
 */
package app.common.core.presenter;

import app.core.ApiClient;
import app.net.ApiCallback;
import app.view.callback.Marker;

import com.dormenix.operator.activity.TrackActivity;
import com.dormenix.operator.api.bean.QrCode;
import com.dormenix.operator.api.bean.UnbindRequest;

/**
 * The choice of the unbind dialog: confirm takes the goods out of their set and posts a
 * BaseResult with id 33 and params = the code, which TrackActivity then adds; cancel adds nothing.
 */
public class UnbindPresenter implements Marker {
    public final TrackActivity activity;
    public final QrCode qrCode;

    public UnbindPresenter(TrackActivity activity, QrCode qrCode) {
        this.activity = activity;
        this.qrCode = qrCode;
    }

    public void cancel() {
        // nothing was sent, so nothing is added
    }

    public void confirm() {
        ApiCallback<Object> callback = new ApiCallback<>(33);
        // The whole QrCode rides along as params, so the subscriber gets it back without the
        // presenter keeping any state.
        callback.params = qrCode;
        // activity.location is read at confirm time, not when the presenter was built.
        ApiClient.getInstance().service.unbindProduct(new UnbindRequest(qrCode.qrCode, activity.location)).enqueue(callback);
    }
}
