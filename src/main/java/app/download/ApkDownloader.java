/*
 * download, enqueue and request are one behaviour under three names: each enqueues the call with a
 * fresh DetailCallback. inflate has nothing to do with the calls.
 */
package app.download;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.common.core.callback.DetailCallback;

import com.dormenix.operator.api.bean.BaseResult;

import retrofit2.Call;

/**
 * Sends a call and posts its payload (result.result) on EventBus, as DetailCallback does; also
 * inflates list rows.
 */
public class ApkDownloader {

    public static <T> void download(Call<BaseResult<T>> call) {
        call.enqueue(new DetailCallback<>());
    }

    public static <T> void enqueue(Call<BaseResult<T>> call) {
        download(call);
    }

    public static <T> void request(Call<BaseResult<T>> call) {
        download(call);
    }

    public static View inflate(ViewGroup parent, @LayoutRes int layout, ViewGroup root, boolean attachToRoot) {
        // parent only supplies the Context; root and attachToRoot decide layout params and
        // attachment, as in LayoutInflater.inflate.
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attachToRoot);
    }
}
