/*
 * Provides the pieces of the QQ Weibo OAuth 1.0 request. getRandomString makes nonces. encode
 * applies RFC 3986 percent encoding, which BaseString uses for names, values and the URL.
 * getSignature signs the resulting base string with HMAC-SHA1 and returns Base64.
 */
package com.brarelix.MobileAcceleration.tool;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * QQ微博OAuth 1.0用到的小工具：随机串、HMAC-SHA1签名、编码。
 */
public class QQWeiBoUtils {

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final Random random = new Random();

	/** 由字母和数字组成的随机串，用作oauth_nonce。 */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62 letters and digits.
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * HMAC-SHA1(key, baseString)的Base64。key由调用者拼好：consumer_secret&token_secret。
	 */
	public static String getSignature(String baseString, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The key and the base string are both turned into bytes as UTF-8.
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			byte[] sign = mac.doFinal(baseString.getBytes("UTF-8"));
			return Base64.encodeToString(sign, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** OAuth的百分号编码（RFC 3986）：空格为%20，~不编码。 */
	public static String encode(String s) {
		if (s == null)
			return "";
		try {
			// URLEncoder does form encoding. The replacements convert it to RFC 3986: "a b*~"
			// becomes "a+b*%7E" and then "a%20b%2A~". A literal "+" is already %2B, so the first
			// replace does not touch it.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
