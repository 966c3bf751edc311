/*
 * Turns JSON text into a JSONObject and then into a list of Theme objects. Callers first pass the
 * raw string to getJSONObject, which returns null for null, empty or malformed input. They then
 * hand that result to parseDataToList, which reads the themelist array and builds one Theme per
 * element. Neither method throws: problems yield null or an empty list.
 */
package com.brarelix.MobileAcceleration.tool;

import android.util.Log;

import com.brarelix.MobileAcceleration.data.Theme;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParse {
	private static String tag = JSONParse.class.getName();
	/**
	 * 主题列表JSON数据样例
	 */
	private static String jsonStr = "{\"priceunit\":\"0\",\"themelist\":[{\"iconurlm\":\"http://10.10.11.6:8080/ftadapps/resource/appsimg/ma/topic/ltm.png\",\"price\":\"0\",\"dataurl\":\"http://10.10.11.6:8080/ftadapps/resource/appssdk/ma/thunder.jar\",\"name\":\"雷霆\",\"iconurlb\":\"http://10.10.11.6:8080/ftadapps/resource/appsimg/ma/topic/ltb.png\",\"iconurls\":\"http://10.10.11.6:8080/ftadapps/resource/appsimg/ma/topic/lts.png\",\"classname\":\"com.fractalist.Theme_ec\",\"size\":\"1\",\"version\":\"1.0\"}],\"stat\":\"0\"}";

	/**
	 * 把字符串构造成JSONObject，为空或出错时返回null
	 * @param data
	 * @return JSONObject
	 */
	public static JSONObject getJSONObject(String data) {
		JSONObject ob=null;
		if(data!=null&&!data.equals("")){
			try {
				ob = new JSONObject(data);
			} catch (JSONException e) {
				Log.e(tag, "构造JSON时，出现异常");
				e.printStackTrace();
			}
		}
		return ob;
	}

	
	/**
	 * 解释JSON串，返回arrayList返回结果
	 * @param rootJson
	 * @return ArrayList<?>
	 */
	public static ArrayList<Theme> parseDataToList(JSONObject rootJson) {
		// The method always returns a list and never null, so a null root or a missing themelist
		// array gives an empty list.
		ArrayList<Theme> aList = new ArrayList<Theme>();
		if (rootJson != null) {
			JSONArray themeList = rootJson.optJSONArray("themelist");
			if (themeList != null) {
				for (int i = 0; i < themeList.length(); i++) {
					JSONObject tem = themeList.optJSONObject(i);
					// For an absent key, optString gives an empty string and optInt gives 0, so a
					// missing field does not abort the entry.
					String typeName = tem.optString("name");
					// These three values are the same for every entry and are not read from the
					// JSON.
					int resType = 3;
					String resName = "themes";
					int useStatus = 3;
					int price = tem.optInt("price");
					String url = tem.optString("dataurl");
					String iconurlm = tem.optString("iconurlm");
					String iconurlb = tem.optString("iconurlb");
					String iconurls = tem.optString("iconurls");
					// The value is read as a double with default 0 and narrowed to float, so the
					// text value "1" becomes 1.0f.
					float size = (float) tem.optDouble("size", 0);
					String classname = tem.optString("classname");
					String version = tem.optString("version");
					Theme theme = new Theme(typeName, resType,
							resName, useStatus, price, url, iconurlm,iconurlb, iconurls, size,
							classname, version);
					Log.d(tag, typeName + "新建成功");
					aList.add(theme);
					Log.d(tag, typeName + "添加到List");
				}
			}
		}
		return aList;
	}

}
