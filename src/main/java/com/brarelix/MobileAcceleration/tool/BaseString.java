/*
 * Builds the OAuth 1.0 signature base string for QQWeiBoUtils.getSignature. setHttpMethod and
 * setURL must be called before getBaseString, and addParams may be called any number of times.
 * Names and values are encoded when added. getBaseString sorts them, joins them and encodes the
 * joined string again.
 */
package com.brarelix.MobileAcceleration.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * OAuth 1.0签名基础串：METHOD&enc(url)&enc(按名称、再按值排序的 enc(name)=enc(value) 以&连接)。
 */
public class BaseString {

	private String httpMethod;
	private String url;
	private List<String[]> params = new ArrayList<String[]>();

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void addParams(String name, String value) {
		// Encoding happens here, so the sort compares encoded forms.
		params.add(new String[] { QQWeiBoUtils.encode(name), QQWeiBoUtils.encode(value) });
	}

	public String getBaseString() {
		// The list is sorted in place, so later calls see the sorted order. Equal names are
		// ordered by value.
		Collections.sort(params, new Comparator<String[]>() {
			public int compare(String[] p1, String[] p2) {
				int c = p1[0].compareTo(p2[0]);
				return c != 0 ? c : p1[1].compareTo(p2[1]);
			}
		});
		StringBuilder sb = new StringBuilder();
		for (String[] param : params) {
			if (sb.length() > 0)
				sb.append("&");
			sb.append(param[0]).append("=").append(param[1]);
		}
		// Encoding the joined string turns its "=" and "&" into %3D and %26, so the three parts
		// stay separable by "&".
		return httpMethod.toUpperCase() + "&" + QQWeiBoUtils.encode(url) + "&" + QQWeiBoUtils.encode(sb.toString());
	}
}
