/*
 * Routes the app's traffic through a mobile carrier's free-data proxy once that carrier confirms
 * the subscriber has an active data package. useFreeFlow is the entry point. It picks a Unicom or
 * Telecom implementation of IFlowBase into mCurrFlow, looks up the phone number if none is saved,
 * then asks the carrier for the order status. Carrier replies come back through
 * syncGetAndAddHeader and typically end in setProxy, a user dialog, or stopHandleFreeFlow, which
 * tells the registered FlowProxyListener that handling is over. setProxy switches the shared
 * OkHttp client, the player and the image loader to the proxy together, and removeProxy reverses
 * all three. Phone number, IMSI, order status, its check date and proxy host info persist in
 * SharedPreferences, and init must run first so mContext is set.
 */
package com.ximalaya.ting.android.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.manager.XDCSCollectUtil;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.opensdk.httputil.BaseBuilder;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.httputil.BaseResponse;
import com.ximalaya.ting.android.opensdk.httputil.Config;
import com.ximalaya.ting.android.opensdk.httputil.IHttpCallBack;
import com.ximalaya.ting.android.opensdk.httputil.XimalayaException;
import com.ximalaya.ting.android.opensdk.httputil.util.BASE64Encoder;
import com.ximalaya.ting.android.opensdk.httputil.util.Util;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.util.NetworkType;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;
import com.ximalaya.ting.android.player.MD5;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through getInstance; all carrier state lives in its instance
 * fields.
 */
public class FreeFlowUtil {
    /**
     * Order status codes stored under ORDER_STATUS. UNKNOWN_STATUS is also the SharedPreferences
     * default and means no status was ever saved. Both ORDERED_STATUS and REORDER_STATUS count as
     * an active package in isOrderFlowPackage.
     */
    public static final int NO_ORDER_STATUS = 0;
    public static final int ORDERED_STATUS = 1;
    public static final int REORDER_STATUS = 2;
    public static final int UNKNOWN_STATUS = -1;
    public static final int ORDER_PAGE = 9527;
    /**
     * Values returned by getNetType and kept in usedProxyType: 0 when there is no available mobile
     * connection, 1 for a WAP-style APN, 2 for a NET-style APN.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_WAP = 1;
    public static final int TYPE_NET = 2;
    /**
     * Passed to FlowProxyListener.stopHandleFreeFlow. Only the activation dialog's confirm button
     * sends TYPE_STOP_USER_CLICK; every other stop sends TYPE_STOP_AUTO.
     */
    public static final int TYPE_STOP_AUTO = 1;
    public static final int TYPE_STOP_USER_CLICK = 2;

    /**
     * Preference keys. Clearing the four of them together (number, IMSI, status, date) is how a
     * SIM change or the activation prompt resets free-flow state; the proxy server entry is kept.
     */
    private static final String ORDER_STATUS = "order_status";
    private static final String UPDATE_ORDER_STATUS = "update_order_status";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String PHONE_IMSI = "phone_imsi";
    private final String TAG = "FreeFlowUtil";
    // 目前是否正在使用免流服务
    public static volatile boolean isNeedFreeFlowProxy = false;
    private static FreeFlowUtil mInstance;
    private Context mContext;
    /**
     * Set only by Unicom.createConfig and reset by removeProxy. The re-apply check in useFreeFlow
     * can only trigger after a Unicom config has recorded a type here.
     */
    private int usedProxyType = TYPE_OTHER;
    /**
     * Current carrier strategy, replaced on every useFreeFlow call and by initCurrFlow; null when
     * the operator is neither 1 nor 2. The interceptor and the refresh timer read it when they
     * run, not when they are created.
     */
    private IFlowBase mCurrFlow;
    /**
     * Counts Unicom order-status requests in this process; destroy only logs it and resets it.
     */
    private int checkOrderStatusTimes = 0;
    /**
     * In-memory copy of the saved order status. isOrderFlowPackage fills it lazily while it is
     * UNKNOWN_STATUS, and updateOrderStatus overwrites it.
     */
    private int mOrderStatus = UNKNOWN_STATUS;

    public FreeFlowUtil() {
    }

    /**
     * Creates the shared instance lazily with double-checked locking on the class. Callers must
     * still call init before other methods, since mContext starts null.
     */
    public static FreeFlowUtil getInstance() {
        if (mInstance == null) {
            synchronized (FreeFlowUtil.class) {
                if (mInstance == null) {
                    mInstance = new FreeFlowUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * Stores the context used for preferences, system services and intents, then selects the
     * carrier. For an unsupported operator the listener is told to stop at once.
     */
    public void init(Context context) {
        mContext = context;
        if (null == initCurrFlow()) {
            stopHandleFreeFlow();
        }
    }

    /**
     * Maps NetworkType.getOperator to a strategy: 1 gives Unicom, 2 gives Telecom, and anything
     * else leaves mCurrFlow null. mCurrFlow is cleared first, so a carrier from an earlier call is
     * never kept.
     */
    private IFlowBase initCurrFlow() {
        int type = NetworkType.getOperator(mContext);
        mCurrFlow = null;
        if (type == 1) {
            mCurrFlow = new Unicom();
        } else if (type == 2) {
            mCurrFlow = new Telecom();
        }
        return mCurrFlow;
    }

    /**
     * Logs and clears only the request counter and the static proxy flag. The proxy on the HTTP
     * client, player and image loader stays in place until removeProxy runs.
     */
    public void destroy() {
        logToSD(TAG, " 本次启动共调用查询接口" + checkOrderStatusTimes + "次");
        checkOrderStatusTimes = 0;
        isNeedFreeFlowProxy = false;
    }

    /**
     * 设置代理
     * 分联通和电信的代理设置
     */
    public synchronized void setProxy() {
        // 拿到运营商信息
        logToSD(TAG, " setProxy 设置代理开始");
        // The short-circuit matters here. When mCurrFlow is null, initCurrFlow assigns it, so
        // createConfig below always has a target. With no supported operator, nothing is changed.
        if (mCurrFlow != null || initCurrFlow() != null) {
            // For Unicom this call also records usedProxyType from the current APN, which
            // useFreeFlow later compares to detect a WAP/NET switch.
            Config config = mCurrFlow.createConfig();
            Proxy proxy = configToProxy(config);
            // OkHttpClient
            BaseCall.getOkHttpClient().setProxy(proxy);
            // The interceptor adds the carrier headers to every request sent through the shared
            // client.
            BaseCall.getOkHttpClient().interceptors().add(interceptor);
            XmPlayerManager.getInstance(mContext).setHttpConfig(config);
            ImageManager.from(mContext).reSetForProxy(mContext, proxy);
            // Starts the periodic config refresh, which acts only for Telecom.
            initAlarm();
            isNeedFreeFlowProxy = true;
            // IProxyChange is told (delete=false) only after the client, player and images all use
            // the proxy.
            proxyChange(false);
            logToSD(TAG, " 设置了代理结束");
        }
    }

    /**
     * Returns a fresh carrier config only when the instance check isNeedFreeFlowProxy() passes:
     * context set, mobile connection, ordered status. It does not read the static flag. Otherwise
     * it returns null, which callers turn into a direct connection.
     */
    public Config getConfigNecessary() {
        return getInstance().isNeedFreeFlowProxy() && mCurrFlow != null ? mCurrFlow.createConfig() : null;
    }

    /**
     * Builds an HTTP proxy from the config's host and port. A null config, or one with useProxy
     * false, yields null.
     */
    public static Proxy configToProxy(Config config) {
        Proxy proxy = null;
        if (config != null && config.useProxy) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.proxyHost, config.proxyPort));
        }
        return proxy;
    }

    /**
     * Reverses setProxy: clears the flag and the net type, sends a no-proxy config to the player,
     * resets the image loader, stops the Telecom timer and notifies IProxyChange with delete=true.
     */
    public synchronized void removeProxy() {
        logToSD(TAG, " removeProxy 开始删除代理");
        isNeedFreeFlowProxy = false;
        usedProxyType = TYPE_OTHER;
        Config config = new Config();
        config.useProxy = false;
        XmPlayerManager.getInstance(mContext).setHttpConfig(config);
        // useProxy is false here, so configToProxy returns null and the else branch runs. The
        // shared client is replaced by a new OkHttpClient, which carries neither the proxy nor the
        // interceptors added earlier.
        Proxy proxy = configToProxy(config);
        if (proxy != null) {
            BaseCall.getOkHttpClient().setProxy(proxy);
        } else {
            BaseCall.setOkHttpClient(new OkHttpClient());
        }
        BaseCall.getOkHttpClient().interceptors().remove(interceptor);
        ImageManager.from(mContext).reSetForProxy(mContext, null);
        removeAlarm();
        proxyChange(true);
        logToSD(TAG, "删除代理完成");
    }

    /**
     * Takes the same class lock as initAlarm, so cancelling and re-arming do not interleave.
     * Nulling handler makes the next initAlarm create a new Handler on its calling thread.
     */
    private void removeAlarm() {
        synchronized (FreeFlowUtil.class) {
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }
        }
    }

