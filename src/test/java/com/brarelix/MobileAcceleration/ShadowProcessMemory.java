/*
 * Tests fill the static PSS_KB map with a kilobyte size per pid before running code that asks
 * ActivityManager for process memory. Because the map is static, its entries outlive a single test
 * unless a test clears them.
 */
package com.brarelix.MobileAcceleration;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** Test shadow: Robolectric's ActivityManager gives no per-process memory; this one answers PSS_KB per pid. */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
	public static final Map<Integer, Integer> PSS_KB = new HashMap<Integer, Integer>();

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] out = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			out[i] = new Debug.MemoryInfo();
			Integer kb = PSS_KB.get(pids[i]);
			// Only otherPss is set, so the other fields keep 0. A pid missing from the map reports
			// 0 kB.
			out[i].otherPss = kb == null ? 0 : kb;
		}
		return out;
	}
}
