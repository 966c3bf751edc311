/*
 * Builds and keeps the list of selectable themes: two built-in themes whose logos come from
 * assets, plus downloaded themes recorded in a JSON index file named downloadthemes under the
 * theme directory. readThemes rebuilds the shared static list in order: it prunes the index of
 * entries whose package file is gone, merges built-in and downloaded themes, then marks statuses.
 * The chosen theme's class name lives in shared preferences, and both checkCurUseTheme and
 * setCurTheme set each theme's status: 1 for the match, 2 for built-in or indexed themes, 3 for
 * network themes not yet indexed. readNetTheme fetches the remote catalogue, while addThemeToFile
 * and removeTheme edit the index.
 */
package com.brarelix.MobileAcceleration.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.brarelix.MobileAcceleration.MainActivity;
import com.brarelix.MobileAcceleration.R;
import com.brarelix.MobileAcceleration.tool.HttpHelper;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {

	private static String tag = ThemeManager.class.getName();

	public final static int THEME_DEFAULT = 1;
	public final static int THEME_BMW = 2;
	public final static int THEME_ONEPIECE = 3;
	public final static int THEME_HELLOKITTY = 4;
	public final static int THEME_THUNDER = 5;
	public final static int THEME_EC = 6;

	/* sp信息存储 */

	public static final String themeSPConfigName = "theme";
	public static final String themeSPConfigName_new = "theme_new";
	/**
	 * Preference key, inside the "theme" preferences file, under which the selected theme's class
	 * name is stored.
	 */
	private static final String curThemeKeyName = "curtheme";
	/**
	 * Last "themelist" array read by initThemeFromFile; null until the first successful read, and
	 * left at its previous value when the index is missing or cannot be parsed.
	 */
	public static JSONArray themeList;

	/**
	 * Shared result list: readThemes clears and refills it, addFileThemeToManager appends to it,
	 * and the lookup and status methods scan it.
	 */
	public static final ArrayList<Theme> list = new ArrayList<Theme>();

	/**
	 * Pruning must run before readDownLoadThemes so deleted packages do not reappear, and status
	 * marking runs last because it needs the merged list. Any exception is swallowed, so the
	 * returned list may be partial.
	 */
	public static final ArrayList<Theme> readThemes(Context context) {
		try {
			list.clear();
			checkDownloadFile();// 检查筛选已保存主题
			ArrayList<Theme> list1 = readAssetsThemes(context);
			ArrayList<Theme> list2 = readDownLoadThemes();
			list.addAll(list1);
			list.addAll(list2);
			checkCurUseTheme(context);
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Ensures the theme and logo directories exist, seeds a missing index with
	 * {"priceunit":"0","stat":"0","themelist":[]}, then rewrites the index keeping only entries
	 * whose package file exists. Example: an entry with dataurl "t/x.jar" survives only if
	 * THEME_PATH/x.jar is present.
	 */
	private static void checkDownloadFile() {
		File mainPath = new File(MainActivity.THEME_PATH);
		if (!mainPath.exists()) {
			mainPath.mkdirs();
		}
		File mainLogoPath = new File(MainActivity.THEME_LOGO_PATH);
		if (!mainLogoPath.exists()) {
			mainLogoPath.mkdirs();
		}
		File downLoadFile = new File(MainActivity.THEME_PATH + "/downloadthemes");
		StringBuffer sb = new StringBuffer();

		JSONObject jso = new JSONObject();

		JSONArray jsr = new JSONArray();

		try {
			jso.put("priceunit", "0");
			jso.put("stat", "0");
			jso.put("themelist", jsr);
		} catch (JSONException e1) {
			downLoadFile.delete();
			e1.printStackTrace();
		}

		if (!downLoadFile.exists()) {
			try {
				downLoadFile.createNewFile();
				sb.append(jso);
				FileOutputStream fos = new FileOutputStream(downLoadFile);

				fos.write(sb.toString().getBytes());
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (downLoadFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(downLoadFile);

				byte buff[] = new byte[fis.available()];

				fis.read(buff);
				fis.close();

				String str = new String(buff);

				JSONObject mainJson = new JSONObject(str);

				JSONArray themeList = mainJson.optJSONArray("themelist");

				JSONArray newJsonArray = new JSONArray();

				// An absent or empty "themelist" yields an empty array, so the rewrite below
				// always leaves a "themelist" key in the file.
				if (themeList != null && themeList.length() > 0) {
					for (int i = 0; i < themeList.length(); i++) {
						JSONObject themeObject = themeList.optJSONObject(i);

						String jarName = getThemeNameByJson(themeObject);

						File jarFile = new File(MainActivity.THEME_PATH + "/" + jarName);
						if (jarFile.exists()) {
							newJsonArray.put(themeObject);
						}
					}
				}
				// Replaces the old array with the filtered one before the whole object is written
				// back over the file.
				mainJson.remove("themelist");
				mainJson.put("themelist", newJsonArray);

				FileOutputStream fos = new FileOutputStream(downLoadFile);

				try {
					fos.write(mainJson.toString().getBytes());
				} catch (IOException e) {
					downLoadFile.delete();
					e.printStackTrace();
				} finally {
					fos.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the text after the last '/' of dataurl, for example "t/x.jar" gives "x.jar"; with no
	 * '/' lastIndexOf is -1 and the whole string is kept. Returns null when dataurl is missing or
	 * not a string.
	 */
	private static String getThemeNameByJson(JSONObject themeObject) {
		String jarName = null;
		try {
			jarName = themeObject.getString("dataurl").substring(themeObject.getString("dataurl").lastIndexOf("/") + 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jarName;
	}

	/**
	 * Loads the index from disk into the static themeList. When the file is absent, unparsable or
	 * lacks "themelist", themeList keeps its earlier value.
	 */
	public static void initThemeFromFile() {
		File downloadSaveInfo = new File(MainActivity.THEME_PATH + "/downloadthemes");
		if (downloadSaveInfo.exists()) {
			FileInputStream fis = null;
			try {
				try {
					fis = new FileInputStream(downloadSaveInfo);

					byte buff[] = new byte[fis.available()];

					fis.read(buff);

					String str = new String(buff);

					JSONObject mainJson = new JSONObject(str);

					themeList = mainJson.getJSONArray("themelist");

				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Gives every indexed theme status 2; checkCurUseTheme later raises the selected one to 1.
	 * Reads through the static themeList that initThemeFromFile refreshes just before the loop.
	 */
	private static ArrayList<Theme> readDownLoadThemes() {
		ArrayList<Theme> savedThemeList = new ArrayList<Theme>();

		File downloadSaveInfo = new File(MainActivity.THEME_PATH + "/downloadthemes");

		if (downloadSaveInfo.exists()) {
			initThemeFromFile();

			try {
				for (int i = 0; i < themeList.length(); i++) {
					JSONObject themeObject = themeList.optJSONObject(i);
					// addThemeToFile stores only the icon key of the screen size the theme was downloaded on
					int screenType = themeObject.has("iconurlb") ? 1 : themeObject.has("iconurls") ? 3 : 2;
					// getThemeByJson also downloads the theme's logo into THEME_LOGO_PATH if it is
					// not cached there yet.
					Theme theme = getThemeByJson(themeObject, screenType);
					theme.setUseStatus(2);
					savedThemeList.add(theme);
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return savedThemeList;
	}

	/**
	 * Builds the two built-in themes, choosing the logo variant by screen type: 1 uses the _h
	 * images, 2 the _m ones, 3 the _l ones. If an asset cannot be opened its drawable stays null
	 * and the theme is still created, with price 0, size 0f, version "0" and status 2.
	 */
	private static ArrayList<Theme> readAssetsThemes(Context context) {
		AssetManager assetManager = context.getAssets();
		ArrayList<Theme> assetsThemes = new ArrayList<Theme>();

		// Screen type is measured from MainActivity.activity rather than the passed context.
		int screenType = getScreenType(MainActivity.activity);
		Drawable thunderBm = null;
		Drawable magicBm = null;
		if (screenType == 1) {
			try {
				thunderBm = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(assetManager.open("pic/LOGO_thunder_h.png")));

				magicBm = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(assetManager.open("pic/LOGO_magic_h.png")));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (screenType == 2) {
			try {
				thunderBm = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(assetManager.open("pic/LOGO_thunder_m.png")));

				magicBm = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(assetManager.open("pic/LOGO_magic_m.png")));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (screenType == 3) {
			try {
				thunderBm = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(assetManager.open("pic/LOGO_thunder_l.png")));

				magicBm = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(assetManager.open("pic/LOGO_magic_l.png")));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Theme thunderTheme = new Theme(context.getString(R.string.theme_name_Thunderbolt), context.getString(R.string.theme_name_Thunderbolt),
				0, thunderBm, "com.brarelix.Theme_thunder", 0f, "0");
		thunderTheme.setUseStatus(2);
		Theme themeMagicBall = new Theme(context.getString(R.string.theme_name_MagicBall), context.getString(R.string.theme_name_MagicBall),
				0, magicBm, "com.brarelix.Theme_magicball", 0f, "0");
		themeMagicBall.setUseStatus(2);

		assetsThemes.add(thunderTheme);
		assetsThemes.add(themeMagicBall);
		return assetsThemes;
	}

	/**
	 * Linear search by type number that returns the first match, or null when the list is empty or
	 * nothing matches.
	 */
	public static Theme getThemeByIndex(int index) {
		if (!list.isEmpty()) {
			for (Theme theme : list) {
				if (theme.getTypeNum() == index) {
					return theme;
				}
			}
		}
		return null;
	}

	/**
	 * Copies the given theme's fields into a new Theme that carries the supplied order and
	 * drawable, then appends it with no duplicate check. The next readThemes call clears the list
	 * again.
	 */
	public static final void addFileThemeToManager(Context context, Theme theme, Drawable drawable, int order) {
		Theme tm = new Theme(order, theme.getTypeName(), theme.getResType(), theme.getResName(), theme.getUseStatus(), theme.getPrice(), theme.getUrl(), drawable, theme.getClassname());
		tm.setVersion(theme.getVersion());
		tm.setIconurlb(theme.getIconurlb());
		tm.setIconurlm(theme.getIconurlm());
		tm.setIconurls(theme.getIconurls());
		list.add(tm);
		Log.d(tag, "添加文件类型的皮肤到主题管理器" + order);
	}

	/**
	 * Starts at 2 and tests three pixel ranges; the ranges do not overlap, so at most one applies.
	 * Examples: 720x1280 gives 1, 320x480 gives 2, 240x320 gives 3, and a landscape 480x320
	 * matches none and stays 2.
	 */
	public static final int getScreenType(Context context) {
		int type = 2;
		Resources res = context.getResources();
		if (res != null) {
			DisplayMetrics dm = res.getDisplayMetrics();
			if (dm != null) {
				String screen = dm.widthPixels + "*" + dm.heightPixels;
				Log.d(tag, "screen=" + screen);
				if (dm.widthPixels >= 480 && dm.heightPixels >= 800) {
					type = 1;
				}
				if (dm.widthPixels >= 320 && dm.widthPixels < 480 && dm.heightPixels >= 480 && dm.heightPixels < 800) {
					type = 2;
				}
				if (dm.widthPixels >= 160 && dm.widthPixels < 320 && dm.heightPixels >= 240 && dm.heightPixels < 480) {
					type = 3;
				}
			}
		}
		return type;
	}

	public static final void checkCurUseTheme(Context context) {
		// 读取当前应用的主题
		String curThemeClassName = getCurThemeClassName(context);
		// With nothing stored, the built-in thunder theme counts as selected.
		if (curThemeClassName.equals("")) {
			curThemeClassName = "com.brarelix.Theme_thunder";
		}
		// 遍历当前所以主题
		for (Theme theme : list) {
			if (theme != null) {
				if (theme.getClassname().equals(curThemeClassName)) {
					theme.setUseStatus(1);
				} else {
					// Network themes are 2 only when their class name appears in the index file,
					// which isThemeSaved rereads from disk for each theme.
					if (theme.getResType() == 3) { // 网络主题文件
						HttpHelper.getFileNameFromUrl(theme.getUrl());
						if (isThemeSaved(theme)) {
							theme.setUseStatus(2);
						} else {
							theme.setUseStatus(3);

						}
					} else { // assets资源主题
						theme.setUseStatus(2);
					}
				}

			}
		}

	}

	/**
	 * Returns an empty string when no theme has been chosen yet.
	 */
	public static final String getCurThemeClassName(Context context) {
		return Tools.getSprStr(context, themeSPConfigName, curThemeKeyName, "");
	}

	/**
	 * Statuses are updated and the analytics event sent only when the preference write reports
	 * success.
	 */
	public static final void setCurTheme(Context context, Theme theme) {
		if (Tools.saveSprStr(context, themeSPConfigName, curThemeKeyName, theme.getClassname())) {
			for (Theme temp : list) {
				if (temp.getClassname().equals(theme.getClassname())) {
					temp.setUseStatus(1);
				} else {
					if (temp.getResType() == 3) { // 网络主题文件
						HttpHelper.getFileNameFromUrl(temp.getUrl());
						if (isThemeSaved(temp)) {
							temp.setUseStatus(2);
						} else {
							temp.setUseStatus(3);

						}
					} else { // assets资源主题
						temp.setUseStatus(2);
					}
				}

			}

			// The two built-in themes report fixed event ids; any other theme reports its own
			// class name as the event id.
			if (theme.getClassname().equals("com.brarelix.Theme_thunder")) {
				MobclickAgent.onEvent(context, "changethundertheme");
			} else if (theme.getClassname().equals("com.brarelix.Theme_magicball")) {
				MobclickAgent.onEvent(context, "changemagicballtheme");
			} else {
				MobclickAgent.onEvent(context, theme.getClassname());
			}

		}
	}

	/**
	 * 判断主题是否已经保存
	 */
	private static boolean isThemeSaved(Theme temp) {
		// Rereads the index on every call, so changes made by addThemeToFile or removeTheme are
		// seen at once.
		initThemeFromFile();
		// 判断是否下载好也该主题
		if (themeList != null && themeList.length() > 0) {
			for (int i = 0; i < themeList.length(); i++) {
				try {
					if (temp.getClassname().equals(themeList.optJSONObject(i).getString("classname"))) {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// An entry with no "classname" ends the search with false, even if a later
					// entry would match.
					return false;
				}
			}
		}
		return false;
	}

	public static final void downloadFileTheme(Context context, Theme theme) {

	}

	/**
	 * Delegates using the theme's resource type and resource name.
	 */
	public static final Drawable loadIcon(Context context, Theme theme) {
		return loadIcon(context, theme.getResType(), theme.getResName());
	}

	/**
	 * Type 1 gives the app launcher icon, type 2 decodes "icon.png" from the assets folder named
	 * resName, and type 3 loads "icon.png" from the .ftad/resName folder on external storage. Any
	 * other type, a missing asset or an undecodable image yields null.
	 */
	public static final Drawable loadIcon(Context context, int resType, String resName) {
		Drawable drawable = null;
		if (resType == 1) {
			drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
		} else if (resType == 2) {
			AssetManager am = context.getAssets();
			InputStream is = null;
			try {
				is = am.open(resName + File.separator + "icon.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (is != null) {
				final Bitmap bitmap = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					return new BitmapDrawable(context.getResources(), bitmap);
				}
			}
		} else if (resType == 3) {
			String localPath = Environment.getExternalStorageDirectory() + File.separator + ".ftad" + File.separator + resName + File.separator + "icon.png";
			return Drawable.createFromPath(localPath);
		}
		return drawable;
	}

	/**
	 * Returns null when the request fails, the response or entity is missing, or the JSON cannot
	 * be parsed. Otherwise it returns the catalogue themes whose package file is not yet on disk,
	 * each with its dataurl and status 3; the list may be empty.
	 */
	public static ArrayList<Theme> readNetTheme(Context mContext) {
		ArrayList<Theme> themeArray = new ArrayList<Theme>();
		HttpGet get = new HttpGet("https://www.theme-shop.example/apps/ma/topicshop");
		if (get != null) {
			String result;
			try {
				HttpClient client = new DefaultHttpClient();
				// Connection and read timeouts are both 50000 ms.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 50000);
				HttpConnectionParams.setSoTimeout(client.getParams(), 50000);
				get.addHeader("Content-Type", "application/x-www-form-urlencoded");
				get.addHeader("Charset", "UTF-8");
				get.addHeader("Connection", "Keep-Alive");
				HttpResponse httpResponse = client.execute(get);
				if (httpResponse == null) {
					return null;
				}
				HttpEntity entity = httpResponse.getEntity();
				if (entity == null) {
					return null;
				}
				byte[] data = EntityUtils.toByteArray(entity);
				result = new String(data);

				if (result == null) {
					return themeArray;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			try {
				JSONObject mainJson = new JSONObject(result);
				JSONArray themeList = mainJson.getJSONArray("themelist");

				int screenType = getScreenType(MainActivity.activity);

				for (int i = 0; i < themeList.length(); i++) {
					JSONObject themeObject = themeList.optJSONObject(i);

					// Catalogue entries whose package file already exists are left out here;
					// readDownLoadThemes lists those instead.
					if (isThemeSavedByJson(themeObject) == false) {
						Theme theme = getThemeByJson(themeObject, screenType);
						// getThemeByJson returns null for entries missing required fields, so such
						// entries are dropped.
						if (theme != null) {
							theme.setUrl(themeObject.getString("dataurl"));
							theme.setUseStatus(3);
							themeArray.add(theme);
						}
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
				themeArray = null;
			}
		}
		return themeArray;
	}

	/**
	 * Picks the icon key for the screen type (1 iconurlb, 2 iconurlm, 3 iconurls), downloads that
	 * logo if needed and decodes it from disk. A missing "ename" only leaves eName null, but a
	 * missing name, icon key, price, classname, size or version, or a non-numeric size, makes the
	 * method return null.
	 */
	private static Theme getThemeByJson(JSONObject themeObject, int screenType) {
		Theme theme = null;
		String eName = null;
		try {
			eName = themeObject.getString("ename");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			String themeName = themeObject.getString("name");
			String logoUrl = null;
			String logoName = null;
			if (screenType == 1) {
				logoUrl = themeObject.getString("iconurlb");
				// The logo file name is the URL text after its last '/', the same rule
				// getThemeNameByJson applies to dataurl.
				logoName = themeObject.getString("iconurlb").substring(themeObject.getString("iconurlb").lastIndexOf("/") + 1);
			}
			if (screenType == 2) {
				logoUrl = themeObject.getString("iconurlm");
				logoName = themeObject.getString("iconurlm").substring(themeObject.getString("iconurlm").lastIndexOf("/") + 1);
			}
			if (screenType == 3) {
				logoUrl = themeObject.getString("iconurls");
				logoName = themeObject.getString("iconurls").substring(themeObject.getString("iconurls").lastIndexOf("/") + 1);
			}

			if (logoUrl != null && logoName != null) { // 下载图片
				downLoadFileByUrl(logoUrl, logoName, MainActivity.THEME_LOGO_PATH);
				Drawable bd = new BitmapDrawable(MainActivity.activity.getResources(), BitmapFactory.decodeFile(MainActivity.THEME_LOGO_PATH + logoName));
				theme = new Theme(eName, themeName, themeObject.getInt("price"), bd, themeObject.getString("classname"),
						Float.valueOf(themeObject.getString("size")), themeObject.getString("version"));
				theme.setLogoUrl(logoUrl);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return theme;
	}

	/**
	 * Does nothing when the target file already exists, so a cached logo is never fetched again.
	 * An IOException while writing deletes the partial file so a later call can retry.
	 */
	private static void downLoadFileByUrl(String url, String fileName, String dir) {
		File destFile = new File(dir + "/" + fileName);
		FileOutputStream fos = null;
		byte[] dataFromServer;
		if (!destFile.exists()) {
			try {
				dataFromServer = HttpHelper.parserHttpResponseToByte(url);
				fos = new FileOutputStream(destFile);

				fos.write(dataFromServer);
				fos.flush();
				fos.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				destFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Counts a theme as saved when its package file, named by the last segment of dataurl, exists
	 * under THEME_PATH; the index file is not consulted.
	 */
	private static boolean isThemeSavedByJson(JSONObject themeObject) {
		boolean isSaved = false;

		String jarName = getThemeNameByJson(themeObject);

		try {
			themeObject.getInt("size");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		File jarFile = new File(MainActivity.THEME_PATH + "/" + jarName);

		if (jarFile.exists()) {
			isSaved = true;
		}
		return isSaved;
	}

	/**
	 * Appends one entry to the index, keeping all existing entries first. There is no check by
	 * class name, so adding the same theme twice stores it twice.
	 */
	public static void addThemeToFile(Theme theme) {
		File downLoadFile = new File(MainActivity.THEME_PATH + "/downloadthemes");
		// A newly created empty file cannot be parsed as JSON, so the entry is not added unless
		// checkDownloadFile has already seeded the index.
		if (!downLoadFile.exists()) {
			try {
				downLoadFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (downLoadFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(downLoadFile);

				byte buff[] = new byte[fis.available()];

				fis.read(buff);
				fis.close();

				String str = new String(buff);

				JSONObject mainJson = new JSONObject(str);

				JSONArray themeList = mainJson.optJSONArray("themelist");

				JSONArray newJsonArray = new JSONArray();

				for (int i = 0; i < themeList.length(); i++) {
					JSONObject themeObject = themeList.optJSONObject(i);
					newJsonArray.put(themeObject);
				}

				JSONObject addTheme = new JSONObject();

				String logoUrl = theme.getLogoUrl();
				// The icon key is inferred from the logo URL ending, with "m.png" tested first;
				// for example "logo_h.png" is stored under "iconurlb". If none of the three
				// endings match, no icon key is stored.
				if (logoUrl.contains("m.png")) {
					addTheme.put("iconurlm", logoUrl);
				} else if (logoUrl.contains("l.png")) {
					addTheme.put("iconurls", logoUrl);
				} else if (logoUrl.contains("h.png")) {
					addTheme.put("iconurlb", logoUrl);
				}
				addTheme.put("ename", theme.geteName());
				addTheme.put("price", theme.getPrice());
				addTheme.put("dataurl", theme.getUrl());
				addTheme.put("name", theme.getTypeName());
				addTheme.put("classname", theme.getClassname());
				addTheme.put("version", theme.getVersion());
				addTheme.put("size", theme.getSize());

				newJsonArray.put(addTheme);

				mainJson.remove("themelist");
				mainJson.put("themelist", newJsonArray);

				FileOutputStream fos = new FileOutputStream(downLoadFile);
				try {
					fos.write(mainJson.toString().getBytes());
				} catch (IOException e) {
					downLoadFile.delete();
					e.printStackTrace();
				}
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Rewrites the index without any entry whose classname equals the given one, then deletes the
	 * package named by the last segment of the given dataurl. Every exception is caught, so a
	 * failure can leave the package file in place after the index has changed.
	 */
	public static void removeTheme(JSONObject theme) {
		File downLoadFile = new File(MainActivity.THEME_PATH + "/downloadthemes");
		if (!downLoadFile.exists()) {
			try {
				downLoadFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (downLoadFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(downLoadFile);

				byte buff[] = new byte[fis.available()];

				fis.read(buff);
				fis.close();

				String str = new String(buff);

				JSONObject mainJson = new JSONObject(str);

				JSONArray themeList = mainJson.optJSONArray("themelist");

				JSONArray newJsonArray = new JSONArray();

				for (int i = 0; i < themeList.length(); i++) {
					JSONObject themeObject = themeList.optJSONObject(i);

					if (!themeObject.getString("classname").equals(theme.getString("classname"))) {
						newJsonArray.put(themeObject);
					}
				}

				mainJson.remove("themelist");
				mainJson.put("themelist", newJsonArray);

				FileOutputStream fos = new FileOutputStream(downLoadFile);
				try {
					fos.write(mainJson.toString().getBytes());
				} catch (IOException e) {
					downLoadFile.delete();
					e.printStackTrace();
				}
				fos.close();

				// Deletion comes after the index write, so a later checkDownloadFile never keeps
				// an index entry for this package.
				Tools.deleteDirOrFiles(MainActivity.THEME_PATH + "/" + HttpHelper.getFileNameFromUrl(theme.getString("dataurl")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
