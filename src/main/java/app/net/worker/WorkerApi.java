/*
 * Declares the worker-side HTTP endpoints as a Retrofit interface. Retrofit generates the
 * implementation, serializes each @Body bean into the request body, adds @Query values to the URL,
 * and parses every response into a BaseResult wrapping the declared payload type. The endpoints
 * cover password and captcha login, material use, buy and return applications and their approval,
 * QR-code binding for sets, products, batches and production lines, trace lookups, version checks,
 * password reset and profile image upload. No request is sent until the returned Call is executed
 * or enqueued.
 */
package app.net.worker;

import com.dormenix.operator.api.bean.AppoveRequest;
import com.dormenix.operator.api.bean.ApprovalDetailResult;
import com.dormenix.operator.api.bean.ApprovalListRequest;
import com.dormenix.operator.api.bean.ApprovedResult;
import com.dormenix.operator.api.bean.Approver;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.BatchInfo;
import com.dormenix.operator.api.bean.BatchInfoRequest;
import com.dormenix.operator.api.bean.BatchTechResult;
import com.dormenix.operator.api.bean.BindBatchRequest;
import com.dormenix.operator.api.bean.CaptchaRequest;
import com.dormenix.operator.api.bean.DetailResult;
import com.dormenix.operator.api.bean.FarmRequest;
import com.dormenix.operator.api.bean.Goods;
import com.dormenix.operator.api.bean.GroupBindGroupRequest;
import com.dormenix.operator.api.bean.GroupBindRequest;
import com.dormenix.operator.api.bean.GroupResult;
import com.dormenix.operator.api.bean.IdResult;
import com.dormenix.operator.api.bean.LoginRequest;
import com.dormenix.operator.api.bean.LoginResult;
import com.dormenix.operator.api.bean.MaterialList;
import com.dormenix.operator.api.bean.MyApproveResult;
import com.dormenix.operator.api.bean.OrganizationList;
import com.dormenix.operator.api.bean.PendingResult;
import com.dormenix.operator.api.bean.ProcessTechRequest;
import com.dormenix.operator.api.bean.ProductLineInfo;
import com.dormenix.operator.api.bean.ProductResult;
import com.dormenix.operator.api.bean.PurchaseRequest;
import com.dormenix.operator.api.bean.QrCode;
import com.dormenix.operator.api.bean.ResetRequest;
import com.dormenix.operator.api.bean.TrackOperation;
import com.dormenix.operator.api.bean.TrackRequest;
import com.dormenix.operator.api.bean.UnbindRequest;
import com.dormenix.operator.api.bean.Version;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Each method returns a new Retrofit Call, which can be executed or enqueued only once; a retry
 * needs clone() on that Call.
 */
public interface WorkerApi {
    /**
     * Password login; verifyCaptchaLogin parses the same LoginResult payload type.
     */
    @POST("worker/login")
    Call<BaseResult<LoginResult>> login(@Body LoginRequest request);

    /**
     * A POST with no parameters goes out with an empty request body; the same holds for
     * checkVersion, listTraceTypes, listApprovers and listOrganizations.
     */
    @POST("worker/material/list")
    Call<BaseResult<MaterialList>> listMaterials();

    /**
     * applyUse, applyBuy and applyReturn all post a PurchaseRequest; only the first two parse an
     * IdResult payload, while the return request's payload is read as a plain Object.
     */
    @POST("worker/material/applyuse")
    Call<BaseResult<IdResult>> applyUse(@Body PurchaseRequest request);

    @POST("worker/material/applybuy")
    Call<BaseResult<IdResult>> applyBuy(@Body PurchaseRequest request);

    @POST("worker/material/applyreback")
    Call<BaseResult<Object>> applyReturn(@Body PurchaseRequest request);

    /**
     * A leading slash makes Retrofit resolve the path from the host root and drop any path segment
     * of the base URL, whereas paths without one are appended to the base URL's path; every
     * slash-prefixed path in this interface behaves this way.
     */
    @POST("/worker/material/myApplyAuditList")
    Call<BaseResult<MyApproveResult>> listMyApplications(@Body ApprovalListRequest request);

    /**
     * listPendingApprovals and listApprovedMaterials post to the same path with the same request
     * type and differ only in the payload type the response is parsed into.
     */
    @POST("worker/material/auditList")
    Call<BaseResult<PendingResult>> listPendingApprovals(@Body ApprovalListRequest request);

    @POST("worker/material/auditList")
    Call<BaseResult<ApprovedResult>> listApprovedMaterials(@Body ApprovalListRequest request);

    /**
     * The auditId becomes a query parameter, so auditId 42 requests
     * worker/material/auditDetail?auditId=42.
     */
    @GET("worker/material/auditDetail")
    Call<BaseResult<ApprovalDetailResult>> getAuditDetail(@Query("auditId") long auditId);

