/*
 * Sends OkHttp requests synchronously or asynchronously, either through one shared static client
 * or through a per-call client built for a custom timeout. setHttpConfig copies a Config's
 * timeouts and proxy into the shared client and also hands the Config to BaseBuilder. Asynchronous
 * results reach an IHttpCallBack, and transport failures are reported with code 604. Only the
 * shared-client async path turns 4xx and 5xx responses into failures, and only when isMainApp
 * finds a specific class on the classpath.
 */
package com.ximalaya.ting.android.opensdk.httputil;

import android.text.TextUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

public class BaseCall {
    /**
     * Sentinel meaning "use the shared client"; any other value passed to doAsync is a timeout in
     * milliseconds for a fresh client, so DEFAULT_TIMEOUT_VERY_SHORT gives 3000 / 2 = 1500 ms.
     */
    public static int DEFAULT_TIMEOUT = 0;
    public static int DEFAULT_TIMEOUT_SHORT = 3 * 1000;
    public static int DEFAULT_TIMEOUT_VERY_SHORT = 3 * 1000 / 2;

    /**
     * Used by every call that does not pass its own client; setHttpConfig changes it in place, so
     * its settings apply to all later shared calls.
     */
    private static OkHttpClient mOkHttpClient = new OkHttpClient();

    public static void setOkHttpClient(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
    }

    public static void setHttpConfig(Config config) {
        BaseBuilder.setHttpConfig(config);
        mOkHttpClient.setConnectTimeout(config.connectionTimeOut, TimeUnit.MILLISECONDS);
        mOkHttpClient.setReadTimeout(config.readTimeOut, TimeUnit.MILLISECONDS);
        // With useProxy on but an empty host or a port of zero or less, the proxy set earlier
        // stays in place; only turning useProxy off clears it.
        if (config.useProxy) {
            if (!TextUtils.isEmpty(config.proxyHost) && config.proxyPort > 0) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        config.proxyHost, config.proxyPort));
                mOkHttpClient.setProxy(proxy);
            }
        } else {
            mOkHttpClient.setProxy(null);
        }
    }

    public static OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public static Response doSync(OkHttpClient client, Request bodyRequest) throws Exception {
        return client.newCall(bodyRequest).execute();
    }

    public static Response doSync(Request bodyRequest) throws Exception {
        return getOkHttpClient().newCall(bodyRequest).execute();
    }

    /**
     * A timeout equal to DEFAULT_TIMEOUT leaves client null, so the overload below falls back to
     * the shared client and its status-code filtering.
     */
    public static void doAsync(Request bodyRequest, final IHttpCallBack callback, int timeout) {
        OkHttpClient client = null;
        if (timeout != DEFAULT_TIMEOUT) {
            client = new OkHttpClient();
            client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
            client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
            // The new client does not inherit the shared client's settings, so the proxy is
            // applied again from the config held by CommonRequest.
            Config config = CommonRequest.getInstanse().getHttpConfig();
            if (config != null && config.useProxy) {
                if (!TextUtils.isEmpty(config.proxyHost) && config.proxyPort > 0) {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                            config.proxyHost, config.proxyPort));
                    client.setProxy(proxy);
                }
            }
            BaseBuilder.setHttpConfig(config);
        }
        doAsync(client, bodyRequest, callback);
    }

    public static void doAsync(OkHttpClient okHttpClient, final Request bodyRequest,
                               final IHttpCallBack callback) {
        // A null client goes through the shared-client path; a client that is passed in hands
        // every response, whatever its status, straight to the callback.
        if (okHttpClient == null) {
            doAsync(bodyRequest, callback);
        } else {
            try {
                okHttpClient.newCall(bodyRequest).enqueue(new Callback() {

                    @Override
                    public void onResponse(Response response) throws IOException {
                        callback.onResponse(response);
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        if (TextUtils.isEmpty(e.getMessage())) {
                            // 604 is used for every transport error, with a generic message when
                            // the exception carries none.
                            callback.onFailure(604, "http error");
                        } else {
                            callback.onFailure(604, e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    public static void doAsync(final Request bodyRequest, final IHttpCallBack callback) {
        try {
            getOkHttpClient().newCall(bodyRequest).enqueue(new Callback() {

                @Override
                public void onResponse(Response response) throws IOException {
                    // Outside the main app every response is passed on unchanged, and the callback
                    // has to check status codes itself.
                    if (isMainApp()) {
                        if (response.code() >= 400 && response.code() < 500) {
                            // The body is closed here because, for error statuses, the callback
                            // receives only the code and a message, never the response.
                            response.body().close();
                            if (isMainApp()) {
                                callback.onFailure(response.code(), "page not find(" + response.code() + ")");
                            }
                        } else if (response.code() >= 500) {
                            response.body().close();
                            if (isMainApp()) {
                                callback.onFailure(response.code(), "服务器端错误(" + response.code() + ")");
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    } else {
                        callback.onResponse(response);
                    }
                }

                @Override
                public void onFailure(Request request, IOException e) {
                    if (TextUtils.isEmpty(e.getMessage())) {
                        callback.onFailure(604, "http error");
                    } else {
                        callback.onFailure(604, e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Only a positive result is cached; while the flag is false, each isMainApp call tries the
     * class lookup again.
     */
    private static boolean isMainApp = false;

    public static boolean isMainApp() {

        if (!isMainApp) {
            try {
                Class.forName("com.ximalaya.ting.android.data.request.CommonRequestM");
                isMainApp = true;
            } catch (ClassNotFoundException e) {
                isMainApp = false;
            } catch (Exception e) {
                isMainApp = false;
            }
        }

        return isMainApp;
    }
}
