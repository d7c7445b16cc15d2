/*
 * Hands out three lazily created, shared AsyncHttpClient instances for general requests, uploads
 * and downloads. Each is built on the scheme registry from getSchemeRegistry and gets the same
 * User-Agent, timeout and retry settings. The static Cookie is read again on every call, so a
 * client fetched later carries whatever cookie is current then. The general and upload clients
 * also pull an Authorization value out of that cookie string. The download client gets only the
 * Cookie header, and only the general client sets a JSON Content-Type.
 */
package com.welnerio.cl.fh.comm.network.http;

import com.welnerio.cl.fh.util.StringUtil;
import com.welnerio.cl.fh.util.UAGenerator;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

public class HttpClientFactory {
	/**
	 * Milliseconds, so 100 seconds; used as the request timeout and also passed as the pause
	 * between retries.
	 */
	public static final int TIMEOUT = 100 * 1000;
	public static final int RETRIES = 10;
	/**
	 * Replaced by the static block at class load, so no client is ever built with this literal.
	 */
	public static String USER_AGENT = "Welnerio/Android/ahybrid";
	/**
	 * Raw Cookie header value; when it is null or empty, no Cookie or Authorization header is
	 * added.
	 */
	public static String Cookie;
	private static AsyncHttpClient client;
	private static AsyncHttpClient uploadclient;
	private static AsyncHttpClient downloadclient;
	static {
		USER_AGENT = UAGenerator.generate("ahybrid");// User-Agent
	}

	public static AsyncHttpClient create() {
		if (client == null) {
			client = new AsyncHttpClient(getSchemeRegistry());
			client.setUserAgent(USER_AGENT);// 设置User-Agent
			client.setTimeout(TIMEOUT);// 设置链接超时
			client.setMaxRetriesAndTimeout(RETRIES, TIMEOUT);// 设置重试次数和超时
			client.addHeader("Content-Type", "application/json;charset=utf-8");// 设置内容格式
		}
		if (StringUtil.isNotNullOrEmpty(Cookie)) {
			client.addHeader("Cookie", Cookie);// 设置cookie
			// Example: "sid=1; Authorization=Bearer%20abc" splits into "sid=1" and "
			// Authorization=Bearer%20abc". The second piece gives the header value "Bearer abc",
			// since 14 is the length of "Authorization=" and %20 turns back into a space.
			for (String c : Cookie.split(";")) {
				if(c.contains("Authorization=")){
					String authorization = c.substring(c.indexOf("Authorization=")+14);
					client.addHeader("Authorization", authorization.replace("%20", " "));// 设置Authorization
				}
			}

		}
		return client;
	}

	/**
	 * 上传专用
	 */
	public static AsyncHttpClient uploader() {
		if (uploadclient == null) {
			uploadclient = new AsyncHttpClient(getSchemeRegistry());
			uploadclient.setUserAgent(USER_AGENT);// 设置User-Agent
			uploadclient.setTimeout(TIMEOUT);// 设置链接超时
			uploadclient.setMaxRetriesAndTimeout(RETRIES, TIMEOUT);// 设置重试次数和超时
		} 
		if (StringUtil.isNotNullOrEmpty(Cookie)) {
			uploadclient.addHeader("Cookie", Cookie);// 设置cookie
			for (String c : Cookie.split(";")) {
				if(c.contains("Authorization=")){
					String authorization = c.substring(c.indexOf("Authorization=")+14);
					uploadclient.addHeader("Authorization", authorization.replace("%20", " "));// 设置Authorization
				}
			}
		}
		return uploadclient;
	}

	/**
	 * 下载专用
	 */
	public static AsyncHttpClient downloader() {
		if (downloadclient == null) {
			downloadclient = new AsyncHttpClient(getSchemeRegistry());
			downloadclient.setUserAgent(USER_AGENT);// 设置User-Agent
			downloadclient.setTimeout(TIMEOUT);// 设置链接超时
			downloadclient.setMaxRetriesAndTimeout(RETRIES, TIMEOUT);// 设置重试次数和超时
		}
		if (StringUtil.isNotNullOrEmpty(Cookie)) {
			downloadclient.addHeader("Cookie", Cookie);// 设置cookie
		}
		return downloadclient;
	}

	/**
	 * 安全通道
	 */
	public static SchemeRegistry getSchemeRegistry() {
		// Register for port 443 an SSLSocketFactory that verifies certificates and host names
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// http maps to port 80 over plain sockets, and https maps to port 443 over the default
			// SSL factory fetched above.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			return registry;
		} catch (Exception e) {
			return null;
		}
	}
}
