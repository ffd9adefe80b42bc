/*
 * Rewrites each outgoing request before OkHttp sends it. When the default locale's language is
 * Chinese, it adds Accept-Language zh-cn. Then, if pathValue is non-empty, it is appended as an
 * extra path segment, and if queryValue is non-empty, it replaces the whole query string.
 */
package com.calnefen.controler.connect.interceptor;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    /**
     * volatile, so a value written on one thread is seen by the network threads that run
     * intercept.
     */
    private volatile String pathValue;
    private volatile String queryValue;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request;
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
            Request original = chain.request();
            Request.Builder origRequest = original.newBuilder();
            origRequest.addHeader("Accept-Language", "zh-cn");
            request = origRequest.build();
        }else{
            request = chain.request();
        }

        if(!TextUtils.isEmpty(pathValue)){
            HttpUrl url = request.url().newBuilder().addPathSegment(pathValue).build();
            request = request.newBuilder().url(url).build();
        }
        
        if(!TextUtils.isEmpty(queryValue)){
            HttpUrl url = request.url().newBuilder().query(queryValue).build();
            request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
    }
}
