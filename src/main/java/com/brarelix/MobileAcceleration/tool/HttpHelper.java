/*
 * Wraps Apache HttpClient for simple GET downloads and adds two small helpers. processHttpRequest
 * is the single point that builds a client with 5-second timeouts, sets headers and executes the
 * request. getDataFromServer, parserHttpResponseToByte and parserHttpResponseToString each wrap a
 * URL in an HttpGet and pass it through processHttpRequest, then read the entity as a stream, as
 * bytes or as a string. Every failure is logged or swallowed and reaches the caller only as a null
 * result. getFileNameFromUrl and isNetworkAvailable stand alone, and no state is shared.
 */
package com.brarelix.MobileAcceleration.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
	private static String tag = HttpHelper.class.getName();
	
	/**
	 * 功能描述：获取指定Http请求的HttpResponse对象
	 * @param httpRequest :HttpGet、HttpPost
	 * @return httpResponse
	 */
	public static HttpResponse processHttpRequest(HttpRequestBase httpRequest) {
		// A null request skips everything and yields null, and any exception during execution is
		// logged and also yields null, so callers cannot tell a network error from a bad request.
		HttpResponse httpResponse = null;
		if (httpRequest != null) {
			try {
				// A fresh client is built per call, so no connections or cookies carry over
				// between requests.
				HttpClient httpClient = new DefaultHttpClient();
				// Both limits are in milliseconds: 5000 ms to establish the connection and 5000 ms
				// of socket inactivity while reading.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
						5000); // 连接超时
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000); // 请求超时
				httpRequest.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
				httpRequest.addHeader("Charset", "UTF-8");
				httpRequest.addHeader("Connection", "Keep-Alive");
				// Returns for any HTTP status, because status codes are not checked here, so an
				// error page comes back just like a normal body.
				httpResponse = httpClient.execute(httpRequest);
			} catch (Exception e) {
				Log.e(tag, "获取HttpResponse异常", e);
			}
		}
		return httpResponse;
	}
	
	/**
	 * 功能描述：通过Http请求获取InputSteam对象
	 * @param url:url地址
	 * @return InputStream 
	 */
	public static InputStream getDataFromServer(String url) {
		InputStream inputStream = null;
		HttpResponse response = null;
		HttpEntity httpEntity = null;
		// A null or empty URL returns null without sending a request.
		if (url != null && !url.equals("")) {
			HttpGet httpGet = new HttpGet(url);
			response = HttpHelper.processHttpRequest(httpGet);
			if (response != null) {
				httpEntity = response.getEntity();
				try {
					// The returned stream stays attached to the live connection, so the caller
					// must read it and close it.
					inputStream = httpEntity.getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(tag, "获取InputStream异常");
				} finally {
					// The request is aborted only when no stream was obtained. This releases the
					// connection on failure and leaves it open for the caller on success.
					if (httpGet != null && inputStream == null) {
						httpGet.abort();
					}
				}
			}
		}
		return inputStream;
	}

	/**
	 * 功能描述：解释HttpResponse对象返回数据返回Byte数组
	 * @param url:Http请求地址
	 * @return byte[]
	 */
	public  static byte[] parserHttpResponseToByte(String url) {
		byte[] originalByte = null;
		// This method has no null or empty check, so the URL must be acceptable to the HttpGet
		// constructor.
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = HttpHelper.processHttpRequest(httpGet);
		HttpEntity httpEntity = null;
		if (httpResponse != null) {
			httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				try {
					// Reads the whole body into memory, and any read error returns null rather
					// than partial data.
					originalByte = EntityUtils.toByteArray(httpEntity);
				} catch (Exception e) {
					return originalByte;
				}
			}
		}
		return originalByte;
	}
	
	/**
	 * 功能描述：解释HttpResponse对象返回数据，返回String字符串
	 * @param url:Http请求地址
	 * @return String originalData 字符串数据
	 */
	public static String parserHttpResponseToString(String url){
		String originalData = null;
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = HttpHelper.processHttpRequest(httpGet);
		HttpEntity httpEntity = null;
		byte[] originalByte = null;
		if(httpResponse!=null){
			httpEntity = httpResponse.getEntity();
			if(httpEntity!=null){
				try {
					originalByte = EntityUtils.toByteArray(httpEntity);
				} catch (Exception e) {
					return originalData;
				}
				// Decodes with the platform default charset, not the charset declared by the
				// response.
				originalData = new String(originalByte);
			}
		}
		return originalData;
	}
	
	/**
	 * 功能描述：从url地址截取出文件的名称
	 * 
	 * @param url
	 * @return String
	 */
	public static String getFileNameFromUrl(String url) {
		String fileName = null;
		if (url != null && !url.equals("") && url.startsWith("http://")) {
			fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		}
		return fileName;
	}

	/**
	 * 功能描述:判断网络是否可用
	 * 
	 * @param context
	 * @return boolean
	 */
	public final static boolean isNetworkAvailable(Context context) {
		boolean ret = false;
		ConnectivityManager connec = null;
		NetworkInfo netWorkInfo = null;
		if (context != null) {
			connec = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connec != null) {
				netWorkInfo = connec.getActiveNetworkInfo();
				// The result is true only with a non-null context, a connectivity service, and an
				// active network that reports itself both connected and available.
				if (null != netWorkInfo && netWorkInfo.isConnected()
						&& netWorkInfo.isAvailable()) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
}
