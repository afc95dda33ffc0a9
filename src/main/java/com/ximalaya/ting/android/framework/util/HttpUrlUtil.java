package com.ximalaya.ting.android.framework.util;

import com.ximalaya.ting.android.opensdk.httputil.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens HttpURLConnections. With a Config, its proxy, timeouts and headers are used; without one,
 * the connection goes through FreeFlowUtil, which adds the carrier proxy when it is active.
 */
public class HttpUrlUtil {

    public static HttpURLConnection getHttpURLConnection(String url, Config config) throws IOException {
        URL u = new URL(url);
        if (config == null) {
            return FreeFlowUtil.getInstance().getHttpURLConnection(u);
        }
        // A null proxy means the config names none, so a plain connection is opened.
        java.net.Proxy proxy = FreeFlowUtil.configToProxy(config);
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
        // Both timeouts are in milliseconds, as HttpURLConnection takes them.
        connection.setConnectTimeout(config.connectionTimeOut);
        connection.setReadTimeout(config.readTimeOut);
        if (config.property != null) {
            for (Map.Entry<String, String> entry : config.property.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Set after the custom properties, so it replaces any Authorization entry in
        // config.property.
        if (config.authorization != null) {
            connection.setRequestProperty("Authorization", config.authorization);
        }
        return connection;
    }
}
