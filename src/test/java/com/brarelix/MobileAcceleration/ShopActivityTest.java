/*
 * Exercises the theme shop end to end: the local theme grid, switching the theme in use, and
 * downloading themes from ThemeShopServer, which serves a folder over http on port 80 and https on
 * port 443. Each test first launches MainActivity and waits for its acceleration to finish, then
 * builds ShopActivity. Network tests call openNet, which clicks the net tab and waits for the
 * loading dialog to close. stopServer shuts down whichever servers a test started, so the fixed
 * ports are free for the next test.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.data.ThemeManager;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.brarelix.MobileAcceleration.view.MainView;
import com.sun.net.httpserver.HttpServer;

import example.themeshop.ThemeShopServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(HttpClientRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class ShopActivityTest {
	/**
	 * A relative path, so the tests expect to run with the project root as the working directory.
	 */
	private static final File SHOP = new File("stubs/theme-shop");
	private HttpServer server, tls;

	/** The theme list over https, the logos and jars it names over http. */
	private void serve(File folder) throws Exception {
		server = ThemeShopServer.start(folder, 80);
		tls = ThemeShopServer.start(folder, 443);
	}

	@After
	public void stopServer() {
		for (HttpServer s : new HttpServer[] {server, tls}) {
			// Either field stays null when a test started no server, or started only the https
			// one.
			if (s != null) {
				s.stop(0);
			}
		}
	}

	private MainActivity launchMain() throws Exception {
		// The static flag is cleared before building, so the wait below sees this launch finish
		// rather than an earlier one.
		MainActivity.cleanfinish = false;
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phones.waitFor(() -> MainActivity.cleanfinish, 10000);
		return a;
	}

	private ShopActivity openShop() throws Exception {
		// a phone with its storage mounted: SdFileHelper.createFile asks for it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phones.runningApps(700, 50, "com.example.game");
		launchMain();
		return Robolectric.buildActivity(ShopActivity.class).setup().get();
	}

	/** Names and status texts of the grid's cells, in order. */
	private static List<String> cells(ShopActivity s, int grid) throws Exception {
		// The condition is never true, so waitFor simply uses up its 50 ms before the texts are
		// read.
		Phones.waitFor(() -> false, 50);
		return Phones.texts(s.findViewById(grid));
	}

	private static View cell(ShopActivity s, int grid, int pos, int id) {
		// Idles the main looper so the grid has laid out its children; getChildAt indexes only
		// laid-out child views.
		shadowOf(Looper.getMainLooper()).idle();
		return ((GridView) s.findViewById(grid)).getChildAt(pos).findViewById(id);
	}

	private static int logoWidth(ShopActivity s, int grid, int pos) {
		return ((BitmapDrawable) ((ImageView) cell(s, grid, pos, R.id.image)).getDrawable()).getBitmap().getWidth();
	}

	private static void openNet(ShopActivity s) throws Exception {
		s.findViewById(R.id.shop_nettheme).performClick();
		// The click shows a loading dialog; it is taken at once, and the wait ends when it closes,
		// after at most 10 s.
		Dialog loading = ShadowDialog.getLatestDialog();
		Phones.waitFor(() -> !loading.isShowing(), 10000);
	}

	@Test
	public void localThemesApplyAndMainScreenDrawsThem() throws Exception {
		Phones.runningApps(700, 50, "com.example.game");
		MainActivity main = launchMain();
		main.findViewById(R.id.setting).performClick();
		// Follows the app's own navigation: each screen is built from the Intent that the previous
		// screen started.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		setting.findViewById(R.id.setting_shop).performClick();
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();

		// Two built-in themes are listed, and the first one is in use.
		assertEquals(Arrays.asList("雷霆", "使用中", "魔法球", "使用"), cells(shop, R.id.mygrid));
		assertEquals(100, logoWidth(shop, R.id.mygrid, 1)); // assets/pic/LOGO_magic_m.png
		// Clicking the second cell's status makes that theme the one in use and returns the first
		// to plain "use".
		cell(shop, R.id.mygrid, 1, R.id.status).performClick();
		assertEquals(Arrays.asList("雷霆", "使用", "魔法球", "使用中"), cells(shop, R.id.mygrid));

		// The new launch draws the chosen built-in theme through MainView.
		assertTrue(launchMain().findViewById(R.id.mainview) instanceof MainView);
	}

	@Test
	public void downloadedThemeJoinsLocalGridAndFallsBackToThunder() throws Exception {
		serve(SHOP);
		ShopActivity shop = openShop();
		openNet(shop);
		// The net grid lists three themes, each marked free.
		assertEquals(Arrays.asList("海贼王", "免费", "宝马", "免费", "欧洲杯", "免费"), cells(shop, R.id.netgrid));

		assertEquals(100, logoWidth(shop, R.id.netgrid, 0)); // the server's LOGO_onepiece_m.png
		View progress = cell(shop, R.id.netgrid, 0, R.id.progress);
		// Clicking the logo starts the download, and that cell's progress bar is visible right
		// away.
		cell(shop, R.id.netgrid, 0, R.id.image).performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		// When the download completes, the shop returns to the local grid, which now lists the
		// downloaded theme last and not in use.
		Phones.waitFor(() -> shop.findViewById(R.id.mygrid).getVisibility() == View.VISIBLE, 10000);
		assertEquals(Arrays.asList("雷霆", "使用中", "魔法球", "使用", "海贼王", "使用"), cells(shop, R.id.mygrid));
		assertEquals(100, ((ProgressBar) progress).getProgress());
		// The stored jar must be byte-for-byte the same as the file the server sent.
		assertArrayEquals(Files.readAllBytes(new File(SHOP, "resource/appssdk/ma/onepiece.jar").toPath()),
				Files.readAllBytes(new File(MainActivity.THEME_PATH, "onepiece.jar").toPath()));
		assertTrue(Tools.getSprBoolean(shop, "theme", "onepiece.jar", false));
		openNet(shop);
		// Opening the net list again leaves out the theme that has already been downloaded.
		assertEquals(Arrays.asList("宝马", "免费", "欧洲杯", "免费"), cells(shop, R.id.netgrid));
		// a second download that fails before it makes its file leaves the first theme's file alone
		server.stop(0);
		// Only the http server that serves the jars is stopped; the status shows again once the
		// download has failed.
		cell(shop, R.id.netgrid, 0, R.id.status).performClick();
		Phones.waitFor(() -> cell(shop, R.id.netgrid, 0, R.id.status).getVisibility() == View.VISIBLE, 10000);
		assertTrue(new File(MainActivity.THEME_PATH, "onepiece.jar").exists());

		shop.findViewById(R.id.shop_mytheme).performClick();
		// The downloaded theme is third in the local grid, and choosing it saves its class name as
		// the current theme.
		cell(shop, R.id.mygrid, 2, R.id.status).performClick();
		assertEquals("com.brarelix.Theme_onepiece", ThemeManager.getCurThemeClassName(shop));
		// the jar is no dex plug-in here: ThemeLoader.getThemeFromjar gives nothing, the main screen draws thunder
		MainActivity main = launchMain();
		assertNull(main.findViewById(R.id.mainview));
		assertNotNull(main.findViewById(R.id.result_percent));

		// on a larger screen the saved entry has no icon of that size: the theme is still listed, in use
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-mdpi");
		launchMain();
		ShopActivity wide = Robolectric.buildActivity(ShopActivity.class).setup().get();
		// A freshly built shop still lists the saved theme, marked in use.
		assertEquals(Arrays.asList("雷霆", "使用", "魔法球", "使用", "海贼王", "使用中"), cells(wide, R.id.mygrid));
	}

	@Test
	public void failedDownloadStoresNothing() throws Exception {
		serve(SHOP);
		ShopActivity shop = openShop();
		openNet(shop);
		// Jars come over http, so stopping that server makes the download fail while the list
		// already on screen stays.
		server.stop(0);
		cell(shop, R.id.netgrid, 1, R.id.status).performClick();
		Phones.waitFor(() -> cell(shop, R.id.netgrid, 1, R.id.status).getVisibility() == View.VISIBLE, 10000);
		// The failure changes nothing: the theme is still offered, and neither the jar file nor
		// its flag is stored.
		assertEquals(Arrays.asList("海贼王", "免费", "宝马", "免费", "欧洲杯", "免费"), cells(shop, R.id.netgrid));
		assertFalse(new File(MainActivity.THEME_PATH, "bmw.jar").exists());
		assertFalse(Tools.getSprBoolean(shop, "theme", "bmw.jar", false));
		shop.findViewById(R.id.shop_mytheme).performClick();
		assertEquals(Arrays.asList("雷霆", "使用中", "魔法球", "使用"), cells(shop, R.id.mygrid));
	}

	@Test
	public void listWithoutIconsOrThemesShowsWhatItCan() throws Exception {
		// A temporary folder, so editing the list leaves stubs/theme-shop untouched.
		File folder = Files.createTempDirectory("theme-shop").toFile();
		File list = new File(folder, "apps/ma/topicshop");
		list.getParentFile().mkdirs();
		// the first theme has no icon for this screen size: the other two are still offered
		String full = new String(Files.readAllBytes(new File(SHOP, "apps/ma/topicshop").toPath()), "UTF-8");
		// replaceFirst changes only the first occurrence of the key, which belongs to the first
		// theme's entry.
		Files.write(list.toPath(), full.replaceFirst("iconurlm", "iconurl").getBytes("UTF-8"));
		serve(folder);
		ShopActivity shop = openShop();
		openNet(shop);
		assertEquals(Arrays.asList("宝马", "免费", "欧洲杯", "免费"), cells(shop, R.id.netgrid));
		// a reply without a theme list is shown as the network error
		Files.write(list.toPath(), "{\"stat\":\"0\"}".getBytes());
		shop.findViewById(R.id.shop_mytheme).performClick();
		openNet(shop);
		// The text view then holds only the network error message.
		assertEquals(Arrays.asList(shop.getString(R.string.network_error)), Phones.texts(shop.findViewById(R.id.nomorethemeTv)));
	}

	@Test
	public void noServerShowsNetworkError() throws Exception {
		// No server is started at all, so the request for the list cannot connect.
		ShopActivity shop = openShop();
		openNet(shop);
		assertEquals(shop.getString(R.string.network_error), ((TextView) shop.findViewById(R.id.nomorethemeTv)).getText().toString());
	}

	@Test
	public void emptyListShowsNoMoreThemes() throws Exception {
		File folder = Files.createTempDirectory("theme-shop").toFile();
		new File(folder, "apps/ma").mkdirs();
		Files.write(new File(folder, "apps/ma/topicshop").toPath(), "{\"priceunit\":\"0\",\"themelist\":[],\"stat\":\"0\"}".getBytes());
		tls = ThemeShopServer.start(folder, 443); // the list is only read over https
		ShopActivity shop = openShop();
		openNet(shop);
		// An empty themelist shows the shop label text and leaves the net grid with no items.
		assertEquals(Arrays.asList(shop.getString(R.string.theme_shop_lable)), Phones.texts(shop.findViewById(R.id.nomorethemeTv)));
		assertEquals(0, ((GridView) shop.findViewById(R.id.netgrid)).getCount());
	}
}
