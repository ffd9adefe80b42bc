/*
 * Builds Retrofit service proxies and caches them in one lazily created, process-wide instance.
 * createService reads the interface's static base_url field by reflection. It then builds an
 * OkHttp client with the shared header interceptor, adds an RxJava call adapter, and creates the
 * proxy. The proxy is stored in a static map keyed by the interface class, so each interface is
 * built only once.
 */
package com.calnefen.controler.connect;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import com.calnefen.controler.connect.interceptor.HeaderInterceptor;

/**
 * 连接服务器管理者.
 */
public class RetrofitManager {

    private static final String TAG = RetrofitManager.class.getSimpleName();
    private static RetrofitManager instance = null;
    /**
     * Static and keyed by the service interface, so later calls for the same class return the
     * cached proxy.
     */
    private static HashMap<Class, Object> serviceCache = new HashMap<>();
    /**
     * This single interceptor is added to every client built here, so any state it holds applies
     * to all services.
     */
    private static HeaderInterceptor headerInterceptor = new HeaderInterceptor();

    /**
     * Replaced on each cache miss, so it refers only to the Retrofit of the most recently created
     * service.
     */
    private Retrofit retrofit;

    /**
     * 获取 {@link RetrofitManager} 实例.
     *
     * @return the instance rtrequest
     */
    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                // The second check inside the lock means only the first thread through the lock
                // constructs the instance.
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    /**
     * 联网管理
     */
    private RetrofitManager() {
    }

    /**
     * 创建服务器请求
     *
     * @param serviceClass the service class
     * @return the object
     */
    public Object createService(Class serviceClass) {
        Object service = serviceCache.get(serviceClass);
        if (service == null) {
            String serviceUrl = null;
            try {
                // getField finds public fields, which includes interface constants, and get(null)
                // works because the field is static. A missing field or a null value throws, the
                // catch ignores it, and serviceUrl stays null.
                Field field = serviceClass.getField("base_url");
                serviceUrl = field.get(null).toString();
            } catch (Exception ignore) {
            }
            // Any reflection failure surfaces here, when the service is created, rather than on a
            // later request.
            if (serviceUrl == null) {
                throw new RuntimeException(TAG + "Can't getbase_url");
            }

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(headerInterceptor)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15,TimeUnit.SECONDS)
                    .readTimeout(15,TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            // The RxJava adapter is what lets service methods return Observable as well as Call.
            retrofit = new Retrofit.Builder()
                    .client(client)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(serviceUrl)
                    .build();
            service = retrofit.create(serviceClass);
            serviceCache.put(serviceClass, service);
        }

        return service;
    }
}
