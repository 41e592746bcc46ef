/*
 * Builds a single Retrofit client on first use and sends every backend request through it. Each
 * public method passes its arguments to the matching Api method, hands the resulting Call to
 * enqueue, and returns that Call. The callback executor then delivers onResponse or onFailure to
 * the main looper, so callers may touch views directly. Most responses are parsed by Gson into
 * BaseRes1 or BaseRes2 wrappers. The address fetch and the picture upload return their own bare
 * types instead.
 */
package com.garvelix.youqubao.network;

import android.os.Handler;
import android.os.Looper;

import com.garvelix.youqubao.MApplication;
import com.garvelix.youqubao.R;
import com.garvelix.youqubao.analysis.BrandAllProductData;
import com.garvelix.youqubao.analysis.CircleFriendListData;
import com.garvelix.youqubao.analysis.CircleFriendTypeData;
import com.garvelix.youqubao.analysis.LoginData;
import com.garvelix.youqubao.analysis.MyBrandData;
import com.garvelix.youqubao.analysis.UpUrlData;
import com.garvelix.youqubao.analysis.UpWorkData;
import com.garvelix.youqubao.base.BaseRes1;
import com.garvelix.youqubao.base.BaseRes2;
import com.garvelix.youqubao.param.ChangePasswordParam;
import com.garvelix.youqubao.param.LoginParam;
import com.garvelix.youqubao.param.RegisterParam;
import com.garvelix.youqubao.param.SubmitVerifyParam;
import com.garvelix.youqubao.param.UserInfoParam;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The app's calls to its backend. The server address is the string resource server_url; every
 * method enqueues its call and returns it, and the callback runs on the main thread.
 */
public class Http {
    /**
     * Created lazily by getInstance and then shared by every caller for the life of the process.
     */
    private static Http mInstance;
    /**
     * Retrofit's generated implementation of Api; it holds no per-call state, so all requests
     * share it.
     */
    private final Api mApi;

