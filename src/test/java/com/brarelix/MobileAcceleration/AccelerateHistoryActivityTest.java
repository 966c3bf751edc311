/*
 * Checks the acceleration history screen end to end: two automatic accelerations are recorded, the
 * screen is opened from settings, and its totals and rows are compared with the rows kept in
 * DBReadHistory. The clear button is tried twice, once cancelled and once confirmed. After each,
 * stored() reads the table directly, so the checks don't rest only on what the screen shows.
 */
package com.brarelix.MobileAcceleration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.data.DBReadHistory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class AccelerateHistoryActivityTest {

	private static String text(AccelerateHistoryActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Counts saved rows through a fresh DBReadHistory that is closed at once; a null list counts
	 * as zero.
	 */
	private static int stored() {
		DBReadHistory db = new DBReadHistory(RuntimeEnvironment.getApplication());
		List<?> all = db.getAllData();
		db.close();
		return all == null ? 0 : all.size();
	}

	@Test
	public void showsAccelerationsAndClearsAfterConfirm() throws Exception {
		// two accelerations: 2 apps of 50M, then 3 apps of 50M
		Phones.runningApps(700, 50, "com.example.game", "com.example.chat");
		SettingAutoAccelerateActivityTest.runAutoAccelerate();
		Phones.runningApps(700, 50, "com.example.game", "com.example.chat", "com.example.music");
		SettingAutoAccelerateActivityTest.runAutoAccelerate();

		AccelerateHistoryActivity a = SettingActivityTest.open(R.id.setting_history, AccelerateHistoryActivity.class);
		// The totals are not filled in at once, so wait up to 5 s for the count before reading any
		// view.
		Phones.waitFor(() -> text(a, R.id.history_acceleration).length() > 0, 5000);
		assertEquals("2次", text(a, R.id.history_acceleration));
		// The total adds both runs: 2 × 50M + 3 × 50M = 250M.
		assertEquals("250M", text(a, R.id.history_memory));
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(2, list.getChildCount());
		// Rows are newest first. Row 0 is the 3-app run (150M) and row 1 the 2-app run (100M).
		// Each row's texts are date, freed memory and speed-up, in that order.
		List<String> newest = Phones.texts(list.getChildAt(0));
		assertEquals("释放内存：150M", newest.get(1));
		assertTrue(newest.get(2).matches("提速：\\d+%"));
		assertTrue(newest.get(0).matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d:\\d\\d"));
		assertEquals("释放内存：100M", Phones.texts(list.getChildAt(1)).get(1));

		// cancel keeps the history
		a.findViewById(R.id.btn_clear).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.cancel).performClick();
		assertFalse(ask.isShowing());
		// Cancel must leave both rows in the table, not just on screen.
		assertEquals(2, stored());

		// ok empties it
		a.findViewById(R.id.btn_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Phones.waitFor(() -> "0次".equals(text(a, R.id.history_acceleration)), 5000);
		assertEquals("加速历史已清除", ShadowToast.getTextOfLatestToast());
		assertEquals("0M", text(a, R.id.history_memory));
		assertEquals(0, stored());
		// The list adapter is emptied too, not only the totals.
		assertEquals(0, list.getAdapter().getCount());
	}
}
