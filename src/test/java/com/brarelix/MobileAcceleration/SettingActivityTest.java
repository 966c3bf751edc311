/*
 * Checks that the settings hub opens each of its screens, saves its two switches and starts or
 * stops their services. It also checks that the about screen's links open a browser intent. The
 * open() helper clicks an entry, asserts which screen was requested, and builds that screen from
 * the started intent.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.brarelix.MobileAcceleration.config.Constants;
import com.brarelix.MobileAcceleration.tool.Tools;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** Opens the settings screen, clicks the entry and starts the screen it asked for. */
	static <T extends Activity> T open(int entry, Class<T> screen) {
		SettingActivity s = Robolectric.setupActivity(SettingActivity.class);
		s.findViewById(entry).performClick();
		Intent next = shadowOf(s).getNextStartedActivity();
		// Fails before building anything if the entry asked for a different screen.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void entriesOpenTheirScreensOnTheScreenshot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// MainActivity.SCREENSHOT_PATH is static, so pointing it at a small JPEG in the files dir
		// makes the hub show that image as its window background.
		MainActivity.SCREENSHOT_PATH = app.getFilesDir() + "/cached.png";
		try (FileOutputStream fos = new FileOutputStream(MainActivity.SCREENSHOT_PATH)) {
			Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		}
		SettingActivity s = Robolectric.setupActivity(SettingActivity.class);
		assertTrue(s.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);

		int[] ids = { R.id.setting_history, R.id.setting_autosetting, R.id.setting_boot, R.id.setting_netacc,
				R.id.setting_shop, R.id.setting_share, R.id.setting_about };
		Class<?>[] screens = { AccelerateHistoryActivity.class, SettingAutoAccelerateActivity.class,
				AccelerateBootActivity.class, NetAccActivity.class, ShopActivity.class, ShareWeiboActivity.class,
				AboutActivity.class };
		// ids and screens are parallel arrays: the click on ids[i] must start screens[i].
		for (int i = 0; i < ids.length; i++) {
			s.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void switchesSaveAndStartOrStopTheirServices() {
		Application app = RuntimeEnvironment.getApplication();
		SettingActivity s = Robolectric.setupActivity(SettingActivity.class);
		s.findViewById(R.id.setting_float).performClick();
		s.findViewById(R.id.setting_blow).performClick();
		// The defaults passed to these reads (null and false here, true later) are the opposite of
		// what is expected. Each check therefore only passes if the value was really written.
		assertEquals("show", Tools.getSprStr(app, "config", "isfloatshow", null));
		assertTrue(Tools.getSprBoolean(app, "config", Constants.ISBLOWOPEN, false));
		// Services start in click order: float first, then blow.
		assertEquals(FloatAccelerateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(BlowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// reopened, the boxes show what was saved; unticking turns both off
		s = Robolectric.setupActivity(SettingActivity.class);
		s.findViewById(R.id.setting_float).performClick();
		s.findViewById(R.id.setting_blow).performClick();
		assertEquals("noshow", Tools.getSprStr(app, "config", "isfloatshow", null));
		assertFalse(Tools.getSprBoolean(app, "config", Constants.ISBLOWOPEN, true));
		// Stops arrive in the same order as the starts.
		assertEquals(FloatAccelerateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(BlowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aboutLinksOpenInBrowser() {
		AboutActivity a = open(R.id.setting_about, AboutActivity.class);
		a.findViewById(R.id.about_sina).performClick();
		Intent sina = shadowOf(a).getNextStartedActivity();
		// Each about link starts an ACTION_VIEW intent carrying its web address.
		assertEquals(Intent.ACTION_VIEW, sina.getAction());
		assertEquals("http://weibo.com/u/1234567890", sina.getDataString());
		a.findViewById(R.id.about_qq).performClick();
		assertEquals("http://t.qq.com/example_user", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
