package com.calnefen.controler.connect.service;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 接口.
 */
public interface ApiService {

    String base_url = "http://x.service.example";

    /**
     * Send get request publisher.
     *
     * @param url url
     * @return the publisher
     */
    @GET
    Observable<Response<ResponseBody>> sendGetRequest(@Url String url);

    /**
     * Send get stream request call.
     *
     * @param url url
     * @return the call
     */
    @Streaming
    @GET
    Call<ResponseBody> sendGetStreamRequest(@Url String url);

    /**
     * Send post request publisher.
     *
     * @param url     url
     * @param body    body
     * @param token   token
     * @return the publisher
     */
    @Headers("Content-Type: application/json")
    @POST
    Observable<Response<ResponseBody>> sendPostRequest(@Url String url, @Body RequestBody body, @Header("token") String token);

    /**
     * Send put request publisher.
     *
     * @param url     url
     * @param body    body
     * @param token   token
     * @return the publisher
     */
    @Headers("Content-Type: application/json")
    @PUT
    Observable<Response<ResponseBody>> sendPutRequest(@Url String url, @Body RequestBody body, @Header("token") String token);

    /**
     * Upload file call.
     *
     * @param url     url
     * @param file    file
     * @param mapText map text
     * @param token   token
     * @return the call
     */
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Url String url, @Part MultipartBody.Part file, @PartMap Map<String, RequestBody> mapText, @Header("token") String token);

}
