/*
 * Wraps the server's HTTP API: the constructor builds an OkHttp client with two interceptors and a
 * Retrofit proxy for WorkerApi, and each public method packs its arguments into a request bean and
 * sends one call. Replies take one of three routes: the list calls hand their Call to
 * ApkDownloader.download, approval, upload, binding and track calls enqueue ApiCallback or
 * ResultCallback keyed by requestId, and the captcha and login callbacks post their outcome on
 * EventBus. Every request carries the token stored in PrefsStore. Every reply that has a body is
 * parsed as BaseResult, and code -99 logs the session out through SessionManager. Callbacks run on
 * the main looper, and getInstance creates the shared client on first use.
 */
package app.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.download.ApkDownloader;
import app.event.FlaggedText;
import app.event.NetworkMessage;
import app.event.LoginExpireEvent;
import app.net.ApiCallback;
import app.shared.lib.callback.ResultCallback;
import app.net.ExcludeFromSerialization;
import app.net.worker.WorkerApi;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dormenix.operator.api.bean.AppoveRequest;
import com.dormenix.operator.api.bean.ApprovalListRequest;
import com.dormenix.operator.api.bean.ApprovedResult;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.BindBatchRequest;
import com.dormenix.operator.api.bean.CaptchaRequest;
import com.dormenix.operator.api.bean.Goods;
import com.dormenix.operator.api.bean.LoginRequest;
import com.dormenix.operator.api.bean.LoginResult;
import com.dormenix.operator.api.bean.MyApproveResult;
import com.dormenix.operator.api.bean.PendingResult;
import com.dormenix.operator.api.bean.QrCode;
import com.dormenix.operator.api.bean.TrackRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Created lazily by getInstance; the constructor is public too, so a separate client with its
     * own OkHttp and Retrofit objects can also be built.
     */
    public static ApiClient instance = null;

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Retrofit proxy for WorkerApi; each request method of this class makes exactly one call
     * through it.
     */
    public WorkerApi service;
    /**
     * Plain Gson that the session interceptor uses to peek at the reply code; request and reply
     * beans go through converterGson instead.
     */
    public Gson gson;

    public ApiClient() {
        gson = new Gson();

        // the session interceptor.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Added first, so this is the outer interceptor: chain.proceed runs the header interceptor
        // below plus the network call, and this one sees the final response.
        builder.addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            ResponseBody body = response.body();
            if (body == null)
                return response;
            MediaType mediaType = body.contentType();
            // string() reads and closes the whole body, which is why a fresh body is rebuilt from
            // content before returning; otherwise callers would get an already consumed body.
            String content = body.string();
            BaseResult result = null;
            try {
                // Any reply parses as BaseResult whatever its payload type; non-JSON text throws
                // JsonSyntaxException and empty text gives null, and both leave result null so the
                // reply passes on without a session check.
                result = gson.fromJson(content, BaseResult.class);
            } catch (JsonSyntaxException e) {
                // ignore error
            }
            // session expired.
            if (result != null && result.code == -99) {
                // Code -99 clears the stored session, then posts a sticky LoginExpireEvent so a
                // screen that subscribes later still receives it; the response itself still goes
                // on to the caller's callback.
                SessionManager.instance.logout();
                EventBus.getDefault().postSticky(new LoginExpireEvent());
            }

            body = ResponseBody.create(content, mediaType);
            return response.newBuilder().body(body).build();
        });

        // for app info.
        builder.addInterceptor(chain -> {
            Request original = chain.request();
            // Headers are set per request, so the token is read fresh each time and an empty token
            // header is sent when none is stored; header() replaces any same-named header, and
            // method and body carry over unchanged.
            Request request = original.newBuilder()
                    .header("token", PrefsStore.getInstance().prefs.getString("token", ""))
                    .header("platform", "android")
                    .header("version", "2.0.11")
                    .header("application", "worker-trace")
                    .method(original.method(), original.body())
                    .build();
            return chain.proceed(request);
        });

        OkHttpClient client = builder.build();
        // Fields annotated ExcludeFromSerialization are skipped both when beans are written into
        // request bodies and when replies are read into beans.
        Gson converterGson = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return f.getAnnotation(ExcludeFromSerialization.class) != null;
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();
        // The base URL comes from the system property api.base.url, with a fixed fallback when it
        // is unset.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(System.getProperty("api.base.url", "https://api.example"))
                .addConverterFactory(GsonConverterFactory.create(converterGson))
                // Replies reach their callbacks on the main thread, as Retrofit does by default on
                // a device; other hosts would otherwise run them on OkHttp's threads.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        service = retrofit.create(WorkerApi.class);
    }

    /**
     * Page size is fixed at 50, and the list type matches the endpoint. The call
     * goes to ApkDownloader.download, and nothing is returned here.
     */
    public void fetchPendingApprovals(int pageIndex, String keyword) {
        ApprovalListRequest request = new ApprovalListRequest(ApprovalListRequest.PENDING, pageIndex, 50, keyword);
        Call<BaseResult<PendingResult>> call = service.listPendingApprovals(request);
        ApkDownloader.download(call);
    }

    /**
     * Same flow as fetchPendingApprovals with the APPROVED list type; the call is neither enqueued
     * nor executed here, only passed to ApkDownloader.download.
     */
    public void fetchApprovedMaterials(int pageIndex, String keyword) {
        ApprovalListRequest request = new ApprovalListRequest(ApprovalListRequest.APPROVED, pageIndex, 50, keyword);
        Call<BaseResult<ApprovedResult>> call = service.listApprovedMaterials(request);
        ApkDownloader.download(call);
    }

    /**
     * Same flow for the MINE list type against listMyApplications.
     */
    public void fetchMyApplications(int pageIndex, String keyword) {
        ApprovalListRequest request = new ApprovalListRequest(ApprovalListRequest.MINE, pageIndex, 50, keyword);
        Call<BaseResult<MyApproveResult>> call = service.listMyApplications(request);
        ApkDownloader.download(call);
    }

    /**
     * requestId is not sent to the server; it only goes to ApiCallback alongside the call, while
     * approved and isNormal pass through as given.
     */
    public void approve(int requestId, long approvalId, int approved, int isNormal) {
        AppoveRequest request = new AppoveRequest(approvalId, approved, isNormal);
        Call<BaseResult<Object>> call = service.approveMaterial(request);
        call.enqueue(new ApiCallback(requestId));
    }

    public void uploadAvatar(int requestId, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] buff = stream.toByteArray();
        // The caller's bitmap is recycled once its bytes are copied, so it must not be drawn or
        // used after this call.
        bitmap.recycle();

        RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), buff);
        // Sent as the multipart form field "file" with file name "avatar.png"; the String result
        // goes to ResultCallback under requestId.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", "avatar.png", reqFile);

        Call<BaseResult<String>> call = service.uploadPersonImage(body);
        call.enqueue(new ResultCallback<>(requestId));
    }

    /**
     * Builds the same body as bindGoods but uses another endpoint and ResultCallback. An empty
     * goodsList sends an empty list, and duplicates are kept.
     */
    public void bindGoodsWithQrCode(int requestId, String qrCode, List<String> goodsList) {
        BindBatchRequest bindBatchRequest = new BindBatchRequest();
        bindBatchRequest.qrCode = qrCode;
        bindBatchRequest.list = new ArrayList<>();
        for (String id : goodsList) {
            bindBatchRequest.list.add(new Goods(id));
        }
        Call<BaseResult<Object>> call = service.bindLineToProduct(bindBatchRequest);
        call.enqueue(new ResultCallback<>(requestId));
    }

    /**
     * Same body as bindGoodsWithQrCode, sent to bindBatchToProduct with the reply handled by
     * ApiCallback; a null goodsList throws NullPointerException in the loop before any call is
     * made.
     */
    public void bindGoods(int requestId, String qrCode, List<String> goodsList) {
        BindBatchRequest bindBatchRequest = new BindBatchRequest();
        bindBatchRequest.qrCode = qrCode;
        bindBatchRequest.list = new ArrayList<>();
        for (String id : goodsList) {
            bindBatchRequest.list.add(new Goods(id));
        }
        Call<BaseResult<Object>> call = service.bindBatchToProduct(bindBatchRequest);
        call.enqueue(new ApiCallback(requestId));
    }

    /**
     * All arguments go into TrackRequest unchanged; the reply goes to ApiCallback under requestId.
     */
    public void submitTrack(int requestId, List<QrCode> goodsList, String startTime, String assignMedicine, String eliminate, int isStep) {
        TrackRequest trackRequest = new TrackRequest(goodsList, startTime, assignMedicine, eliminate, isStep);
        Call<BaseResult<Object>> call = service.bindProductTrace(trackRequest);
        call.enqueue(new ApiCallback(requestId));
    }

    public void requestCaptcha(String mobile) {
        CaptchaRequest request = new CaptchaRequest();
        request.phone = mobile;
        // No requestId here: the outcome is broadcast on EventBus, on the main thread given the
        // callback executor.
        Call<BaseResult<String>> call = service.requestCaptchaStep1(request);
        call.enqueue(new Callback<BaseResult<String>>() {
            @Override
            public void onFailure(Call<BaseResult<String>> call, Throwable t) {
                EventBus.getDefault().post(NetworkMessage.createNetworkError());
            }

            @Override
            public void onResponse(Call<BaseResult<String>> call, retrofit2.Response<BaseResult<String>> response) {
                // Retrofit gives a null body for non-2xx replies, which is handled the same as a
                // transport failure.
                BaseResult<String> result = response.body();
                if (result == null) {
                    EventBus.getDefault().post(NetworkMessage.createNetworkError());
                } else {
                    // FlaggedText carries ok with either the result string on success or the
                    // server's message on failure, so one subscriber handles both cases.
                    EventBus.getDefault().post(new FlaggedText(result.ok, result.ok ? result.result : result.message));
                }
            }
        });
    }

    /**
     * Same three outcomes as login: a network error, a NetworkMessage with the server's message,
     * or the LoginResult itself posted as the event.
     */
    public void verifyCaptcha(String mobile, String captcha) {
        CaptchaRequest request = new CaptchaRequest();
        request.phone = mobile;
        request.captcha = captcha;
        Call<BaseResult<LoginResult>> call = service.verifyCaptchaLogin(request);
        call.enqueue(new Callback<BaseResult<LoginResult>>() {
            @Override
            public void onFailure(Call<BaseResult<LoginResult>> call, Throwable t) {
                EventBus.getDefault().post(NetworkMessage.createNetworkError());
            }

            @Override
            public void onResponse(Call<BaseResult<LoginResult>> call, retrofit2.Response<BaseResult<LoginResult>> response) {
                BaseResult<LoginResult> result = response.body();
                if (result == null) {
                    EventBus.getDefault().post(NetworkMessage.createNetworkError());
                } else if (!result.ok) {
                    EventBus.getDefault().post(new NetworkMessage(result.message));
                } else {
                    // Subscribers receive the bare LoginResult, so they register for that type
                    // rather than for a wrapper.
                    EventBus.getDefault().post(result.result);
                }
            }
        });
    }

    /**
     * This method stores nothing from the reply; it only posts it.
     */
    public void login(String username, String password) {
        LoginRequest request = new LoginRequest(username, password);
        Call<BaseResult<LoginResult>> call = service.login(request);
        call.enqueue(new Callback<BaseResult<LoginResult>>() {
            @Override
            public void onFailure(Call<BaseResult<LoginResult>> call, Throwable t) {
                EventBus.getDefault().post(NetworkMessage.createNetworkError());
            }

            @Override
            public void onResponse(Call<BaseResult<LoginResult>> call, retrofit2.Response<BaseResult<LoginResult>> response) {
                BaseResult<LoginResult> result = response.body();
                if (result == null) {
                    EventBus.getDefault().post(NetworkMessage.createNetworkError());
                } else if (!result.ok) {
                    EventBus.getDefault().post(new NetworkMessage(result.message));
                } else {
                    EventBus.getDefault().post(result.result);
                }
            }
        });
    }
}