    /**
     * Acts only for Telecom. It cancels any pending run, then schedules a task 600000 ms (ten
     * minutes) ahead. The task pushes a freshly built config to the player, renewing the Telecom
     * timestamp and token headers, and then re-arms itself. new Handler() binds to the calling
     * thread's Looper, so the first call must come from a thread that has one.
     */
    private void initAlarm() {
        synchronized (FreeFlowUtil.class) {
            if (mCurrFlow != null && mCurrFlow instanceof Telecom) {
                removeAlarm();
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        if (mCurrFlow != null && mContext != null) {
                            Config config = mCurrFlow.createConfig();
                            XmPlayerManager.getInstance(mContext).setHttpConfig(config);
                        }
                        logToSD(TAG, "进入了定时   " + mCurrFlow);
                        // Re-arming inside run keeps the refresh repeating until removeAlarm runs
                        // or the carrier is no longer Telecom.
                        initAlarm();
                    }
                };
                if (handler == null) {
                    handler = new Handler();
                }
                handler.postDelayed(runnable, 600000);
            }
        }
    }

    /**
     * Timer state guarded by the FreeFlowUtil class lock; both are null when no refresh is
     * scheduled.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Turns the proxy off for the player only; the shared HTTP client and the image loader keep
     * their settings. addProxyForBaseCallTemp restores it.
     */
    public void removeProxyForBaseCallTemp() {
        Config config = new Config();
        config.useProxy = false;
        XmPlayerManager.getInstance(mContext).setHttpConfig(config);
    }

    /**
     * Gives the player a fresh carrier config again; mCurrFlow must be non-null here.
     */
    public void addProxyForBaseCallTemp() {
        Config config = mCurrFlow.createConfig();
        XmPlayerManager.getInstance(mContext).setHttpConfig(config);
    }

    /**
     * 免流量入口
     */
    public void useFreeFlow(boolean isStart, int netChange) {
        // Called with isStart at startup and with netChange > 0 after a network change. It
        // re-selects the carrier, re-applies the proxy if the APN type changed, checks the SIM
        // against saved data, and otherwise starts a phone-number lookup or an order-status check.
        logToSD(TAG, " useFreeFlow isStart=" + isStart + ", netChange=" + netChange);
        if (netChange > 0) {
            // IProxyChange.networkChange fires before any carrier work.
            netWorkChange();
        }
        // Same mapping as initCurrFlow, but a new strategy object is created on every call.
        int type = NetworkType.getOperator(mContext);
        if (type == 1) {
            mCurrFlow = new Unicom();
        } else if (type == 2) {
            mCurrFlow = new Telecom();
        } else {
            stopHandleFreeFlow();
            return;
        }
        // When the proxy is already active and the network changed, it is removed and set again
        // only if a recorded type differs from getNetType. For example, usedProxyType 1 (WAP)
        // against 2 (NET) makes createConfig pick the other host. Either way, handling stops here.
        if (isNeedFreeFlowProxy && netChange > 0) {
            if (usedProxyType != TYPE_OTHER && getNetType(mContext) != usedProxyType) {
                logToSD(TAG, " net or wap change");
                removeProxy();
                setProxy();
            }
            stopHandleFreeFlow();
        } else {
            // SIM check: when a number is saved but the device IMSI differs from the saved IMSI,
            // the saved number, IMSI, status and date are all wiped. Any exception here, such as a
            // SecurityException from getSubscriberId, leaves them untouched.
            String phoneNumber = getSavedPhoneNumber();
            String savedIMSI = getSavedIMSI();
            //检查手机是否更换了sim卡
            if (!TextUtils.isEmpty(phoneNumber)) {
                TelephonyManager telephonyManager;
                try {
                    telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    String imsi = telephonyManager.getSubscriberId();
                    if (!savedIMSI.equals(imsi)) {
                        // 如果更换了sim卡，之前保存的关于免流所有信息就没有了效力，全部删除
                        removeSavedPhoneNumber();
                        removeSavedIMSI();
                        removeOrderStatus();
                        removeUpdateOrderStatusDate();
                    }
                } catch (Exception e) {
                }
            }
            // Without a mobile connection the listener is simply told to stop.
            if (NetworkType.isConnectMOBILE(mContext)) {
                // Re-read after the possible wipe above, so a changed SIM leads to a fresh lookup.
                // getPhoneInfo starts with tryTimes 1, and a failed reply calls it again with 2,
                // which stops immediately. So exactly one lookup request is sent.
                String savedPhoneNumber = getSavedPhoneNumber();
                // 检查当前包月的电话号码有没有保存
                if (TextUtils.isEmpty(savedPhoneNumber)) {
                    // 没有则获取当前电话号码
                    mCurrFlow.getPhoneInfo(1);
                } else {
                    // 正是程序启动时
                    if (isStart) {
                        // At startup with a saved active package, the status check (skipped inside
                        // the validity window) and the proxy-server request both run, then the
                        // method returns. A saved NO_ORDER_STATUS stops the listener but still
                        // falls through to the status check below; UNKNOWN_STATUS just falls
                        // through.
                        int orderStatus = getOrderStatus();
                        if (orderStatus == FreeFlowUtil.ORDERED_STATUS || orderStatus == FreeFlowUtil.REORDER_STATUS) {
                            requestUserOrderStatus(savedPhoneNumber, false);
                            mCurrFlow.requestProxyServerInfo();
                            stopHandleFreeFlow();
                            logToSD(TAG, " orderStatus 1");
                            return;
                        } else if (orderStatus == FreeFlowUtil.NO_ORDER_STATUS) {
                            stopHandleFreeFlow();
                            logToSD(TAG, " orderStatus 2");
                        }
                    }
                    // 检查查询包月信息
                    requestUserOrderStatus(savedPhoneNumber, false);
                }
            } else {
                stopHandleFreeFlow();
            }
        }
    }

    /**
     * Copies the current carrier's headers onto each outgoing request, replacing any header of the
     * same name. mCurrFlow is read per request, so the headers follow a carrier switch, and
     * Telecom's timestamp and token are generated fresh for every request.
     */
    private Interceptor interceptor = new Interceptor() {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder newBuilder = request.newBuilder();
            if (mCurrFlow != null) {
                Map<String, String> headMap = mCurrFlow.getHeader();
                if (headMap != null) {
                    for (Map.Entry<String, String> entry : headMap.entrySet()) {
                        newBuilder.header(entry.getKey(), entry.getValue());
                    }
                }
            }
            return chain.proceed(newBuilder.build());
        }
    };

    /**
     * 获取http client
     */
    public com.squareup.okhttp.OkHttpClient getHTTHttpClient() {
        // Builds a new client on each call. It gets the proxy and the header interceptor only when
        // getConfigNecessary returns a config.
        OkHttpClient okHttpClient = new OkHttpClient();
        Proxy proxy = configToProxy(getConfigNecessary());
        if (proxy != null) {
            logToSD(TAG, "getHTTHttpClient 获得Client");
            okHttpClient.setProxy(proxy);
            okHttpClient.interceptors().add(interceptor);
        }
        return okHttpClient;
    }

    /**
     * A non-null proxy implies getConfigNecessary found mCurrFlow set, so getHeader has a target;
     * its headers are copied as request properties. Both paths use 30-second connect and read
     * timeouts.
     */
    public java.net.HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        HttpURLConnection connection;
        Proxy proxy = configToProxy(getConfigNecessary());
        if (null == proxy) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection(proxy);
            Map<String, String> map = mCurrFlow.getHeader();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        return connection;
    }

    /**
     * For a connection opened elsewhere, the proxy was fixed when it was opened, so only the
     * carrier headers and the 30-second timeouts are applied.
     */
    public java.net.HttpURLConnection getHttpURLConnection(HttpURLConnection connection) throws IOException {
        Proxy proxy = configToProxy(getConfigNecessary());
        if (null != proxy) {
            Map<String, String> map = mCurrFlow.getHeader();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        return connection;
    }

    /**
     * 用户包月信息获取
     *
     * @param phoneNumber
     */
    public void requestUserOrderStatus(String phoneNumber, boolean isMusterUpdate) {
        // isMusterUpdate true forces the carrier request. Otherwise, a check already recorded
        // within the validity window ends handling. mCurrFlow must be set.
        if (isUpdateOrderStatusToday() && !isMusterUpdate) {
            stopHandleFreeFlow();
        } else {
            mCurrFlow.getIsOrderFlowPackage(phoneNumber);
        }
    }

    /**
     * 包月状态是否已在有效期内更新过
     *
     * true 不需要再请求包月状态，false 需要重新请求
     */
    private boolean isUpdateOrderStatusToday() {
        // Unicom: valid only when the saved string equals today's, built from year, 1-based month
        // and day joined without padding, the same format saveUpdateOrderStatusDate writes.
        // Telecom: never valid on the first day of a month; on any other day, any saved date
        // counts, whichever day it was. With no carrier the result is false.
        boolean updateOk = false;
        if (mCurrFlow != null) {
            Calendar c = Calendar.getInstance();
            if (mCurrFlow instanceof Unicom) {
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DATE);
                String currentDate = "" + year + month + day;
                String savedDate = getSavedUpdateOrderStatusDate();
                logToSD(TAG, " currentDate = " + currentDate + ", savedDate=" + savedDate);
                if (currentDate.equals(savedDate)) {
                    updateOk = true;
                }
            } else if (mCurrFlow instanceof Telecom) {
                int date = c.get(Calendar.DATE);
                if (date != 1) {
                    // 每月第一天必须重新请求，其他日期只要更新过就不再请求
                    if (TextUtils.isEmpty(getSavedUpdateOrderStatusDate())) {
                        updateOk = false;
                    } else {
                        updateOk = true;
                    }
                }
            }
        }
        return updateOk;
    }

    /**
     * Receives the end of free-flow handling; may be null.
     */
    private FlowProxyListener listener = null;

    public interface FlowProxyListener {
        void stopHandleFreeFlow(int type);
    }

    public void setFlowProxyListener(FlowProxyListener listener) {
        this.listener = listener;
    }

    public void removeFlowProxyListener() {
        this.listener = null;
    }

    /**
     * The automatic stop used by every end of handling except the activation dialog's confirm
     * button.
     */
    private void stopHandleFreeFlow() {
        stopHandleFreeFlow(TYPE_STOP_AUTO);
    }

    /**
     * Posts to the main Looper so the listener runs on the UI thread. listener is checked again
     * inside run because removeFlowProxyListener may clear it before the post executes.
     */
    private void stopHandleFreeFlow(final int type) {
        logToSD(TAG, " stopHandleFreeFlow  " + listener + "    " + type);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.stopHandleFreeFlow(type);
                    }
                }
            });
        }
    }

    public boolean isNeedFreeFlowProxy() {
        // Computed on every call and independent of the static flag. It needs init to have run, a
        // mobile connection, and an ordered or reordered status.
        return mContext != null && NetworkType.isConnectMOBILE(mContext) && isOrderFlowPackage();
    }

    public boolean isOrderFlowPackage() {
        // Loads the saved status only while the cache is UNKNOWN_STATUS. Once known, later changes
        // reach the cache only through updateOrderStatus.
        if (mOrderStatus == UNKNOWN_STATUS) {
            mOrderStatus = getOrderStatus();
        }
        return mOrderStatus == ORDERED_STATUS || mOrderStatus == REORDER_STATUS;
    }

    private String getTimeStamp() {
        // Local time as a 14-digit string from year to seconds. Used for Telecom's auth-timestamp
        // header and inside the plain text Unicom encrypts.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }

    private Activity getCurrActivity() {
        // When another app is in front, a VIEW intent for a fixed deep link is started; NEW_TASK
        // is needed because mContext need not be an Activity. Returns null if there is no top
        // activity or it is finishing.
        if (!BaseUtil.isForegroundIsMyApplication(mContext)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("iting://open"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        Activity topActivity = BaseApplication.getTopActivity();
        if (topActivity == null || topActivity.isFinishing()) {
            topActivity = null;
        }
        return topActivity;
    }

    /**
     * Reached only when no status was ever saved and the check failed. Retry calls
     * getIsOrderFlowPackage directly, bypassing the validity-window check. Cancel, or having no
     * usable activity, stops handling.
     */
    private void informCheckOrderStatusFailure(final String phoneNumber) {
        // 请求包月信息失败
        Activity topActivity = getCurrActivity();
        if (topActivity == null) {
            stopHandleFreeFlow();
        } else {
            new DialogBuilder(topActivity).setMessage("免流量服务请求失败，是否重试？").setCancelable(false).setOkBtn("重试", new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    mCurrFlow.getIsOrderFlowPackage(phoneNumber);
                }
            }).setCancelBtn(new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    stopHandleFreeFlow();
                }
            }).showConfirm();
        }
    }

    /**
     * Clears the saved number, IMSI, status and date before showing the dialog, so the next
     * useFreeFlow begins with a number lookup. The confirm button stops with TYPE_STOP_USER_CLICK
     * and opens the order page deep link; cancel stops with TYPE_STOP_AUTO. With no live activity
     * it stops without clearing anything.
     */
    private void hintUserGotoActivate() {
        // 提示用户激活流量包
        Activity topActivity = BaseApplication.getTopActivity();
        if (topActivity == null || topActivity.isFinishing()) {
            stopHandleFreeFlow();
            return;
        }
        removeSavedPhoneNumber();
        removeSavedIMSI();
        removeOrderStatus();
        removeUpdateOrderStatusDate();
        new DialogBuilder(topActivity).setMessage("你已开通免流量服务，是否立即激活").setCancelable(false).setOkBtn("立即激活", new DialogBuilder.DialogCallback() {
            @Override
            public void onExecute() {
                stopHandleFreeFlow(FreeFlowUtil.TYPE_STOP_USER_CLICK);
                Intent orderFlowPackageIntent = new Intent();
                orderFlowPackageIntent.setAction(Intent.ACTION_VIEW);
                orderFlowPackageIntent.setData(Uri.parse("iting://open?msg_type=35"));
                orderFlowPackageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(orderFlowPackageIntent);
            }
        }).setCancelBtn(new DialogBuilder.DialogCallback() {
            @Override
            public void onExecute() {
                stopHandleFreeFlow();
            }
        }).showConfirm();
    }

    /**
     * Preference 用户包月状态
     * -1 暂时用户没有请求接口状态
     */
    public int getOrderStatus() {
        // Returns UNKNOWN_STATUS when nothing is saved, for example after removeOrderStatus.
        return SharedPreferencesUtil.getInstance(mContext).getInt(ORDER_STATUS, UNKNOWN_STATUS);
    }

    private void removeOrderStatus() {
        SharedPreferencesUtil.getInstance(mContext).removeByKey(ORDER_STATUS);
    }

    /**
     * Keeps the cache and the preferences in step, and stamps today's date, which
     * isUpdateOrderStatusToday uses to skip repeat checks.
     */
    private void updateOrderStatus(int newValue) {
        mOrderStatus = newValue;
        SharedPreferencesUtil.getInstance(mContext).saveInt(ORDER_STATUS, newValue);
        saveUpdateOrderStatusDate();
    }

    public void removeUpdateOrderStatusDate() {
        SharedPreferencesUtil.getInstance(mContext).removeByKey(UPDATE_ORDER_STATUS);
    }

    /**
     * Preference 保存更新用户包月状态的日期
     */
    private void saveUpdateOrderStatusDate() {
        // Month and day are not zero-padded; this string must stay in the same format as the one
        // built in isUpdateOrderStatusToday, or the Unicom comparison never matches.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        String currentDate = "" + year + month + day;
        SharedPreferencesUtil.getInstance(mContext).saveString(UPDATE_ORDER_STATUS, currentDate);
    }

    private String getSavedUpdateOrderStatusDate() {
        return SharedPreferencesUtil.getInstance(mContext).getString(UPDATE_ORDER_STATUS);
    }

    /**
     * Holds either the raw Unicom proxy-server reply, read as JSON with NetIP and WapIP, or the
     * fixed Telecom proxy host.
     */
    private static final String PROXY_SERVER = "proxy_server";

    private String getSavedProxyServer() {
        return SharedPreferencesUtil.getInstance(mContext).getString(PROXY_SERVER);
    }

    /**
     * Empty input is ignored, so a failed reply keeps whatever was saved before.
     */
    private void saveProxyServer(String proxyServerInfo) {
        if (!TextUtils.isEmpty(proxyServerInfo)) {
            SharedPreferencesUtil.getInstance(mContext).saveString(PROXY_SERVER, proxyServerInfo);
        }
    }

    private String getSavedIMSI() {
        return SharedPreferencesUtil.getInstance(mContext).getString(PHONE_IMSI);
    }

    public void removeSavedIMSI() {
        SharedPreferencesUtil.getInstance(mContext).removeByKey(PHONE_IMSI);
    }

    public String getSavedPhoneNumber() {
        return SharedPreferencesUtil.getInstance(mContext).getString(PHONE_NUMBER);
    }

    public void removeSavedPhoneNumber() {
        SharedPreferencesUtil.getInstance(mContext).removeByKey(PHONE_NUMBER);
    }

    /**
     * saveIMSI and savePhoneNumber ignore empty values and cannot clear an entry; the remove
     * methods do that.
     */
    public void saveIMSI(String imsi) {
        if (!TextUtils.isEmpty(imsi)) {
            SharedPreferencesUtil.getInstance(mContext).saveString(PHONE_IMSI, imsi);
        }
    }

    public void savePhoneNumber(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            SharedPreferencesUtil.getInstance(mContext).saveString(PHONE_NUMBER, phoneNumber);
        }
    }

    /**
     * Carrier strategy covering header building, phone lookup, order check, proxy host lookup and
     * proxy config. Implementations report back through stopHandleFreeFlow, setProxy and the outer
     * instance's preference helpers.
     */
    private interface IFlowBase {

        Map<String, String> getHeader();

        void getPhoneInfo(int tryTimes);

        void getIsOrderFlowPackage(String phoneNumber);

        void requestProxyServerInfo();

        Config createConfig();

        String getHTML5Url(boolean isTest);
    }

    /**
     * Result of syncGetAndAddHeader: the body text on success, or a code and a message on error.
     */
    private interface IDataCallBack {
        void onSuccess(String object);

        void onError(int code, String message);
    }

    /**
     * Identifies the user by IMSI, signs API calls with HMAC-SHA1, and proxies through a fixed
     * host on port 80 with token headers built per call.
     */
    class Telecom implements IFlowBase {

        public static final String REQUEST_PAGE_INFO = "http://api.118100.cn/openapi/services/v2/qd/cooperateservice/queryuserpackagelist.json";
        public static final String GET_PHONE_INFO = "http://api.118100.cn/openapi/services/v2/qd/cooperateservice/findmdnbyimsi.json";
        private static final String TELE_HOST = "http://api.118100.cn/";
        private static final String HMAC_SHA1 = "HmacSHA1";
        private static final String PROXY_HOST = "14.146.228.46";
        public static final String HTML5_TEST_URL = "http://hybrid.test.listenapp.example/api/telecom/index?";
        public static final String HTML5_URL = "http://hybrid.listenapp.example/api/telecom/index?";
        private static final String myHost = "listenapp.example";

        @Override
        public Map<String, String> getHeader() {
            // 电信的header设置
            Map<String, String> header = new HashMap<String, String>();
            // 天翼包月接口的spid
            header.put("spid", "SPID_PLACEHOLDER");
            // Host is set to myHost rather than to the host of the requested URL.
            header.put("Host", myHost);
            header.put("x-up-calling-line-id", getSavedPhoneNumber());
            // The user agent comes from BaseApplication when mContext is one. Otherwise it is
            // built as ting_ plus the version name, followed by the device model and Android SDK
            // level in parentheses. If the package lookup fails, the version is simply left out.
            String userAgent = "";
            if (mContext instanceof BaseApplication) {
                userAgent = ((BaseApplication) mContext).getUserAgent();
            }
            if (TextUtils.isEmpty(userAgent)) {
                StringBuilder sb = new StringBuilder();
                sb.append("ting_");
                try {
                    sb.append(mContext.getApplicationContext().getPackageManager()
                            .getPackageInfo(mContext.getApplicationContext().getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
                sb.append("(");
                sb.append(Build.MODEL);
                sb.append(",");
                sb.append("Android" + Build.VERSION.SDK_INT);
                sb.append(")");
                userAgent = sb.toString();
            }
            header.put("User-Agent", userAgent);

            // Timestamp in whole seconds. The token is the MD5 of spid, a fixed string, myHost,
            // this timestamp and the saved phone number, so it changes with every second and with
            // the saved number.
            header.put("timestamp", System.currentTimeMillis() / 1000 + "");
            header.put("imsi", getSavedIMSI());
            header.put("token",
                    MD5.md5(header.get("spid") + "TOKEN_SECRET_PLACEHOLDER" + myHost + header.get("timestamp")
                            + header.get("x-up-calling-line-id")));
            return header;
        }

        @Override
        public void getPhoneInfo(final int tryTimes) {
            // tryTimes above 1 stops; the first failure calls again with 2, so only one lookup
            // request is sent.
            if (tryTimes > 1) {
                stopHandleFreeFlow();
            } else {
                Map<String, String> map = new HashMap<String, String>();
                // Element 0 is the IMSI and element 1 the phone number, each falling back to saved
                // values when the device gives none.
                final String[] phoneInfo = getPhoneMsiAndNumber();
                map.put("imsi", phoneInfo[0]);
                syncGetAndAddHeader(GET_PHONE_INFO, map, new IDataCallBack() {
                        @Override
                        public void onSuccess(String object) {
                            logToSD(TAG, "syncGetAndAddHeader == " + object);
                            if (!TextUtils.isEmpty(object)) {
                                try {
                                    JSONObject json = new JSONObject(object);
                                    JSONObject userinfo = json.optJSONObject("DEPUserInfoResponse");
                                    if ("0000".equals(userinfo.optString("res_code"))) {
                                        String mdn = userinfo.optString("mdn");
                                        if (TextUtils.isEmpty(mdn)) {
                                            getPhoneInfo(tryTimes + 1);
                                        } else {
                                            // 服务端返回的号码中间四位被遮掩，与本机号码的首尾比较
                                            String[] num = mdn.split("\\*\\*\\*\\*");
                                            // The server masks four middle digits, so the reply is
                                            // split on the four asterisks. For example,
                                            // "abc****wxyz" gives "abc" and "wxyz", and the local
                                            // number must start with the first and end with the
                                            // second. A reply without asterisks has no num[1]; the
                                            // exception is caught below and handling stops. A
                                            // match stops handling; otherwise the local number and
                                            // IMSI are saved and a forced status check follows.
                                            if ((!TextUtils.isEmpty(phoneInfo[1]) && phoneInfo[1].startsWith(num[0]) && phoneInfo[1].endsWith(num[1]))) {
                                                //包含这个手机号，直接结束
                                                stopHandleFreeFlow();
                                            } else {
                                                // 保存号码和imsi，重新请求用户流量包状态接口
                                                savePhoneNumber(phoneInfo[1]);
                                                saveIMSI(phoneInfo[0]);
                                                // Telecom's order check ignores the phone number
                                                // argument, so null is passed.
                                                requestUserOrderStatus(null, true);
                                            }
                                        }
                                    } else {
                                        getPhoneInfo(tryTimes + 1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    stopHandleFreeFlow();
                                }
                            } else {
                                stopHandleFreeFlow();
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            getPhoneInfo(tryTimes + 1);
                            logToSD(TAG, "syncGetAndAddHeader error == " + message);
                        }
                    }, getTeleApiRequestHeader(GET_PHONE_INFO, map), BaseCall.DEFAULT_TIMEOUT_VERY_SHORT);

            }
        }

        @Override
        public void getIsOrderFlowPackage(String phoneNumber) {// 电信不请求tel,使用imsi启动
            // The IMSI, not the phone number, is sent as the "number" parameter; package_id
            // selects which package is queried.
            Map<String, String> map = new HashMap<>();
            map.put("number", getPhoneMsiAndNumber()[0]);
            map.put("package_id", "135000000000000238882");
            syncGetAndAddHeader(REQUEST_PAGE_INFO, map, new IDataCallBack() {

                @Override
                public void onSuccess(String object) {
                    logToSD(TAG, "request_page_info  == " + object);
                    JSONObject json = null;
                    try {
                        json = new JSONObject(object);
                        JSONObject userPackageList = json.optJSONObject("UserPackageListResp");
                        // On "0000" with a package list, the server status is mapped by
                        // statueConver before acting. "0004" is handled as not ordered, and any
                        // other code stops handling.
                        if ("0000".equals(userPackageList.optString("res_code"))) {
                            JSONObject userPackage = userPackageList.optJSONObject("user_package_list");
                            if (userPackage != null) {
                                userPackage = userPackage.getJSONObject("user_package");
                                int status = userPackage.optInt("status", -1);
                                status = statueConver(status);
                                byStatueToDo(status);
                            }
                        } else if ("0004".equals(userPackageList.optString("res_code"))) {
                            byStatueToDo(0);
                        } else {
                            stopHandleFreeFlow();
                        }
                    } catch (Exception e) {
                        stopHandleFreeFlow();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String message) {
                    stopHandleFreeFlow();
                    logToSD(TAG, "request_page_info error === " + message);
                }
            }, getTeleApiRequestHeader(REQUEST_PAGE_INFO, map));
        }

        /**
         * -1: on a first-ever check shows the retry dialog; otherwise keeps the saved status and
         * stops. 0: stores not-ordered. 1 or 2 without a saved number: prompts activation and
         * stores 0. 1 or 2 with a saved number: stores the status, saves the proxy host and
         * applies the proxy.
         */
        private void byStatueToDo(int status) {
            switch (status) {
                case -1:
                    if (getOrderStatus() == FreeFlowUtil.UNKNOWN_STATUS) {
                        informCheckOrderStatusFailure(getSavedPhoneNumber());
                    } else {
                        stopHandleFreeFlow();
                    }
                    break;
                case 0:
                    updateOrderStatus(status);
                    stopHandleFreeFlow();
                    break;
                case 1:
                case 2:
                    if (TextUtils.isEmpty(getSavedPhoneNumber())) {// 有包月信息但没有保存手机号，提示用户激活
                        hintUserGotoActivate();
                        // Stores 0 together with today's date. Unless a later check is forced, the
                        // next Telecom status check therefore waits until the first of the month.
                        updateOrderStatus(0);
                    } else {// 已包月，设置代理
                        updateOrderStatus(status);
                        saveProxyServer(PROXY_HOST);
                        setProxy();
                        stopHandleFreeFlow();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Server value 0 maps to ORDERED_STATUS (1), 2 maps to REORDER_STATUS (2), and anything
         * else, including the -1 default from optInt, maps to UNKNOWN_STATUS.
         */
        private int statueConver(int status) {
            if (status == 0) {
                return ORDERED_STATUS;
            } else if (status == 2) {
                return REORDER_STATUS;
            } else {
                return UNKNOWN_STATUS;
            }
        }

        @Override
        public void requestProxyServerInfo() {
            saveProxyServer(PROXY_HOST);
            setProxy();
            stopHandleFreeFlow();
        }

        @Override
        public Config createConfig() {
            // property carries getHeader(), so each config holds the timestamp and token from the
            // moment it was built; initAlarm rebuilds it for the player every ten minutes.
            Config config = new Config();
            config.useProxy = true;
            config.proxyHost = PROXY_HOST;
            config.proxyPort = 80;
            config.property = getHeader();
            return config;
        }

        @Override
        public String getHTML5Url(boolean isTest) {
            return isTest ? HTML5_TEST_URL : HTML5_URL;
        }

        /**
         * Auth headers for the Telecom API: a timestamp from getTimeStamp, plus an HMAC-SHA1
         * signature over the full URL with its encoded query, keyed by the
         * mac_signature_secret_key string resource.
         */
        private Map<String, String> getTeleApiRequestHeader(String url, Map<String, String> map) {
            Map<String, String> pp1 = new HashMap<>();
            pp1.put("auth-deviceid", "DEVICE_ID_PLACEHOLDER");
            pp1.put("auth-channelid", "CHANNEL_ID_PLACEHOLDER");
            pp1.put("auth-timestamp", getTimeStamp());
            pp1.put("auth-signature-method", "HmacSHA1");
            String fullUrl = getFullRequestUrl(url, map);
            // 用完整请求地址生成 auth-signature
            String signature = generateMacSignature(mContext.getResources().getString(R.string.mac_signature_secret_key), fullUrl);
            // 传输到服务端,验证auth-signature
            pp1.put("auth-signature",signature);
            return pp1;
        }

        /**
         * Appends the URL-encoded params as a query string; with null or empty params the URL is
         * returned unchanged.
         */
        private String getFullRequestUrl(String url, Map<String, String> params) {
            if (params != null && !params.isEmpty()) {
                url = url + "?" + Util.ConvertMap2HttpParams(Util.encoderName(params));
            }
            return url;
        }

        /**
         * HMAC-SHA1 of data keyed by secret, with both strings converted to bytes in the platform
         * default charset; the raw MAC is then Base64-encoded.
         */
        public String generateMacSignature(String secret, String data) {
            byte[] rawHmac = null;
            try {
                Mac mac = Mac.getInstance(HMAC_SHA1);
                SecretKey secretKey = new SecretKeySpec((secret).getBytes(), HMAC_SHA1);
                mac.init(secretKey);
                rawHmac = mac.doFinal(data.getBytes());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            String generate = BASE64Encoder.encode(rawHmac);
            return generate;
        }


    }

    /**
     * Identifies the user by phone number, sends DES-encrypted query parameters, and proxies
     * through a NET or WAP host on port 8080 with HTTP Basic authorization.
     */
    class Unicom implements IFlowBase {

        private static final String CHECK_ORDER_STATUS_URL = "http://pv.p10155.cn/Xpro/checkVAC.aspx?";
        private static final String GET_PROXY_SERVER_INFO_URL = "http://test2.p10155.cn:8075/Xpro/checkProxyUser.aspx?";
        private static final String GET_PHONE_NUMBER_URL = "http://pv.p10155.cn/Xpro/getuserinfo.aspx?";
        public static final String ORDER_PAGE_URL = "http://pv.p10155.cn/Index.aspx?";

        private static final String UNICOM_URL = "http://pv.p10155.cn";
        /**
         * Default proxy hosts. initProxyServer can replace them from the saved proxy-server reply,
         * but only for this instance.
         */
        public String NET_PROXY_HOST = "58.254.132.94";
        public String WAP_PROXY_HOST = "10.123.254.46";

        /**
         * https代理的账号和密码
         */
        public static final String APPKEY = "APP_KEY_PLACEHOLDER";
        public static final String KEY = "APP_SECRET_PLACEHOLDER";
        /**
         * Passed to DESUtil as the cipher key and also embedded in the plain text being encrypted.
         */
        private String key = "KEY_PLACEHOLDER";

        /**
         * Follows the HTTP Basic scheme: "Basic " followed by the Base64 of the fixed
         * "appkey:secret" string.
         */
        private String getAuthorization() {
            String str = "APP_KEY_PLACEHOLDER:APP_SECRET_PLACEHOLDER";
            String base64Str = BASE64Encoder.encode(str.getBytes());
            String temp = "Basic " + base64Str;
            return temp;
        }

        @Override
        public Map<String, String> getHeader() {
            // 联通的授权头
            Map<String, String> header = new HashMap<String, String>();
            header.put("Authorization", getAuthorization());
            return header;
        }

        /**
         * Gson target for the phone-info reply; JSON keys map onto these field names.
         */
        public class PhoneUserModel {
            private String apn;
            private String rateType;
            private String imsi;
            private String mobile;
            private String returnCode;
            private String description;
            private String imei;

            public String getApn() {
                return apn;
            }

            public void setApn(String apn) {
                this.apn = apn;
            }

            public String getRateType() {
                return rateType;
            }

            public void setRateType(String rateType) {
                this.rateType = rateType;
            }

            public String getImsi() {
                return imsi;
            }

            public void setImsi(String imsi) {
                this.imsi = imsi;
            }

            public String getMobile() {
                return mobile;
            }

            public void setMobile(String mobile) {
                this.mobile = mobile;
            }

            public String getReturnCode() {
                return returnCode;
            }

            public void setReturnCode(String returnCode) {
                this.returnCode = returnCode;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getImei() {
                return imei;
            }

            public void setImei(String imei) {
                this.imei = imei;
            }

        }

        @Override
        public void getPhoneInfo(final int tryTimes) {
            // Same one-request limit as in Telecom: tryTimes 2 stops at once.
            if (tryTimes > 1) {
                stopHandleFreeFlow();
            } else {
                String temp = "key=" + key + "&timestamp=" + getTimeStamp();
                String url = GET_PHONE_NUMBER_URL;
                try {
                    // If encryption throws, the request is sent with an empty phonenum value.
                    url += "phonenum=" + DESUtil.desEncrypt(temp, key);
                } catch (Exception e) {
                    logToSD(TAG, " getPhoneUserInfo exception=" + e.getMessage());
                }
                logToSD(TAG, " getPhoneUserInfo url=" + url);
                syncGet(url, null, new IDataCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        logToSD(TAG, "getPhoneInfo 取回的数据是  " + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                PhoneUserModel model = new Gson().fromJson(result, PhoneUserModel.class);
                                if (model != null && "000000".equals(model.getReturnCode())) {
                                    TelephonyManager telephonyManager = (TelephonyManager) mContext
                                            .getSystemService(Context.TELEPHONY_SERVICE);
                                    String imsi = telephonyManager.getSubscriberId();
                                    // An empty server IMSI, or one equal to the device IMSI, is
                                    // accepted: the number and IMSI are saved and a forced status
                                    // check follows. A different IMSI falls through to the stop
                                    // below.
                                    if (TextUtils.isEmpty(model.getImsi()) || (model.getImsi() != null && model.getImsi().equals(imsi))) {
                                        savePhoneNumber(model.getMobile());
                                        saveIMSI(imsi);
                                        requestUserOrderStatus(model.getMobile(), true);
                                        return;
                                    }
                                } else {
                                    // A null model or a non-success code calls again, which with
                                    // tryTimes 2 stops.
                                    getPhoneInfo(tryTimes + 1);
                                    return;
                                }
                            } catch (Exception e) {
                                logToSD(TAG, " GetPhoneUserInfoFromUnicomServer exception: " + e.getMessage());
                            }
                        }
                        stopHandleFreeFlow();
                    }

                    @Override
                    public void onError(int code, String message) {
                        getPhoneInfo(tryTimes + 1);
                    }
                }, BaseCall.DEFAULT_TIMEOUT_VERY_SHORT);
            }
        }

        @Override
        public void getIsOrderFlowPackage(final String phoneNumber) {
            // Without a number there is nothing to query, so handling stops.
            if (TextUtils.isEmpty(phoneNumber)) {
                stopHandleFreeFlow();
            } else {
                checkOrderStatusTimes++;
                String temp;
                String url = CHECK_ORDER_STATUS_URL;
                // The plain text holds the phone number, key and timestamp; it is DES-encrypted
                // into the phonenum parameter.
                temp = "phonenum=" + phoneNumber + "&key=" + key + "&timestamp=" + FreeFlowUtil.this.getTimeStamp();
                try {
                    url += "phonenum=" + DESUtil.desEncrypt(temp, key);
                } catch (Exception e) {
                    logToSD(TAG, " getIsOrderFlowPackage exception=" + e.getMessage());
                }

                logToSD(FreeFlowUtil.this.TAG, " getIsOrderFlowPackage url=" + url);
                syncGet(url, null, new IDataCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        // status stays UNKNOWN_STATUS for an empty body, the literal "timeout", or
                        // unparseable JSON. A success code without x_status gives optInt's default
                        // 0, which means not ordered. Any return code other than "000000" stops
                        // without changing saved data.
                        int status = FreeFlowUtil.UNKNOWN_STATUS;
                        if (!TextUtils.isEmpty(response) && !response.equals("timeout")) {
                            JSONObject orderinfo;
                            try {
                                orderinfo = new JSONObject(response);
                                logToSD(FreeFlowUtil.this.TAG, " orderstatus = " + response);
                                if (orderinfo != null) {
                                    status = orderinfo.optInt("x_status");
                                    String returnCode = orderinfo.optString("x_returnCode");
                                    if (!"000000".equals(returnCode)) {
                                        stopHandleFreeFlow();
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                logToSD(FreeFlowUtil.this.TAG, " getUserOrderStatusByNet exception: " + e.getMessage());
                            }
                        }
                        switch (status) {
                            case FreeFlowUtil.UNKNOWN_STATUS:
                                if (getOrderStatus() == FreeFlowUtil.UNKNOWN_STATUS) {
                                    informCheckOrderStatusFailure(phoneNumber);
                                } else
                                    stopHandleFreeFlow();
                                break;
                            case FreeFlowUtil.NO_ORDER_STATUS:
                                updateOrderStatus(status);
                                stopHandleFreeFlow();
                                break;
                            case FreeFlowUtil.REORDER_STATUS:
                            case FreeFlowUtil.ORDERED_STATUS:
                                // The proxy-server request runs asynchronously, so
                                // updateOrderStatus below saves the status before that request's
                                // callback calls setProxy.
                                requestProxyServerInfo();
                                updateOrderStatus(status);
                                break;
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        logToSD(FreeFlowUtil.this.TAG, " getUserOrderStatusByNet exception1: " + message);
                        stopHandleFreeFlow();
                    }
                }, BaseCall.DEFAULT_TIMEOUT_SHORT);
            }
        }

        @Override
        public void requestProxyServerInfo() {
            // Same DES pattern as the other Unicom calls, but the plain text holds only the key
            // and timestamp.
            String temp = "key=" + key + "&timestamp=" + getTimeStamp();
            String url = GET_PROXY_SERVER_INFO_URL;
            try {
                url += "phonenum=" + DESUtil.desEncrypt(temp, key);
            } catch (Exception e) {
                e.printStackTrace();
            }

            logToSD(TAG, " requestProxyServerInfo url=" + url);
            syncGet(url, null, new IDataCallBack() {
                @Override
                public void onSuccess(String result) {
                    // The reply is stored only when it is non-empty and not "timeout".
                    // initProxyServer then reads whatever is saved, so an earlier reply or the
                    // default hosts are used before setProxy.
                    if (!TextUtils.isEmpty(result) && !result.equals("timeout")) {
                        try {
                            logToSD(TAG, " ProxyServerModel =" + result);
                            saveProxyServer(result);
                        } catch (Exception e) {
                        }
                    }
                    initProxyServer();
                    setProxy();
                    stopHandleFreeFlow();
                }

                @Override
                public void onError(int code, String message) {
                    logToSD(TAG, "requestProxyServerInfo onError = " + message);
                    stopHandleFreeFlow();
                }
            }, BaseCall.DEFAULT_TIMEOUT_SHORT);
        }

        @Override
        public Config createConfig() {
            // getNetType 2 selects the NET host; 1, or 0 as on Wi-Fi, selects the WAP host.
            // usedProxyType records the choice for the comparison in useFreeFlow.
            String urlString = NET_PROXY_HOST;
            int netType = getNetType(mContext);
            if (netType == 2) {// 免流量net接入接口
                usedProxyType = TYPE_NET;
                urlString = NET_PROXY_HOST;
            } else {// 免流量wap接入接口
                urlString = WAP_PROXY_HOST;
                usedProxyType = TYPE_WAP;
            }
            Config config = new Config();
            config.useProxy = true;
            config.proxyHost = urlString;
            config.proxyPort = 8080;
            config.authorization = getAuthorization();
            return config;
        }

        /**
         * Reads the saved JSON; non-empty NetIP and WapIP values replace this instance's hosts,
         * and unparseable JSON leaves them unchanged.
         */
        private void initProxyServer() {
            String info = getSavedProxyServer();
            logToSD(TAG, " info=" + info);
            if (!TextUtils.isEmpty(info)) {
                JSONObject json;
                try {
                    json = new JSONObject(info);
                    if (json != null) {
                        if (!TextUtils.isEmpty(json.optString("NetIP"))) {
                            NET_PROXY_HOST = json.optString("NetIP");
                        }
                        if (!TextUtils.isEmpty(json.optString("WapIP"))) {
                            WAP_PROXY_HOST = json.optString("WapIP");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String getHTML5Url(boolean isTest) {
            // isTest is ignored, so the same order page URL is always returned.
            return ORDER_PAGE_URL;
        }
    }

    /**
     * Returns 0 when no network is available or it is not mobile. For mobile, the extra info (the
     * APN name) is lowercased: containing "net" gives 2, otherwise or when null gives 1. For
     * example, "ABCNET" gives 2 and "ABCWAP" gives 1.
     */
    public static int getNetType(Context context) {
        int netType = 0; // 其他
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable()) {
            int type = netInfo.getType();
            // 当前网络是移动网络
            if (type == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = netInfo.getExtraInfo();
                if (extraInfo != null) {
                    extraInfo = extraInfo.toLowerCase();
                }
                if (extraInfo == null || !extraInfo.contains("net")) {
                    netType = 1; // wap网络
                } else {
                    netType = 2; // net网络
                }
            }

        }
        return netType;
    }

    /**
     * Without a timeout argument, BaseCall.DEFAULT_TIMEOUT_SHORT is used; neither overload adds
     * headers.
     */
    public static void syncGet(String url, Map<String, String> specificParams, IDataCallBack dataCallBack) {
        syncGetAndAddHeader(url, specificParams, dataCallBack, null);
    }

    public static void syncGet(String url, Map<String, String> specificParams, IDataCallBack dataCallBack, int timeout) {
        syncGetAndAddHeader(url, specificParams, dataCallBack, null, timeout);
    }

    public static void syncGetAndAddHeader(String url, Map<String, String> specificParams, final IDataCallBack dataCallBack, Map<String, String> header) {
        syncGetAndAddHeader(url, specificParams, dataCallBack, header, BaseCall.DEFAULT_TIMEOUT_SHORT);
    }

    /**
     * Despite the name, the request goes through BaseCall.doAsync and this method returns before
     * any reply. A request-building failure reports error 604 synchronously on the calling thread.
     * Success and body-read failures are posted to the main thread, while onFailure is forwarded
     * on whichever thread BaseCall calls it. addHeader appends headers rather than replacing them.
     */
    public static void syncGetAndAddHeader(String url, Map<String, String> specificParams, final IDataCallBack dataCallBack, Map<String, String> header, int timeout) {
        Request request;
        try {
            Request.Builder builder = BaseBuilder.urlGet(url, specificParams);
            if (header != null && header.size() > 0) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            request = builder.build();
        } catch (XimalayaException e1) {
            dataCallBack.onError(604, "syncGetAndAddHeader error");
            return;
        }
        BaseCall.doAsync(request, new IHttpCallBack() {
            @Override
            public void onResponse(Response response) {
                final BaseResponse basicResponse = new BaseResponse(response);
                try {
                    // Reading the body can throw. In that case the HTTP status code and the
                    // exception message go to onError instead of onSuccess.
                    final String responseStr = basicResponse.getResponseBodyToString();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dataCallBack.onSuccess(responseStr);
                        }
                    });

                } catch (final Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dataCallBack.onError(basicResponse.getStatusCode(), e.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                dataCallBack.onError(errorCode, errorMessage);
            }
        }, timeout);
    }

    /**
     * 获取免流量html地址
     *
     * @param isTest
     * @return
     */
    public String getHTML5Url(boolean isTest) {
        // Returns an empty string when no carrier is selected.
        return mCurrFlow == null ? "" : mCurrFlow.getHTML5Url(isTest);
    }

    /**
     * 判断当前流量卡是否是需要免流量卡或者免流量用户
     *
     * @return
     */
    public boolean hasFlowNecessity() {
        // True for operator 1 or 2, the same values that select Unicom and Telecom. The operator
        // is read live rather than taken from mCurrFlow.
        int type = NetworkType.getOperator(mContext);
        return (type == 1 || type == 2);
    }

    /**
     * 现在手机有没有改变:当前手机号码大多数都为Null
     *
     * @return true 手机改变过, false: 手机没有改变过
     */
    private boolean userIsChangeBlock() {
        // True when either current value is empty even after falling back to saved ones, or when
        // both the IMSI and the number differ from the saved values. A match on either one keeps
        // it false.
        String[] phoneinfo = getPhoneMsiAndNumber();
        String saveImsi = getSavedIMSI();
        String savePhone = getSavedPhoneNumber();
        return TextUtils.isEmpty(phoneinfo[0])
                || TextUtils.isEmpty(phoneinfo[1])
                || (!phoneinfo[0].equalsIgnoreCase(saveImsi)
                && !phoneinfo[1].equalsIgnoreCase(savePhone));
    }

    public String getPhoneForWebView() {
        // A changed or unreadable device gives the live number, which may be null; otherwise the
        // saved number is returned.
        return userIsChangeBlock() ? getPhoneMsiAndNumber()[1] : getSavedPhoneNumber();
    }

    /**
     * Each read is guarded separately, so a SecurityException on one still lets the other through.
     * Empty results fall back to saved values, and either element may still end up null.
     */
    private String[] getPhoneMsiAndNumber() {
        String imsi = null;
        String phoneNumber = null;
        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            imsi = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            phoneNumber = telephonyManager.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imsi)) {
            imsi = getSavedIMSI();
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = getSavedPhoneNumber();
        }
        return new String[]{imsi, phoneNumber};
    }

    /**
     * Single observer for proxy and network changes, set by setProxyChange and cleared by
     * removeProxyChange.
     */
    private IProxyChange mProxyChange;

    /**
     * setProxyChange(false) follows setProxy and setProxyChange(true) follows removeProxy.
     * networkChange fires at the start of useFreeFlow when netChange > 0.
     */
    public interface IProxyChange {

        /**
         * 设置代理
         *
         * @param delete
         */
        void setProxyChange(boolean delete);

        /**
         * 网络变化
         */
        void networkChange();
    }

    public void setProxyChange(IProxyChange proxyChange) {
        mProxyChange = proxyChange;
    }

    public void removeProxyChange() {
        mProxyChange = null;
    }

    private void proxyChange(boolean isDelete) {
        if (null != mProxyChange) {
            mProxyChange.setProxyChange(isDelete);
        }
    }

    private void netWorkChange() {
        if (null != mProxyChange) {

            mProxyChange.networkChange();

        }
    }

    /**
     * 免流量弹窗展示统计
     */
    public void showDialogXDCS() {
        // Records the popup view event only after init has set mContext.
        if (mContext != null) {
            HashMap<String, String> xdcsParams = new HashMap<String, String>();
            xdcsParams.put("statEvent", "pageview/popup@免流量服务");
            xdcsParams.put("statPage", "popup@");
            xdcsParams.put("statModule", "popup@");
            XDCSCollectUtil.getInstanse(mContext).statIting("freetraffic", "popup_freetraffic", xdcsParams);
        }
    }

    /**
     * tag 0, 1 and 2 each choose a statPage; any other tag sends an empty statPage with the same
     * event and module.
     */
    public void clickFreeFlowXDCS(int tag) {
        HashMap<String, String> xdcsParams = new HashMap<String, String>();
        xdcsParams.put("statEvent", "pageview/link@免流量服务");
        String statPage = "";
        if (tag == 0) {
            statPage = "tab@我";
        } else if (tag == 1) {
            statPage = "popup@免流量服务";
        } else if (tag == 2) {
            statPage = "track@";
        }
        xdcsParams.put("statPage", statPage);
        xdcsParams.put("statModule", "免流量服务");
        XDCSCollectUtil.getInstanse(mContext).statIting("freetraffic", "freetraffic", xdcsParams);
    }

    private void logToSD(String tag, String info) {
    }
}