    private Http() {
        // The constructor reads the server address through MApplication.getContext(), so the first
        // getInstance call must come after MApplication.onCreate has stored the context. Retrofit
        // needs the base URL to end with '/' and resolves each relative path such as "user/login"
        // under it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(MApplication.getContext().getString(R.string.server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    // One Handler on the main looper, made once with the executor and reused for
                    // every callback.
                    private final Handler mHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        // post queues the callback to run later on the main thread, after the
                        // current main-thread work finishes; it never runs inline on the network
                        // thread.
                        mHandler.post(command);
                    }
                })
                .build();
        // create() turns the annotated Api interface into working calls; each method call yields a
        // new, not yet executed Call.
        mApi = retrofit.create(Api.class);
    }

    /**
     * synchronized so that two threads calling at once the first time cannot each build a client
     * and overwrite mInstance.
     */
    public static synchronized Http getInstance() {
        if (mInstance == null) {
            mInstance = new Http();
        }
        return mInstance;
    }

    /**
     * enqueue returns at once and the request runs in the background. The Call is returned so a
     * screen can cancel it, for example when it closes before the reply arrives.
     */
    private static <T> Call<T> enqueue(Call<T> call, Callback<T> callback) {
        call.enqueue(callback);
        return call;
    }

    public Call<BaseRes2<Object>> getRefreshToken(String token, String deviceinfo, String jpushid, Callback<BaseRes2<Object>> callback) {
        return enqueue(mApi.getRefreshToken(token, deviceinfo, jpushid), callback);
    }

    public Call<BaseRes2<LoginData>> postLogin(LoginParam param, Callback<BaseRes2<LoginData>> callback) {
        return enqueue(mApi.postLogin(param), callback);
    }

    public Call<BaseRes2<Object>> getValidateCode(String phone, Callback<BaseRes2<Object>> callback) {
        return enqueue(mApi.getValidateCode(phone), callback);
    }

    public Call<BaseRes2<LoginData>> postRegister(RegisterParam param, Callback<BaseRes2<LoginData>> callback) {
        return enqueue(mApi.postRegister(param), callback);
    }

    public Call<BaseRes2<LoginData>> postForgetPassword(RegisterParam param, Callback<BaseRes2<LoginData>> callback) {
        return enqueue(mApi.postForgetPassword(param), callback);
    }

    public Call<BaseRes2<JsonObject>> getCheckUser(String phone, Callback<BaseRes2<JsonObject>> callback) {
        return enqueue(mApi.getCheckUser(phone), callback);
    }

    public Call<BaseRes2<Object>> postChangePassword(ChangePasswordParam param, Callback<BaseRes2<Object>> callback) {
        return enqueue(mApi.postChangePassword(param), callback);
    }

    public Call<BaseRes2<LoginData>> getUserInfo(String token, Callback<BaseRes2<LoginData>> callback) {
        return enqueue(mApi.getUserInfo(token), callback);
    }

    public Call<BaseRes2<Object>> postUpCardInfo(UserInfoParam param, Callback<BaseRes2<Object>> callback) {
        return enqueue(mApi.postUpCardInfo(param), callback);
    }

    /**
     * The reply is a bare UpUrlData, not a BaseRes wrapper; its address is then handed to
     * postUpCardPic.
     */
    public Call<UpUrlData> getUpUrl(Callback<UpUrlData> callback) {
        return enqueue(mApi.getUpUrl(), callback);
    }

    /**
     * Uploads the file as the multipart part "file" to the address that getUpUrl gave.
     */
    public Call<UpWorkData> postUpCardPic(String url, File file, Callback<UpWorkData> callback) {
        // The type is always sent as image/jpeg, whatever the file holds. The body reads the file
        // only when the request is written, so the file must still exist until the upload has gone
        // out.
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), file);
        // The server receives the picture under the form field "file", with the local file name as
        // its filename, e.g. "1500000000000.jpg".
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        // Because the address is passed with @Url, an absolute address replaces the base URL
        // entirely. A relative one is resolved under it.
        return enqueue(mApi.postUpCardPic(url, part), callback);
    }

    public Call<BaseRes2<Object>> postSubmitVerify(SubmitVerifyParam param, Callback<BaseRes2<Object>> callback) {
        return enqueue(mApi.postSubmitVerify(param), callback);
    }

    public Call<BaseRes1<CircleFriendTypeData>> getCircleFriendType(Callback<BaseRes1<CircleFriendTypeData>> callback) {
        return enqueue(mApi.getCircleFriendType(), callback);
    }

    /**
     * page is sent as a query number, e.g. page 2 becomes "page=2".
     */
    public Call<BaseRes1<CircleFriendListData>> getCircleFriendRecommend(String token, int page, Callback<BaseRes1<CircleFriendListData>> callback) {
        return enqueue(mApi.getCircleFriendRecommend(token, page), callback);
    }

    public Call<BaseRes1<CircleFriendListData>> getCircleFriendDetailsList(String token, int page, String typeId, Callback<BaseRes1<CircleFriendListData>> callback) {
        return enqueue(mApi.getCircleFriendDetailsList(token, page, typeId), callback);
    }

    public Call<BaseRes1<CircleFriendListData>> getCircleFriendSearch(String keyword, int page, Callback<BaseRes1<CircleFriendListData>> callback) {
        return enqueue(mApi.getCircleFriendSearch(keyword, page), callback);
    }

    /**
     * Returns a single BaseRes2 for one circle id, where the list endpoints above return BaseRes1.
     */
    public Call<BaseRes2<CircleFriendListData>> getPushData(String id, Callback<BaseRes2<CircleFriendListData>> callback) {
        return enqueue(mApi.getPushData(id), callback);
    }

    /**
     * Token and circle id travel as query parameters; this POST has no body.
     */
    public Call<BaseRes2<Object>> postShareRecord(String token, String id, Callback<BaseRes2<Object>> callback) {
        return enqueue(mApi.postShareRecord(token, id), callback);
    }

    public Call<BaseRes1<MyBrandData>> getMyBrandList(String token, Callback<BaseRes1<MyBrandData>> callback) {
        return enqueue(mApi.getMyBrandList(token), callback);
    }

    public Call<BaseRes1<MyBrandData>> getSearchBrand(String token, String keyword, Callback<BaseRes1<MyBrandData>> callback) {
        return enqueue(mApi.getSearchBrand(token, keyword), callback);
    }

    public Call<BaseRes1<MyBrandData>> getTypeBrandList(String token, String typeId, Callback<BaseRes1<MyBrandData>> callback) {
        return enqueue(mApi.getTypeBrandList(token, typeId), callback);
    }

    public Call<BaseRes1<BrandAllProductData>> getBrandProductList(String token, String brandId, Callback<BaseRes1<BrandAllProductData>> callback) {
        return enqueue(mApi.getBrandProductList(token, brandId), callback);
    }

    interface Api {
        @GET("user/refreshToken")
        Call<BaseRes2<Object>> getRefreshToken(@Query("token") String token, @Query("deviceinfo") String deviceinfo, @Query("jpushid") String jpushid);

        @POST("user/login")
        Call<BaseRes2<LoginData>> postLogin(@Body LoginParam param);

        @GET("user/validateCode")
        Call<BaseRes2<Object>> getValidateCode(@Query("phonenum") String phone);

        @POST("user/register")
        Call<BaseRes2<LoginData>> postRegister(@Body RegisterParam param);

        @POST("user/forgetPassword")
        Call<BaseRes2<LoginData>> postForgetPassword(@Body RegisterParam param);

        @GET("user/checkUser")
        Call<BaseRes2<JsonObject>> getCheckUser(@Query("phonenum") String phone);

        @POST("user/changePassword")
        Call<BaseRes2<Object>> postChangePassword(@Body ChangePasswordParam param);

        @GET("user/info")
        Call<BaseRes2<LoginData>> getUserInfo(@Query("token") String token);

        @POST("user/cardInfo")
        Call<BaseRes2<Object>> postUpCardInfo(@Body UserInfoParam param);

        @GET("upload/url")
        Call<UpUrlData> getUpUrl();

        @Multipart
        @POST
        Call<UpWorkData> postUpCardPic(@Url String url, @Part MultipartBody.Part file);

        @POST("user/submitVerify")
        Call<BaseRes2<Object>> postSubmitVerify(@Body SubmitVerifyParam param);

        @GET("circle/types")
        Call<BaseRes1<CircleFriendTypeData>> getCircleFriendType();

        @GET("circle/recommend")
        Call<BaseRes1<CircleFriendListData>> getCircleFriendRecommend(@Query("token") String token, @Query("page") int page);

        @GET("circle/list")
        Call<BaseRes1<CircleFriendListData>> getCircleFriendDetailsList(@Query("token") String token, @Query("page") int page, @Query("circletypeid") String typeId);

        @GET("circle/search")
        Call<BaseRes1<CircleFriendListData>> getCircleFriendSearch(@Query("keyword") String keyword, @Query("page") int page);

        @GET("circle/detail")
        Call<BaseRes2<CircleFriendListData>> getPushData(@Query("circleid") String id);

        /**
         * A POST whose data goes only in the query string, e.g. user/… becomes
         * circle/share?token=…&circleid=….
         */
        @POST("circle/share")
        Call<BaseRes2<Object>> postShareRecord(@Query("token") String token, @Query("circleid") String id);

        @GET("brand/my")
        Call<BaseRes1<MyBrandData>> getMyBrandList(@Query("token") String token);

        @GET("brand/search")
        Call<BaseRes1<MyBrandData>> getSearchBrand(@Query("token") String token, @Query("keyword") String keyword);

        /**
         * The type is sent under type_id, which is the fragment's tab index as a string.
         */
        @GET("brand/type")
        Call<BaseRes1<MyBrandData>> getTypeBrandList(@Query("token") String token, @Query("type_id") String typeId);

        @GET("brand/products")
        Call<BaseRes1<BrandAllProductData>> getBrandProductList(@Query("token") String token, @Query("brandid") String brandId);
    }
}