    @POST("worker/material/audit")
    Call<BaseResult<Object>> approveMaterial(@Body AppoveRequest request);

    @POST("worker/setSystem/querySetQrCodeInfo")
    Call<BaseResult<GroupResult>> querySetQrCodeInfo(@Body Goods goods);

    @POST("worker/setSystem/queryProductQrCodeInfo")
    Call<BaseResult<ProductResult>> queryProductQrCodeInfo(@Body Goods goods);

    @POST("worker/setSystem/setBindOrUnBindProduct")
    Call<BaseResult<Object>> setBindProduct(@Body GroupBindRequest request);

    @POST("worker/setSystem/setBindOrUnBindSet")
    Call<BaseResult<Object>> setBindGroupSet(@Body GroupBindGroupRequest request);

    @POST("worker/setSystem/unbindProduct")
    Call<BaseResult<Object>> unbindProduct(@Body UnbindRequest request);

    @POST("/worker/gateWay/getProductTraceInfo")
    Call<BaseResult<DetailResult>> getProductTraceInfo(@Body Goods goods);

    @POST("worker/checkVersion")
    Call<BaseResult<Version>> checkVersion();

    @POST("/worker/password/reSetPassword")
    Call<BaseResult<String>> resetPassword(@Body ResetRequest request);

    /**
     * The phone is URL-encoded into the query string; Retrofit leaves out a query parameter whose
     * value is null, and the same applies to the qrCode parameters below.
     */
    @GET("/worker/password/getForgetPwdCaptcha")
    Call<BaseResult<String>> getForgetPwdCaptcha(@Query("phone") String phone);

    @Multipart
    @POST("worker/workerInfo/modifyPersonImgUrl")
    Call<BaseResult<String>> uploadPersonImage(@Part MultipartBody.Part part);

    /**
     * queryTraceQrCode posts a Goods body, whereas the QR lookups for batch and production-line
     * binding send the code as a qrCode query on a GET; all three parse a QrCode payload.
     */
    @POST("worker/trace/queryQrCodeInfo")
    Call<BaseResult<QrCode>> queryTraceQrCode(@Body Goods goods);

    @POST("worker/trace/bindProductTrace")
    Call<BaseResult<Object>> bindProductTrace(@Body TrackRequest request);

    @POST("worker/trace/productTraceTypeList")
    Call<BaseResult<List<TrackOperation>>> listTraceTypes();

    /**
     * verifyCaptchaLogin and requestCaptchaStep1 both post a CaptchaRequest, but only this one
     * parses a LoginResult; step 1 returns just a string.
     */
    @POST("/worker/captchaLoginStep2")
    Call<BaseResult<LoginResult>> verifyCaptchaLogin(@Body CaptchaRequest request);

    @POST("worker/captchaLoginStep1")
    Call<BaseResult<String>> requestCaptchaStep1(@Body CaptchaRequest request);

    @POST("worker/audit/getApproverList")
    Call<BaseResult<List<Approver>>> listApprovers();

    /**
     * queryBatchInfo and queryProductLineInfo both post a BatchInfoRequest, and bindBatchToProduct
     * and bindLineToProduct both post a BindBatchRequest.
     */
    @POST("worker/trace/queryProduceBatchQrCodeInfo")
    Call<BaseResult<BatchInfo>> queryBatchInfo(@Body BatchInfoRequest request);

    // 批次绑定
    @POST("worker/trace/bindProduceBatchForProduct")
    Call<BaseResult<Object>> bindBatchToProduct(@Body BindBatchRequest request);
    @POST("worker/trace/orgList")
    Call<BaseResult<OrganizationList>> listOrganizations();
    // （工艺流程）
    @GET("/worker/trace/artList")
    Call<BaseResult<BatchTechResult>> getArtList(@Query("qrCode") String qrCode);
    @GET("worker/trace/queryQrCodeInfoForBindProduceBatch")
    Call<BaseResult<QrCode>> queryQrCodeForBindBatch(@Query("qrCode") String qrCode);
    // (工艺流程)
    @POST("worker/trace/bindProduceBatchForArt")
    Call<BaseResult<Object>> bindBatchForArt(@Body ProcessTechRequest request);

    // 生产线
    @GET("/worker/traceFarm/queryQrCodeInfoForBindProduceLine")
    Call<BaseResult<QrCode>> queryQrCodeForBindLine(@Query("qrCode") String qrCode);

    @POST("/worker/traceFarm/queryProduceLineQrCodeInfo")
    Call<BaseResult<ProductLineInfo>> queryProductLineInfo(@Body BatchInfoRequest request);

    @POST("/worker/traceFarm/bindProduceLineForProduct")
    Call<BaseResult<Object>> bindLineToProduct(@Body BindBatchRequest request);

    @POST("/worker/traceFarm/bindProduceLineForFarm")
    Call<BaseResult<Object>> bindLineForFarm(@Body FarmRequest request);
}
