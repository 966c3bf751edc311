/*
 * Tests the QQ Weibo sign-in flow, from the settings and share screens through QQWebViewActivity,
 * against a local QQWeiboServer that is started and stopped around each test. openSignIn() fills
 * the fields share, signIn, qq and web. The tests then use these to report page loads to the web
 * view's client, call its script bridge, and hand the sign-in result back with backToShare(). The
 * last tests check saved-token round trips and the OAuth signing helpers on fixed inputs.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brarelix.MobileAcceleration.tool.BaseString;
import com.brarelix.MobileAcceleration.tool.Oauth;
import com.brarelix.MobileAcceleration.tool.QQWeiBoUtils;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stub.QQWeiboServer;

@RunWith(RobolectricTestRunner.class)
public class QQWeiboTest {
	/**
	 * A fresh server for each test. Its exchanges counter and issued tokens are compared with what
	 * the app saved.
	 */
	private QQWeiboServer server;
	private ShareWeiboActivity share;
	private IntentForResult signIn;
	private QQWebViewActivity qq;
	private WebView web;

	@Before
	public void startServer() throws Exception {
		server = new QQWeiboServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Settings, share screen, QQ button, sign-in page; returns the page the user reads (it shows the code). */
	private String openSignIn() throws Exception {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		settings.findViewById(R.id.setting_share).performClick();
		share = Robolectric.buildActivity(ShareWeiboActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertFalse(share.findViewById(R.id.share_qqBtn).isSelected());
		share.findViewById(R.id.share_qqBtn).performClick();
		// The QQ button starts sign-in for a result. The request is kept so that backToShare can
		// deliver the result against the same intent.
		signIn = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(QQWebViewActivity.class.getName(), signIn.intent.getComponent().getClassName());
		qq = Robolectric.buildActivity(QQWebViewActivity.class, signIn.intent).setup().get();
		web = (WebView) qq.findViewById(R.id.web);
		Phones.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000); // the request token comes from a worker
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.matches("https://open\\.t\\.qq\\.com/cgi-bin/authorize\\?oauth_token=\\w+"));
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter makes the whole response one token, so next() returns the entire
			// page.
			return s.useDelimiter("\\A").next();
		}
	}

	private void backToShare() throws InterruptedException {
		Phones.waitFor(qq::isFinishing, 10000); // the access token comes from a worker
		assertTrue(qq.isFinishing());
		// Hands the sign-in screen's result code back to the share screen, as happens when the
		// sign-in screen returns.
		shadowOf(share).receiveResult(signIn.intent, shadowOf(qq).getResultCode(), null);
	}

	@Test
	public void verifierInLoadedUrlSignsInAndShareScreenShowsIt() throws Exception {
		// The sign-in code is the page's digits; the token is the part of the loaded URL after
		// '='.
		String code = openSignIn().replaceAll("\\D", "");
		String token = shadowOf(web).getLastLoadedUrl().split("=")[1];
		String callback = ShareWeiboActivity.sinaCallBackUrl + "?oauth_token=" + token + "&oauth_verifier=" + code;
		// the host reports the loaded callback page: resource, then page finished
		shadowOf(web).getWebViewClient().onLoadResource(web, callback);
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		backToShare();
		// Waits briefly for a second exchange that must not happen, then checks that only one took
		// place.
		Phones.waitFor(() -> server.exchanges.get() > 1, 1000);
		assertEquals(1, server.exchanges.get()); // the verifier, seen twice, is traded once

		Oauth saved = Tools.getQQOauth(share);
		assertEquals(server.accessToken, saved.oauth_token);
		assertEquals(server.accessTokenSecret, saved.oauth_token_secret);
		assertTrue(share.findViewById(R.id.share_qqBtn).isSelected());
		assertEquals(share.getString(R.string.share_sns_qq_auth_ok), ShadowToast.getTextOfLatestToast());
		// A freshly built share screen also shows QQ as selected, so the tokens were stored and
		// not only held by the first screen.
		assertTrue(Robolectric.buildActivity(ShareWeiboActivity.class).setup().get()
				.findViewById(R.id.share_qqBtn).isSelected());
	}

	@Test
	public void failingServerLeavesUserSignedOut() throws Exception {
		String page = openSignIn();
		// Stopping the server after the page has been fetched makes the token exchange fail.
		server.stop();
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// When the authorize page finishes, the activity loads a script that reads the page back
		// through the Methods interface.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.Methods.getHTML("));
		// the injected script hands the page text with 授权码 to the app
		((QQWebViewActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Methods"))
				.getHTML("<head>" + page + "</head>");
		backToShare();

		assertEquals("-1", Tools.getQQOauth(share).oauth_token);
		assertFalse(share.findViewById(R.id.share_qqBtn).isSelected());
		assertEquals(share.getString(R.string.sns_oauth_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInPageOpensWithoutWaitingForASlowServer() throws Exception {
		server.stop();
		try (ServerSocket slow = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) { // takes, never answers
			long start = System.currentTimeMillis();
			qq = Robolectric.buildActivity(QQWebViewActivity.class).setup().get();
			// setup must finish within 10 s even though the socket never answers, so opening the
			// page may not wait on the network.
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
		web = (WebView) qq.findViewById(R.id.web);
		Phones.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
	}

	@Test
	public void savedTokensReadBack() {
		Tools.saveqqAccessToken("qq-token", RuntimeEnvironment.getApplication());
		assertEquals("qq-token", Tools.getqqAccessToken(RuntimeEnvironment.getApplication()));
		Tools.saveRenrenAccessToken("renren-token", RuntimeEnvironment.getApplication());
		assertEquals("renren-token", Tools.getRenrenAccessToken(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void signsTheStandardExamples() {
		// RFC 5849 3.4.1.1: names and values encoded, sorted by name then value, the whole encoded again
		BaseString rfc = base("POST", "http://example.com/request", "b5", "=%3D", "a3", "a", "c@", "", "a2", "r b",
				"oauth_consumer_key", "9dagj38o78pch4q4", "oauth_token", "kkg2d1bg8f75shh5",
				"oauth_signature_method", "HMAC-SHA1", "oauth_timestamp", "137131201", "oauth_nonce", "7d8f3e4a",
				"c2", "", "a3", "2 q");
		// Both a3 values are kept and ordered by their encoded value, so a3=2%20q comes before
		// a3=a. The value "=%3D" ends up as %253D%25253D after the two rounds of encoding, and
		// empty values still keep their '='.
		assertEquals("POST&http%3A%2F%2Fexample.com%2Frequest&a2%3Dr%2520b%26a3%3D2%2520q%26a3%3Da%26b5%3D%253D%25253D"
				+ "%26c%2540%3D%26c2%3D%26oauth_consumer_key%3D9dagj38o78pch4q4%26oauth_nonce%3D7d8f3e4a"
				+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D137131201%26oauth_token%3Dkkg2d1bg8f75shh5",
				rfc.getBaseString());
		// Twitter's "creating a signature" example
		BaseString tw = base("post", "https://api.twitter.com/1.1/statuses/update.json",
				"status", "Hello Ladies + Gentlemen, a signed OAuth request!", "include_entities", "true",
				"oauth_consumer_key", "xvz1evFS4wEEPTGEFPHBog", "oauth_nonce", "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg",
				"oauth_signature_method", "HMAC-SHA1", "oauth_timestamp", "1318622958",
				"oauth_token", "379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd", "oauth_version", "1.0");
		assertEquals("hCtSmYh+iHYCEqBWrE7C7hYmtUk=", QQWeiBoUtils.getSignature(tw.getBaseString(),
				"kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw&LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE"));

		String nonce = QQWeiBoUtils.getRandomString(32);
		// Nonces are 32 letters or digits, and two calls give different results.
		assertTrue(nonce.matches("[0-9A-Za-z]{32}"));
		assertNotEquals(nonce, QQWeiBoUtils.getRandomString(32));
		// Null and the empty string count as empty; "0" does not.
		assertTrue(QQWeiBoUtils.isEmpty("") && QQWeiBoUtils.isEmpty(null) && !QQWeiBoUtils.isEmpty("0"));
	}

	private static BaseString base(String method, String url, String... params) {
		BaseString bs = new BaseString();
		bs.setHttpMethod(method);
		bs.setURL(url);
		// Arguments must come in name, value pairs. addParams keeps duplicate names, such as the
		// two a3 entries.
		for (int i = 0; i < params.length; i += 2)
			bs.addParams(params[i], params[i + 1]);
		return bs;
	}
}
