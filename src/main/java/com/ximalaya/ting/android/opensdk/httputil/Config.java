/*
 * Mutable HTTP settings read by BaseCall: millisecond timeouts (5000 by default), an HTTP proxy
 * applied only with useProxy and a valid host and port, plus method.
 */
package com.ximalaya.ting.android.opensdk.httputil;

import java.util.Map;

public class Config {
	public boolean useProxy = false;
	public String proxyHost;
	public int proxyPort;
	public boolean useCache = true;
	public int connectionTimeOut = 5 * 1000;
	public int readTimeOut = 5 * 1000;

	public static final String METHOD_POST = "POST";
	public static final String METHOD_GET = "GET";

	public String method = METHOD_GET;

	public Map<String, String> property;
	public String authorization;

}
