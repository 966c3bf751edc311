/*
 * Runs the two token exchanges of an OAuth 1.0 flow over HTTPS, mutating the Oauth object passed
 * in and returning that same object. requestToken must run first, and it stores oauth_token and
 * oauth_token_secret from the reply. accessToken then needs those fields plus an oauth_verifier
 * set by the caller. It signs with both the consumer secret and the token secret, then overwrites
 * the token fields with the access pair. Each call resets status to false and sets it true only
 * after a successful reply has been parsed.
 */
package com.brarelix.MobileAcceleration.tool;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 
 * 用来填充qq验证时的验证数据
 */
public class OauthClient {

	public static Oauth requestToken(Oauth oauth, Context context) {
		// Status is reset first so that any early exit, exception or non-200 reply leaves it
		// false.
		oauth.status = false;
		BaseString bs = null;
		// A new 32-character nonce and a timestamp in whole seconds are made per request. Both go
		// into the signed base string and into the query string, so they must exist before
		// signing.
		oauth.oauth_nonce = QQWeiBoUtils.getRandomString(32);
		oauth.oauth_timestamp = String.valueOf(System.currentTimeMillis()/1000);

		// The base string collects the method, the URL and the parameters, and the signature is
		// computed over it, so every parameter sent must also be added here.
		bs = new BaseString();
		bs.setHttpMethod("GET");
		bs.setURL("https://open.t.qq.com/cgi-bin/request_token");
		bs.addParams("oauth_consumer_key", oauth.oauth_consumer_key);
		bs.addParams("oauth_signature_method", oauth.oauth_signature_method);
		bs.addParams("oauth_callback", oauth.oauth_callback);
		bs.addParams("oauth_version", oauth.oauth_version);
		bs.addParams("oauth_timestamp", oauth.oauth_timestamp);
		bs.addParams("oauth_nonce", oauth.oauth_nonce);
		// The signing key is the consumer secret followed by '&', with an empty token secret
		// because no token exists yet.
		oauth.oauth_signature = QQWeiBoUtils.getSignature(bs.getBaseString(), oauth.oauth_consumer_secret+"&");
		
		String params = null;
		try {
			// Every value is URL-encoded as UTF-8 before being joined into the query string.
			params = "oauth_consumer_key=" + URLEncoder.encode(oauth.oauth_consumer_key, "UTF-8") + "&oauth_signature_method="+
			URLEncoder.encode(oauth.oauth_signature_method, "UTF-8") + "&oauth_timestamp="+ URLEncoder.encode(oauth.oauth_timestamp, "UTF-8")
			+ "&oauth_nonce="+ URLEncoder.encode(oauth.oauth_nonce, "UTF-8") + "&oauth_version="+ URLEncoder.encode(oauth.oauth_version, "UTF-8")
			+ "&oauth_signature="+ URLEncoder.encode(oauth.oauth_signature, "UTF-8") + "&oauth_callback="+ URLEncoder.encode(oauth.oauth_callback, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		  URL getUrl;
		try {
			getUrl = new URL("https://open.t.qq.com/cgi-bin/request_token?"+params);
			HttpURLConnection con = (HttpURLConnection) getUrl.openConnection();
			con.setRequestMethod("GET");
			// The connection timeout is 30 s and the read timeout is 20 s.
			con.setConnectTimeout(30000); 
			con.setReadTimeout(20000);
			con.setDoInput(true);  

			// getResponseCode sends the request. Any status other than 200 leaves the token fields
			// untouched and status false.
			int code = con.getResponseCode();
			if (code == 200){
				InputStream is = con.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				StringBuffer buf = new StringBuffer();
				String line = null;
				while ((line = br.readLine()) != null){
					buf.append(line).append("\n");
				}
				String result = buf.toString();
					
				// The reply is accepted only when it confirms the callback.
				if (result.contains("oauth_callback_confirmed=true")) {
					int len = result.length();
					int i = 0,j = 0; 
					// Scans to the first '&'. The token is the text from a fixed offset up to that
					// '&', and the secret is the text from a fixed offset past it up to the next
					// '&' or the end.
					while (i < len && result.charAt(i) != '&') {
						i++;
					}
					oauth.oauth_token = result.substring(12, i);
					j = i+1;
					while (j < len && result.charAt(j) != '&') {
						j++;
					}
					oauth.oauth_token_secret = result.substring(i+20, j);
					Log.i("123","" + oauth.oauth_token);
					oauth.status = true;
				}
				br.close();
				is.close();
			}
		} catch (IOException e) {
			// Network errors are printed and swallowed, so the caller sees only status false.
			e.printStackTrace();
		}
		return oauth;
	}
	
	public static Oauth accessToken(Oauth oauth, Context context) {
			// Follows the same steps as requestToken, but the request carries the request token
			// and the verifier, and both are signed.
			oauth.status = false;
			BaseString bs = null;
			oauth.oauth_nonce = QQWeiBoUtils.getRandomString(32);
			oauth.oauth_timestamp = String.valueOf(System.currentTimeMillis()/1000);

			bs = new BaseString();
			bs.setHttpMethod("GET");
			bs.setURL("https://open.t.qq.com/cgi-bin/access_token");
			bs.addParams("oauth_consumer_key", oauth.oauth_consumer_key);
			bs.addParams("oauth_nonce", oauth.oauth_nonce);
			bs.addParams("oauth_signature_method", oauth.oauth_signature_method);
			bs.addParams("oauth_timestamp",oauth.oauth_timestamp);
			bs.addParams("oauth_token", oauth.oauth_token);
			bs.addParams("oauth_verifier", oauth.oauth_verifier);
			bs.addParams("oauth_version", oauth.oauth_version);
			// The signing key is the consumer secret and the request-token secret joined by '&'.
			oauth.oauth_signature = QQWeiBoUtils.getSignature(bs.getBaseString(),oauth.oauth_consumer_secret+"&"+oauth.oauth_token_secret);

			String params = "";
			try {
				// oauth_token and oauth_verifier must be set before this call. A null value makes
				// URLEncoder.encode throw NullPointerException, which is not caught here.
				params = "oauth_consumer_key=" + URLEncoder.encode(oauth.oauth_consumer_key, "UTF-8") + "&oauth_token=" + URLEncoder.encode(oauth.oauth_token, "UTF-8") + "&oauth_signature_method="
				+ URLEncoder.encode(oauth.oauth_signature_method, "UTF-8") + "&oauth_timestamp=" + URLEncoder.encode(oauth.oauth_timestamp, "UTF-8")
				+ "&oauth_nonce=" + URLEncoder.encode(oauth.oauth_nonce, "UTF-8") + "&oauth_version=" + URLEncoder.encode(oauth.oauth_version, "UTF-8")
				+ "&oauth_signature=" + URLEncoder.encode(oauth.oauth_signature, "UTF-8") + "&oauth_verifier=" + URLEncoder.encode(oauth.oauth_verifier, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				URL getUrl;
				try {
					getUrl = new URL("https://open.t.qq.com/cgi-bin/access_token?"+params);
					HttpURLConnection con = (HttpURLConnection) getUrl.openConnection();
					con.setRequestMethod("GET");
					con.setConnectTimeout(30000); 
					con.setReadTimeout(20000);
					con.setDoInput(true);
					//获得响应状态
					int code = con.getResponseCode();
					if (code == 200){
						InputStream is = con.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
						StringBuffer buf = new StringBuffer();
						String line = null;
						while ((line = br.readLine()) != null){
							buf.append(line).append("\n");
						}
						String result = buf.toString();
						// The reply counts as an access token only when it contains both
						// oauth_token and name. The token fields are then overwritten using the
						// same offset parsing as requestToken.
						if (result.contains("oauth_token") && result.contains("name")) {
							int len = result.length();
							int i = 0,j = 0; 
							while (i < len && result.charAt(i) != '&') {
								i++;
							}
							oauth.oauth_token = result.substring(12, i);
							j = i+1;
							while (j < len && result.charAt(j) != '&') {
								j++;
							}
							oauth.oauth_token_secret = result.substring(i+20, j);
							oauth.status = true;
						}
						br.close();
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return oauth;
	}
}
