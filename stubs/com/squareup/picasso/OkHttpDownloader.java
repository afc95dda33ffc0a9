// Stand-in for the forked Picasso's OkHttpDownloader (com.squareup.picasso), written from its callers.
package com.squareup.picasso;

import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Fetches image bytes over an OkHttp 2 client; the client can be swapped while loads run. */
public class OkHttpDownloader {
    private volatile OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    public void setHttpClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * The connection a load reads from. Subclasses may set headers on it or hand back another
     * connection; the exchange runs when the load first asks for the response.
     */
    protected HttpURLConnection openConnection(Uri uri) throws IOException {
        return new OkHttpConnection(new URL(uri.toString()), client);
    }

    byte[] load(Uri uri) throws IOException {
        HttpURLConnection connection = openConnection(uri);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return Utils.readFully(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** An HttpURLConnection whose request, with the headers set on it, runs on an OkHttpClient. */
    private static class OkHttpConnection extends HttpURLConnection {
        private final OkHttpClient client;
        private Response response;

        OkHttpConnection(URL url, OkHttpClient client) {
            super(url);
            this.client = client;
        }

        @Override
        public void connect() throws IOException {
            if (response != null) {
                return;
            }
            Request.Builder builder = new Request.Builder().url(url);
            for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                for (String value : header.getValue()) {
                    builder.addHeader(header.getKey(), value);
                }
            }
            OkHttpClient call = client.clone();
            if (getConnectTimeout() > 0) {
                call.setConnectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS);
            }
            if (getReadTimeout() > 0) {
                call.setReadTimeout(getReadTimeout(), TimeUnit.MILLISECONDS);
            }
            response = call.newCall(builder.build()).execute();
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return response.code();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return response.body().byteStream();
        }

        @Override
        public void disconnect() {
            if (response != null) {
                try {
                    response.body().close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public boolean usingProxy() {
            Proxy proxy = client.getProxy();
            return proxy != null && proxy.type() != Proxy.Type.DIRECT;
        }
    }
}
