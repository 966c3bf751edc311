package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarelix.MobileAcceleration.tool.Desktop;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.dravivik.BlowApp.suggesttools.BitmapUtil;
import com.dravivik.BlowApp.suggesttools.RoateAdsHelper;
import com.umeng.analytics.MobclickAgent;

/** 书 */
public class WebBookActivity extends Activity {

	String mUrl = "";
	/**
	 * Preferences key under "config" that holds the page URL once the shortcut has been made.
	 */
	public static String FlagDesk = "book top"; // 在桌面上的标识

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The stored URL is used first, then "ads_book". If neither is set, the screen closes
		// without building the WebView.
		mUrl = Tools.getSprStr(WebBookActivity.this, "config", FlagDesk, "");
		if (TextUtils.isEmpty(mUrl)) {
			mUrl = Tools.getSprStr(WebBookActivity.this, "config", "ads_book", "");
			if(TextUtils.isEmpty(mUrl)){
                RoateAdsHelper.downloadApp(WebBookActivity.this);
				finish();
				return;
			}
		}
		final WebView mWebView = new WebView(WebBookActivity.this);
		WebViewClient webClient = new WebViewClient();
        WebSettings set = mWebView.getSettings();
        set.setSavePassword(false);
        set.setSaveFormData(false);
        set.setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.loadUrl(mUrl);
        mWebView.setWebViewClient(webClient);
        
		setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs only on the first start with an empty key. It stores the URL so the shortcut is
		// created once, and later launches reuse the URL.
		if (TextUtils.isEmpty(Tools.getSprStr(WebBookActivity.this, "config", FlagDesk, ""))) {
			Tools.saveSprStr(WebBookActivity.this, "config", FlagDesk, mUrl);
			addDeskTop();
            RoateAdsHelper.statBook(WebBookActivity.this);
		}

		Tools.saveSprStr(WebBookActivity.this, "config", "install pkg", "pkg");
	}

    /**
     * The shortcut reopens this activity through ACTION_MAIN. It is created only when both an icon
     * and a name are configured.
     */
    private void addDeskTop(){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(getApplicationContext(), WebBookActivity.class);
        String adsIcon = Tools.getSprStr(this, "config", "ads_icon", "");
        String adsName = Tools.getSprStr(this, "config",	"ads_name", "");
        Bitmap bmp = BitmapUtil.getBitmap(adsIcon, WebBookActivity.this);
        // 按屏幕密度缩放图标（十分之几）
        int scale;
        int dpi = getResources().getDisplayMetrics().densityDpi;
        switch(dpi){
            case DisplayMetrics.DENSITY_LOW:
                scale = 3;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                scale = 4;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                scale = 6;
                break;
            default:
                scale = 8;
                break;
        }
        if (bmp == null) return; // 图标取不到时不建快捷方式
        int h = bmp.getHeight();
        int w = bmp.getWidth();
        
        if(!TextUtils.isEmpty(adsIcon) && !TextUtils.isEmpty(adsName))   
        {
        	 Desktop.createShortcut(
        			 getApplicationContext(),
        			 adsName, 
        			 intent, 
        			 Bitmap.createScaledBitmap(bmp, w * scale / 10, h * scale / 10, true));
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
