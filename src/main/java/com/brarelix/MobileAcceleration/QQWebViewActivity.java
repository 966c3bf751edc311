/*
 * Runs a QQ Weibo OAuth authorization inside a WebView and returns once an access token exchange
 * has been tried. A background thread obtains a request token and then posts the authorize URL to
 * the WebView. Every loaded URL is scanned for oauth_verifier, and after each page loads its body
 * text is sent through a JavaScript bridge and scanned for an on-page code. The first six-digit
 * code found is kept in vCode and sends message 1. That message exchanges the code for an access
 * token off the main thread, saves the token on success, and then sends message 2 to finish.
 */
package com.brarelix.MobileAcceleration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarelix.MobileAcceleration.tool.Oauth;
import com.brarelix.MobileAcceleration.tool.OauthClient;
import com.brarelix.MobileAcceleration.tool.QQWeiBoUtils;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QQWebViewActivity extends Activity {
	private final static String TAG="QQWebView";
	/**
	 * Replaced by the results of requestToken and then accessToken, each returned on a background
	 * thread.
	 */
	private Oauth qqoauth;
	private Intent intent;
	private SharedPreferences sp;
	/**
	 * Created on the UI thread, so the finish in case 2 runs there even when sent from a worker.
	 */
	private Handler mHandler;
	QQWebViewActivity mQQWebViewActivity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.webview_qqshare);
		intent = getIntent();
		mQQWebViewActivity=this;
		
		mHandler =new Handler(){
				@Override
				public void handleMessage(Message msg){
					switch(msg.what){
						case 1:
							qqoauth.oauth_verifier=vCode;
							new Thread(){
								public void run(){
									qqoauth=OauthClient.accessToken(qqoauth,mQQWebViewActivity);
									if(qqoauth.status)
										Tools.saveQQOauth(qqoauth,mQQWebViewActivity);
									// Sent whether or not the exchange succeeded, so the activity
									// always closes after one attempt.
									mHandler.sendEmptyMessage(2);
								}
							}.start();
						break;
						case 2:
							mQQWebViewActivity.setResult(1);
							mQQWebViewActivity.finish();
						break;
					}
				}
			};;
		qqoauth = new Oauth("YOUR_APP_KEY","YOUR_APP_SECRET");
		final WebView w = (WebView) findViewById(R.id.web);
		w.setWebChromeClient( new WebChromeClient(){
			public void onProgressChanged(WebView view , int progress){
				setTitle(getString(R.string.loading_lable)+progress+"%");
				// Progress arrives as 0..100 while the window progress bar runs 0..10000, hence
				// the factor of 100.
				setProgress(progress*100);
				if(progress==100){
					setTitle(R.string.app_name);
				}
			}
		});
		
		final String qqweiboUrl="https://open.t.qq.com/cgi-bin/authorize?oauth_token=";
		WebSettings ws = w.getSettings();           
        ws.setJavaScriptEnabled(true);             
        ws.setSupportZoom(true);
        w.requestFocus();
        new Thread(){
        	public void run(){
        		qqoauth=OauthClient.requestToken(qqoauth,mQQWebViewActivity);
        		final String requestUrl=qqweiboUrl+qqoauth.oauth_token;
        		Log.i(TAG,requestUrl);
        		// The WebView is only touched on the UI thread, so the load is posted rather than
        		// called from this worker.
        		w.post(new Runnable(){
        			public void run(){
        				w.loadUrl(requestUrl);
        			}
        		});
        	}
        }.start();

        
        Log.i(TAG,"WebView Starting....");
        
        // Below this API level no bridge is added, and only URL scanning can find the code.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
        	w.addJavascriptInterface(new JavaScriptInterface(), "Methods");
        WebViewClient client = new WebViewClient(){
        	@Override
            public void onLoadResource(WebView view, String url) {
        		Log.i(TAG,url+"       WebView onLoadResource");
        		// Hides the window once a code is known or the redirect carrying it starts
        		// loading.
        		if(!vCode.equals("") || url.contains("oauth_verifier=")){
        			setVisible(false);
        		}
        		getHTML(url);
        		super.onLoadResource(view, url);
            }
        	
        	@Override
            public void onPageFinished(WebView view, String url) {	
        		
        		Log.i(TAG,url+"       WebView onPageFinished");
            	// Sends the body's inner HTML to the bridge's getHTML, which looks for the on-page
            	// code text.
            	view.loadUrl( "javascript:window.Methods.getHTML('<head>'+document.getElementsByTagName('body')[0].innerHTML+'</head>');");
            	
            	getHTML(url);
        		super.onPageFinished(view, url);
            }
        };
        w.setWebViewClient(client);
	}
    
	/**
	 * Stays empty until a code is found; both getHTML paths return early once it is set.
	 */
	private String vCode="";
	public void getHTML(String url){
		if(!QQWeiBoUtils.isEmpty(vCode))
			return;
		vCode=getVerifier(url);
		if(!QQWeiBoUtils.isEmpty(vCode)){
			Log.i(TAG, "verifier:"+vCode);
			mHandler.sendEmptyMessage(1);
		}
	}
	
	public String getVerifier(String str){
		String vcode="";
		// Example: "...&oauth_verifier=123456&..." matches "oauth_verifier=123456", and
		// substring(15) drops the 15-character prefix, leaving "123456".
		String regEx = "oauth_verifier=[0-9]{6}";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str); 
		boolean result=m.find();
		if(result){
			vcode= m.group(0).substring(15);
		}
		Log.i(TAG, "vcode="+vcode);
		return vcode;
	}
    class JavaScriptInterface {
    	private final static String TAG = "MainActivity";
        /**
         * Invoked from page JavaScript under the name "Methods" and shares vCode and the handler
         * with the activity's getHTML.
         */
        public void getHTML(String str) {
        	if(!QQWeiBoUtils.isEmpty(vCode))
        		return;
        	vCode=getVerifier(str);
    		if(!QQWeiBoUtils.isEmpty(vCode)){
    			Log.i(TAG, "verifier:"+vCode);
    			mHandler.sendEmptyMessage(1);
    		}
        }
        
    	public String getVerifier(String str){
    		String vcode="";
    		// Matches the code as printed on the page; substring(4) drops the four-character
    		// label, so "授权码：654321" yields "654321".
    		String regEx = "授权码：[0-9]{6}";
    		Pattern p = Pattern.compile(regEx);
    		Matcher m = p.matcher(str); 
    		boolean result=m.find();
    		if(result){
    			vcode= m.group(0).substring(4);
    		}
    		return vcode;
    	}
    }
}
