package com.calnefen.controler.connect;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import rx.Subscriber;

import com.calnefen.controler.connect.service.ApiService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 请求客户端.
 */
public class RequestClient {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private RetrofitManager retrofitManager;
    private CompositeSubscription requestQueue;
    private ApiService apiService;

    /**
     * Instantiates a new Request client.
     */
    public RequestClient() {
        retrofitManager = RetrofitManager.getInstance();
        requestQueue = new CompositeSubscription();
        apiService = (ApiService) retrofitManager.createService(ApiService.class);
    }

    /**
     * Gets json.
     *
     * @param subscriber 请求
     * @param url        url
     */
    public void getJson(Subscriber<Response<ResponseBody>> subscriber, String url) {
        Subscription subscription = apiService.sendGetRequest(url)
                .subscribeOn(Schedulers.immediate())
                .subscribe(subscriber);
        requestQueue.add(subscription);
    }

    /**
     * Gets stream call.
     *
     * @param url             the url
     * @param responseHandler the response handler
     * @return the stream call
     */
    public Call<ResponseBody> getStream(String url, Callback<ResponseBody> responseHandler) {
        Call<ResponseBody> call = apiService.sendGetStreamRequest(url);
        call.enqueue(responseHandler);
        return call;
    }

    /**
     * Post json.
     *
     * @param subscriber 请求
     * @param url        url
     * @param json       json
     * @param token      token
     */
    public void postJson(Subscriber<Response<ResponseBody>> subscriber, String url, String json, String token) {
        RequestBody requestBody = RequestBody.create(jsonMediaType, json);
        Subscription subscription = apiService.sendPostRequest(url, requestBody, token)
                .subscribeOn(Schedulers.io())
                .subscribe(subscriber);
        requestQueue.add(subscription);
    }

    /**
     * Put json.
     *
     * @param subscriber 请求
     * @param url        url
     * @param json       json
     * @param token      token
     */
    public void putJson(Subscriber<Response<ResponseBody>> subscriber, String url, String json, String token) {
        RequestBody requestBody = RequestBody.create(jsonMediaType, json);
        Subscription subscription = apiService.sendPutRequest(url, requestBody, token)
                .subscribeOn(Schedulers.io())
                .subscribe(subscriber);
        requestQueue.add(subscription);
    }

    /**
     * Upload image call.
     *
     * @param url             the url
     * @param userId          the user id
     * @param photo           the photo
     * @param responseHandler the response handler
     * @param token           the token
     * @return the upload call
     */
    public Call<ResponseBody> uploadImage(String url, String userId, String photo, Callback<ResponseBody> responseHandler, String token) {
        File file = new File(photo);
        Map<String, RequestBody> maps = new HashMap<>();

        addTextPart(maps, "userId", userId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/png"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        Call<ResponseBody> call = apiService.uploadFile(url, body, maps, token);
        call.enqueue(responseHandler);
        return call;
    }

    public static void addTextPart(Map formData, String fieldName, String fieldValue) {
        addPart(formData, fieldName, toRequestBody(fieldValue));
    }

    @NonNull
    public static RequestBody toRequestBody(String value) {
        if (value == null) {
            value = "";
        }
        return RequestBody.create(MediaType.parse("multipart/form-data"), value);
    }

    public static void addPart(Map formData, String key, RequestBody value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            formData.put(key, value);
        }
    }
}
