/*
 * Central process-wide hub between UI, modules and network. It lazily creates worker modules by
 * index and queues route calls on its own thread pool. It delivers results to registered
 * listeners, filtered by request code and by default on the main thread. The network helpers wrap
 * RequestClient calls, fill a DataBridge with a result code and body, and then call a
 * ResponseHandler. Token, account, sort order, message and version values persist in the default
 * SharedPreferences. Remote commands go through the discovery registry's current connection, and
 * remote responses are routed to the file management controller.
 */
package com.calnefen.controler.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import rx.Subscriber;

import com.google.gson.Gson;
import com.calnefen.account.AccountManager;
import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.connect.RequestClient;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.remote.management.FileManagementHandler;
import com.calnefen.controler.remote.management.FileTransportClient;
import com.calnefen.controler.remote.management.RemoteManagementClient;
import com.calnefen.controler.screen.UpdateManager;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.model.UserInfo;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Dispatcher {

    private static final String TAG = Dispatcher.class.getSimpleName();
    private static Dispatcher instance = null;
    /**
     * Incremented for each thread created, and used only to number the thread names.
     */
    int threadCounter = 0;
    private final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            threadCounter++;
            return new Thread(r, "worker_thread_" + threadCounter);
        }
    };
    /**
     * One slot for each module type that getWorker knows, indices 0 to 3.
     */
    private BaseModule[] workers = new BaseModule[4];
    /**
     * A synchronized list; dispatchOn copies it to an array before iterating, so listeners may be
     * added or removed during delivery.
     */
    private Vector<ResultListener> listeners;
    private Router router;
    private ThreadPoolExecutor executor;

    private Dispatcher() {
        // Sets the singleton before the rest of construction runs; getInstance assigns the same
        // object again after the constructor returns.
        instance = this;
        listeners = new Vector<>(10);
        router = new Router();
        requestClient = new RequestClient();
        int numOfCPU = Runtime.getRuntime().availableProcessors();
        // The core size is twice the CPU count plus one, for example 9 threads on 4 CPUs.
        int numOfCore = numOfCPU * 2 + 1;
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core
        // size only when the queue refuses a task. Extra tasks therefore wait in the queue instead
        // of starting new threads.
        executor = new ThreadPoolExecutor(numOfCore,
                50,
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory
        );
    }

    /**
     * 获取实例
     *
     * @return service
     */
    public static Dispatcher getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (Dispatcher.class) {
            // Rechecked under the lock, so two threads that both saw null do not each build a
            // Dispatcher.
            if (instance != null) {
                return instance;
            }
            instance = new Dispatcher();
        }

        return instance;
    }

    /**
     * 获取处理器
     *
     * @param type 类型
     * @return module
     */
    public BaseModule getWorker(int type) {
        // Any type outside 0 to 3 falls through the switch and returns null.
        BaseModule module = null;
        switch (type) {
            case 0:
                // Each slot is created on the first request for its type and returned on every
                // later call.
                if (workers[type] == null) {
                    workers[type] = new AccountManager(this);
                }
                module = workers[type];
                break;
            case 1:
                if (workers[type] == null) {
                    // Type 1 is an anonymous module with an empty body and no behaviour of its
                    // own.
                    workers[type] = new BaseModule(this) {
                    };
                }
                module = workers[type];
                break;
            case 2:
                if (workers[type] == null) {
                    // The empty braces create anonymous subclasses with empty bodies.
                    workers[type] = new UpdateManager(this) {
                    };
                }
                module = workers[type];
                break;
            case 3:
                if (workers[type] == null) {
                    workers[type] = new RemoteManagementClient(this) {
                    };
                }
                module = workers[type];
                break;
        }

        return module;
    }

    /**
     * 添加监听
     *
     * @param listener 监听
     */
    public void addListener(ResultListener listener) {
        // Duplicates are ignored, so one listener receives each matching event once per dispatch.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 删除监听
     *
     * @param listener 监听
     */
    public void removeListener(ResultListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * 分发结果
     *
     * @param requestCode 请求号
     * @param data        数据
     */
    public void dispatch(final int requestCode, final DataBridge data) {
        // Delivers on the main thread by default.
        dispatchOn(requestCode, data, true);
    }

    /**
     * 异步分发
     *
     * @param requestCode 请求号
     * @param data        数据
     * @param asyn        分发
     */
    public void dispatchOn(final int requestCode, final DataBridge data, boolean asyn) {
        // With no listeners registered, nothing is built or posted and the event is dropped.
        if (!listeners.isEmpty()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ResultListener[] ls;
                    synchronized (this) {
                        // Works on a snapshot, so onEvent may add or remove listeners without
                        // affecting this pass.
                        ls = listeners.toArray(new ResultListener[listeners.size()]);
                    }
                    // Walks backwards, so the most recently added matching listener is notified
                    // first.
                    for (int i = ls.length - 1; i >= 0; i--) {
                        if (ls[i].getRequestCode() == requestCode) {
                            ls[i].onEvent(data);
                        }
                    }
                }
            };
            // true posts to the main handler and returns at once; false runs the listeners on the
            // caller's thread before returning.
            if (asyn) {
                ControlerApplication.mainHandler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * 跳转
     *
     * @param cls 跳转到的处理器
     * @param bridge 数据
     */
    public void routeTo(final Class cls, final DataBridge bridge) {
        // The route, and so the controller's onSuccess, runs on a pool thread rather than the
        // caller's.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                router.route(cls, bridge);
            }
        });
    }

    /******
     * 网络相关服务
     *******/
    private RequestClient requestClient;

    /**
     * 网络请求
     *
     * @param apiPath 请求地址
     * @param bridge  结果
     */
    public DataBridge requestGet(String apiPath, final DataBridge bridge) {
        // The RxJava adapter's observables run the call synchronously when subscribed, and
        // subscribeOn(immediate) keeps that on the caller's thread. The bridge is therefore
        // already filled when it is returned. On Android's main thread the network check throws,
        // which gives -10000.
        Subscriber<Response<ResponseBody>> subscriber = new Subscriber<Response<ResponseBody>>() {
            @Override
            public void onNext(Response<ResponseBody> response) {
                handleResponse(response);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "request error", e);
                // No handler is called here; the caller reads the result from the returned bridge.
                bridge.setResultCode(-10000);
            }

            public void handleResponse(Response<ResponseBody> response) {
                try {
                    // Only exactly 200 counts as success, so for example 201 or 404 both become
                    // -10000.
                    if (response.code() == 200) {
                        String result = response.body().string();
                        bridge.setResultCode(10000);
                        bridge.setContent(result);
                    } else {
                        bridge.setResultCode(-10000);
                    }
                } catch (Throwable e) {
                    // Reading the body can throw; sending that to onError records -10000.
                    onError(e);
                }
            }
        };

        requestClient.getJson(subscriber, apiPath);

        return bridge;
    }

    /**
     * 网络请求
     *
     * @param apiPath         请求地址
     * @param bridge          结果
     * @param json            数据
     * @param responseHandler 回调
     */
    public void requestPost(String apiPath, final DataBridge bridge, String json, final ResponseHandler responseHandler) {
        Subscriber<Response<ResponseBody>> subscriber = new Subscriber<Response<ResponseBody>>() {
            @Override
            public void onNext(Response<ResponseBody> response) {
                handleResponse(response);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "request error", e);
                bridge.setResultCode(-10000);
                responseHandler.onFinish(bridge);
            }


            public void handleResponse(Response<ResponseBody> response) {
                try {
                    // Read before the body, and stored on the bridge only on the 200 path.
                    String token = response.headers().get("token");
                    int code = response.code();
                    Log.e(TAG, "ResponseBody code:" + String.valueOf(code));
                    // Unlike requestGet, a non-200 response stores the raw HTTP code, for example
                    // 404, and not -10000.
                    if (code == 200) {
                        String result = response.body().string();
                        bridge.setResultCode(10000);
                        bridge.setContent(result);
                        // The body must parse as a JSON object. Otherwise the catch sends it to
                        // onError, which overwrites the 10000 already set with -10000.
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing returnCode reads as -1.
                        int returnCode = jsonObject.optInt("returnCode", -1);
                        // These three codes open the account module's kick dialog, but the handler
                        // is still called with the result.
                        if (returnCode == 9010103 || returnCode == 9010104 || returnCode == 9010105) {
                            AccountManager ac = (AccountManager) getWorker(0);
                            ac.showKickDialog();
                        }
                        bridge.setToken(token);
                        responseHandler.onFinish(bridge);
                    } else {
                        bridge.setResultCode(code);
                        responseHandler.onFinish(bridge);
                    }
                } catch (Throwable e) {
                    onError(e);
                }

            }
        };

        // The stored token from preferences is sent as the token request header.
        String token = getToken();
        requestClient.postJson(subscriber, apiPath, json, token);
    }

    /**
     * 网络请求
     *
     * @param apiPath         请求地址
     * @param bridge          结果
     * @param data            数据
     * @param responseHandler 回调
     */
    public void requestPostJson(String apiPath, final DataBridge bridge, Object data, final ResponseHandler responseHandler) {
        // A new Gson is created on each call; null data serializes to the JSON literal null.
        String json = new Gson().toJson(data);
        requestPost(apiPath, bridge, json, responseHandler);
    }

    /**
     * 网络请求
     *
     * @param apiPath         请求地址
     * @param bridge          结果
     * @param json            数据
     * @param responseHandler 回调
     */
    public void requestPut(String apiPath, final DataBridge bridge, String json, final ResponseHandler responseHandler) {
        Subscriber<Response<ResponseBody>> subscriber = new Subscriber<Response<ResponseBody>>() {
            @Override
            public void onNext(Response<ResponseBody> response) {
               handleResponse(response);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "request error", e);
                bridge.setResultCode(-10000);
                responseHandler.onFinish(bridge);
            }

            public void handleResponse(Response<ResponseBody> response) {
                try {
                    int code = response.code();
                    // Unlike requestPost, 10000 and the content are set only after the JSON
                    // parses, and no token is read from the response.
                    if (code == 200) {
                        String result = response.body().string();
                        JSONObject jsonObject = new JSONObject(result);
                        int returnCode = jsonObject.optInt("returnCode", -1);
                        if (returnCode == 9010103 || returnCode == 9010104 || returnCode == 9010105) {
                            AccountManager ac = (AccountManager) getWorker(0);
                            ac.showKickDialog();
                        }
                        bridge.setResultCode(10000);
                        bridge.setContent(result);
                        responseHandler.onFinish(bridge);
                    } else {
                        bridge.setResultCode(code);
                        responseHandler.onFinish(bridge);
                    }
                } catch (Throwable e) {
                    onError(e);
                }
            }
        };

        String token = getToken();
        requestClient.putJson(subscriber, apiPath, json, token);
    }

    /**
     * A streaming GET. RequestClient enqueues it at once, and the Call is returned so the caller
     * can cancel it.
     */
    public Call<ResponseBody> getStreamCall(String apiPath, Callback<ResponseBody> responseHandler) {
        return requestClient.getStream(apiPath, responseHandler);
    }

    /**
     * 图片请求
     *
     * @param apiPath         请求地址
     * @param filePath        图片地址
     * @param userId          用户id
     * @param bridge          结果
     * @param responseHandler 回调
     */
    public void uploadFile(String apiPath, String filePath, String userId, final DataBridge bridge, final ResponseHandler responseHandler) {
        // If the module or the token is null, the method returns without ever calling
        // responseHandler.
        final AccountManager ac = (AccountManager) getWorker(0);
        if (ac == null) {
            return;
        }
        String token = getToken();
        if (token == null) {
            return;
        }

        // An enqueued Retrofit callback; on Android, Retrofit delivers it on the main thread by
        // default.
        requestClient.uploadImage(apiPath, userId, filePath, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    int code = response.code();
                    if (code == 200) {
                        String result = response.body().string();
                        bridge.setResultCode(10000);
                        bridge.setContent(result);
                        JSONObject jsonObject = new JSONObject(result);
                        int returnCode = jsonObject.optInt("returnCode", -1);
                        if (returnCode == 9010103 || returnCode == 9010104 || returnCode == 9010105) {
                            ac.showKickDialog();
                        }
                        responseHandler.onFinish(bridge);
                    } else {
                        bridge.setResultCode(code);
                        responseHandler.onFinish(bridge);
                    }
                } catch (Exception e) {
                    // Body or JSON errors are passed to onFailure, which reports -10000 and calls
                    // the handler.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                bridge.setResultCode(-10000);
                responseHandler.onFinish(bridge);
            }
        }, token);

    }


    /*******
     * 内部设置及方法
     ***********/

    public SharedPreferences getPreferences() {
        // Every value persisted by this class lives in the same private preferences file,
        // "default".
        return ControlerApplication.instance.getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    public void setToken(String token) {
        SharedPreferences sp = getPreferences();
        String oldToken = sp.getString("k_token", "");
        // Writes only when the stored token is empty or differs ignoring case. For example, stored
        // "AbC" and new "abc" causes no write. commit() writes synchronously.
        if (TextUtils.isEmpty(oldToken) || !oldToken.equalsIgnoreCase(token)) {
            sp.edit().putString("k_token", token).commit();
        }
    }

    public String getToken() {
        return getPreferences().getString("k_token", "");
    }

    public void setSortOrder(int order) {
        SharedPreferences sp = getPreferences();
        int sort = sp.getInt("k_sort", -1);
        // -1 marks an unset order, and the value is written only when it changes.
        if (sort != order) {
            sp.edit().putInt("k_sort", order).commit();
        }
    }

    public int getSortOrder() {
        return getPreferences().getInt("k_sort", -1);
    }

    public void setAccount(String account) {
        SharedPreferences sp = getPreferences();
        String oldAccount = sp.getString("k_account", "");
        if (TextUtils.isEmpty(oldAccount) || !oldAccount.equalsIgnoreCase(account)) {
            sp.edit().putString("k_account", account).commit();
        }
    }

    public String getAccount() {
        return getPreferences().getString("k_account", "");
    }

    public void setNewMessage(boolean hasNewMessage) {
        SharedPreferences sp = getPreferences();
        boolean st = sp.getBoolean("k_new_msg", false);
        // true is written only when the flag was false, while false is written on every call.
        if (hasNewMessage && !st) {
            sp.edit().putBoolean("k_new_msg", true).commit();
        } else if (!hasNewMessage) {
            sp.edit().putBoolean("k_new_msg", false).commit();
        }
    }

    public boolean hasNewMessage() {
        SharedPreferences sp = getPreferences();
        return sp.getBoolean("k_new_msg", false);
    }

    public boolean isLoggedIn() {
        // Requires both the static flag and a non-empty stored token.
        return loggedIn && !TextUtils.isEmpty(getToken());
    }

    /**
     * Static, so it is shared by all callers; logout resets it to false.
     */
    public static boolean loggedIn = false;

    public void autoLogin() {
        if (loggedIn) {
            return;
        }
        AsyncTask<Object, Object, Object> as = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                // Checked again on the background thread, because the flag may have changed after
                // scheduling.
                if (loggedIn) {
                    return null;
                }

                AccountManager user = (AccountManager) getWorker(0);
                UserInfo userInfo = user.getUser();
                if (userInfo != null) {
                    // Prefers the full mobile number and falls back to the email only when it
                    // passes isEmail; otherwise it gives up without logging in.
                    String mobileOrEmail = userInfo.fullMobilePhone;
                    if (TextUtils.isEmpty(mobileOrEmail)) {
                        if (NetworkUtils.isEmail(userInfo.email)) {
                            mobileOrEmail = userInfo.email;
                        } else {
                            return null;
                        }
                    }

                    // Login is attempted only when a password is stored with the user.
                    if (!TextUtils.isEmpty(userInfo.password)) {
                        user.requestLogin(mobileOrEmail, userInfo.password);
                    }
                }

                return null;
            }

        };

        // Runs on the shared thread pool instead of the serial default executor, so it does not
        // wait behind other AsyncTasks.
        as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void logout() {
        loggedIn = false;
        AccountManager user = (AccountManager) getWorker(0);
        user.requestLogout();
    }

    public boolean needsUpdate() {
        // The stored code defaults to -1, so this is false until a code is saved. For example,
        // stored 12 against installed 10 gives true.
        return getNewVersionCode() > NetworkUtils.getVersionCode();
    }

    public void setNewVersionCode(int code){
        // apply() writes asynchronously, unlike the commit() calls above.
        getPreferences().edit().putInt("new_version_code", code).apply();
    }

    public int getNewVersionCode(){
        return getPreferences().getInt("new_version_code", -1);
    }

    public void sendRemote(int commandId, byte[] data, int responseType, boolean expectsResponse) {
        FileTransportClient.RequestPacket requestPacket = new FileTransportClient.RequestPacket();
        requestPacket.type = commandId;
        requestPacket.data = data;
        // Each remote packet gets a 30000 ms timeout.
        requestPacket.timeoutMillis = 30000L;
        requestPacket.expectsResponse = expectsResponse;

        RemoteClient client = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000).getConnection();
        // Nothing is sent unless the discovery's connection exists and is connected.
        if (client != null && client.isConnected()) {
            FileTransportClient transportClient = client.getFileClient();
            if (transportClient != null) {
                // responseType 1 sends a plain request and 2 an image request; any other value
                // sends nothing and raises no error.
                if (responseType == 1) {
                    transportClient.sendRequest(requestPacket);
                } else if (responseType == 2) {
                    transportClient.sendImageRequest(requestPacket);
                }
            }
        }
    }

    public void closeRemote() {
        RemoteClient client = DiscoveryRegistry.getInstance()
                .getDiscovery(ControlerApplication.instance, 1000).getConnection();
        // Only a connected client is released, and its file client is closed after the release.
        if (client != null && client.isConnected()) {
            client.release();
            FileTransportClient transportClient = client.getFileClient();
            transportClient.close();
        }
    }

    public void sendRemoteDefault(int commandId, byte[] data, int responseType) {
        // Uses the default of expecting a response.
        sendRemote(commandId, data, responseType, true);
    }

    public void handleRemoteResult(FileTransportClient.ResponsePacket packet) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestCode(packet.type);
        // The result code is always 10000, even when the packet timed out; the timedOut flag
        // travels separately in the "timeout" extra.
        bridge.setResultCode(10000);
        bridge.putExtra("timeout", packet.timedOut);

        // seq 0 carries raw bytes in the byte argument. Any other seq decodes the data as a String
        // with the platform default charset, which is UTF-8 on Android.
        if (packet.seq == 0) {
            bridge.setByteArg(packet.data);
        } else {
            bridge.setContent(new String(packet.data));
        }

        // Calls the controller's onFinish on the current thread, not through the executor.
        router.routeFinish(FileManagementHandler.class, bridge);
    }
}
