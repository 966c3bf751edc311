/*
 * Builds a theme's user interface for an activity and returns the RotateListener that drives its
 * scanning animation. Two theme names are handled in the app itself: the thunder theme is built in
 * code from asset bitmaps, and the magic-ball theme comes from the main layout. Any other name is
 * looked up in a downloaded-themes JSON record and loaded from a jar through DexClassLoader. The
 * thunder listener starts two worker threads that post messages to a Handler, so every view change
 * runs on the thread that called loadTheme. The static scale factor set while building the thunder
 * layout is reused later by the entry-button animation, so that layout must be built first.
 */
package com.brarelix.MobileAcceleration.data;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarelix.MobileAcceleration.MainActivity;
import com.brarelix.MobileAcceleration.R;
import com.brarelix.MobileAcceleration.tool.Tools;
import com.brarelix.MobileAcceleration.tool.ViewState;
import com.brarelix.MobileAcceleration.view.InvokeThemeInterface;
import com.brarelix.MobileAcceleration.view.MainView;
import com.brarelix.MobileAcceleration.view.RotateImageView;
import com.brarelix.MobileAcceleration.view.RotateListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the class holds no per-instance state, and the scale factor below is shared
 * by every call.
 */
public class ThemeLoader {

	public static boolean shineing = true;
	/**
	 * Set only in the thunder branch of loadTheme as scaledDensity / 1.3; addAppAnim reads it
	 * later, and until it is set it stays 0, which would make every scaled size 0.
	 */
	private static float scaled;

	/**
	 * 加载主题
	 * */
	public static final RotateListener loadTheme(Activity activity, String themeClassName, boolean showPush) {

		// Theme names are compared exactly; a name that matches neither built-in theme falls
		// through to the downloaded-theme lookup.
		if (themeClassName.equals("com.brarelix.Theme_thunder")) {
			/* 记录雷电主题的字体颜色 */
			int surfixColor = android.graphics.Color.parseColor("#c3f7ff");
			// A bitmap that cannot be opened or decoded comes back as null rather than throwing,
			// so failures only show up in the null check below.
			AssetManager am = activity.getAssets();
			Bitmap mainBg = getBitmapFromPath(am, "thunder/mainBg.png");
			Bitmap centerBtnLight1 = getBitmapFromPath(am, "thunder/centerBtnLight1.png");
			Bitmap centerBtnLight2 = getBitmapFromPath(am, "thunder/centerBtnLight2.png");
			Bitmap pointer1 = getBitmapFromPath(am, "thunder/pointer.png");

			Tools.getScale(activity);
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			scaled = dm.scaledDensity;
			// Example: a scaledDensity of 2.0 gives a scaled value of about 1.538, so the 480 by
			// 600 root frame becomes 738 by 923 pixels after truncation.
			scaled = scaled / 1.3f;// 稍微比例小一点

			int pointWidth = scale(pointer1.getWidth(), scaled);

			// The pointer keeps its own scaled width but is forced to a scaled height of 145, and
			// the unscaled source is recycled at once because only the scaled copy is used.
			Bitmap pointer = Bitmap.createScaledBitmap(pointer1, pointWidth, scale(145, scaled), true);
			pointer1.recycle();
			Bitmap centerBtn = getBitmapFromPath(am, "thunder/centerBtn.png");
			Bitmap bgLight = getBitmapFromPath(am, "thunder/bgLight.png");
			Bitmap pannel = getBitmapFromPath(am, "thunder/pannel.png");
			Bitmap close1 = getBitmapFromPath(am, "thunder/close1.png");
			Bitmap close2 = getBitmapFromPath(am, "thunder/close2.png");
			Bitmap setting1 = getBitmapFromPath(am, "thunder/setting1.png");
			Bitmap setting2 = getBitmapFromPath(am, "thunder/setting2.png");
			Bitmap bgBottomLight = getBitmapFromPath(am, "thunder/bgBottomLight.png");
			Bitmap b10 = getBitmapFromPath(am, "thunder/10.png");
			Bitmap b11 = getBitmapFromPath(am, "thunder/11.png");
			Bitmap b12 = getBitmapFromPath(am, "thunder/12.png");
			Bitmap b13 = getBitmapFromPath(am, "thunder/13.png");
			Bitmap b20 = getBitmapFromPath(am, "thunder/20.png");
			Bitmap b21 = getBitmapFromPath(am, "thunder/21.png");
			Bitmap b22 = getBitmapFromPath(am, "thunder/22.png");
			Bitmap b23 = getBitmapFromPath(am, "thunder/23.png");
			Bitmap b30 = getBitmapFromPath(am, "thunder/30.png");
			Bitmap b31 = getBitmapFromPath(am, "thunder/31.png");
			Bitmap b32 = getBitmapFromPath(am, "thunder/32.png");
			Bitmap b33 = getBitmapFromPath(am, "thunder/33.png");
			Bitmap mobilemanager = getBitmapFromPath(am, "thunder/mobilemanager.png");

			Bitmap appbutton = getBitmapFromPath(am, "thunder/ic_apps_btn.png");
			Bitmap appbuttonP = getBitmapFromPath(am, "thunder/ic_apps_btn_p.png");

			// Only these core bitmaps are checked, and the check runs before setContentView, so on
			// failure the activity's current content is left as it was and the caller gets null.
			if (mainBg == null || centerBtnLight1 == null || centerBtnLight2 == null || pointer == null || centerBtn == null
					|| bgLight == null || pannel == null || bgBottomLight == null) {
				return null;
			}

			// The root frame keeps a drawing cache with a transparent background; every other view
			// is stacked in it in the order it is added, so later views draw on top.
			FrameLayout frame = new FrameLayout(activity);
			frame.setDrawingCacheEnabled(true);
			frame.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
			// All sizes and margins in this layout are design values passed through scale();
			// margins are left, top, right, bottom as FrameLayout.LayoutParams.setMargins expects.
			activity.setContentView(frame, newFrameLayoutParams(scale(480, scaled), scale(600, scaled), null, Gravity.CENTER));

			ImageView btnApp = new ImageView(activity);
			StateListDrawable btnAppDrawable = new StateListDrawable();
			btnAppDrawable.addState(ViewState.PRESSED_STATE_SET, new BitmapDrawable(appbuttonP));
			// The negated pressed-state id matches "not pressed". StateListDrawable uses the first
			// state that matches, so the pressed image has to be added first.
			btnAppDrawable.addState(new int[] { -ViewState.PRESSED_STATE_SET[0] }, new BitmapDrawable(appbutton));
			btnApp.setId(R.id.id_tomobilemanager);
			btnApp.setImageDrawable(btnAppDrawable);
			btnApp.setLayoutParams(newFrameLayoutParams(scale(200, scaled), scale(130, scaled), new int[] { scale(0, scaled),
					scale(448, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.CENTER_HORIZONTAL));
			frame.addView(btnApp);

			ImageView bgView = new ImageView(activity);
			bgView.setImageBitmap(mainBg);
			bgView.setLayoutParams(newFrameLayoutParams(scale(444, scaled), scale(442, scaled), new int[] { scale(0, scaled),
					scale(0, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.CENTER));
			frame.addView(bgView);

			ImageView pannelView = new ImageView(activity);
			pannelView.setImageBitmap(pannel);
			pannelView.setLayoutParams(newFrameLayoutParams(scale(415, scaled), scale(410, scaled),
					new int[] { scale(0, scaled), scale(-35, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.CENTER));
			frame.addView(pannelView);

			final RotateImageView pointerView = new RotateImageView(activity, scale(280, scaled) / 2, scale(280, scaled),
					pointer);

			pointerView.setLayoutParams(newFrameLayoutParams(scale(280, scaled), scale(280, scaled), new int[] { scale(0, scaled),
					scale(142, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.CENTER_HORIZONTAL));
			frame.addView(pointerView);

			ImageView bgLightView = new ImageView(activity);
			bgLightView.setImageBitmap(bgLight);
			bgLightView.setLayoutParams(newFrameLayoutParams(scale(386, scaled), scale(370, scaled),
					new int[] { scale(1, scaled), scale(-37, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.CENTER));
			frame.addView(bgLightView);

			// This child frame holds the flashing lightning images, the "accelerating" label and
			// the centre glows; stopRotate hides the whole frame at once instead of tracking which
			// image is visible.
			final FrameLayout thunderFrame = new FrameLayout(activity);
			thunderFrame.setLayoutParams(newFrameLayoutParams(scale(386, scaled), scale(370, scaled), new int[] { scale(0, scaled),
					scale(0, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.CENTER));
			frame.addView(thunderFrame);

			// 雷电13
			ImageView b13View = new ImageView(activity);
			b13View.setVisibility(View.GONE);
			b13View.setImageBitmap(b13);
			// The first group is drawn at 80% of its width and pinned top-left, with a margin of
			// 30 on the left and 20 on the top.
			b13View.setLayoutParams(newFrameLayoutParams(scale((int) (b13.getWidth() * 0.8f), scaled), scale(b13.getHeight(),
					scaled), new int[] { scale(30, scaled), scale(20, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.LEFT));
			thunderFrame.addView(b13View);

			// 雷电10
			ImageView b10View = new ImageView(activity);
			b10View.setVisibility(View.GONE);
			b10View.setImageBitmap(b10);
			b10View.setLayoutParams(newFrameLayoutParams(scale((int) (b10.getWidth() * 0.8f), scaled), scale(b10.getHeight(),
					scaled), new int[] { scale(30, scaled), scale(20, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.LEFT));
			thunderFrame.addView(b10View);

			// 雷电11
			ImageView b11View = new ImageView(activity);
			b11View.setImageBitmap(b11);
			b11View.setVisibility(View.GONE);
			b11View.setLayoutParams(newFrameLayoutParams(scale((int) (b11.getWidth() * 0.8f), scaled), scale(b11.getHeight(),
					scaled), new int[] { scale(30, scaled), scale(20, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.LEFT));
			thunderFrame.addView(b11View);

			// 雷电12
			ImageView b12View = new ImageView(activity);
			b12View.setImageBitmap(b12);
			b12View.setVisibility(View.GONE);
			b12View.setLayoutParams(newFrameLayoutParams(scale((int) (b12.getWidth() * 0.8f), scaled), scale(b12.getHeight(),
					scaled), new int[] { scale(30, scaled), scale(20, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.LEFT));
			thunderFrame.addView(b12View);

			// 雷电23
			ImageView b23View = new ImageView(activity);
			b23View.setVisibility(View.GONE);
			b23View.setImageBitmap(b23);
			// The second group keeps its full width and sits on the right, with a top margin of
			// -135 that pulls it above the frame's top edge.
			b23View.setLayoutParams(newFrameLayoutParams(scale((int) (b23.getWidth() * 1.0f), scaled), scale(b23.getHeight(),
					scaled), new int[] { scale(0, scaled), scale(-135, scaled), scale(10, scaled), scale(0, scaled) }, Gravity.RIGHT));
			thunderFrame.addView(b23View);

			// 雷电20
			ImageView b20View = new ImageView(activity);
			b20View.setVisibility(View.GONE);
			b20View.setImageBitmap(b20);
			b20View.setLayoutParams(newFrameLayoutParams(scale((int) (b20.getWidth() * 1.0f), scaled), scale(b20.getHeight(),
					scaled), new int[] { scale(0, scaled), scale(-135, scaled), scale(10, scaled), scale(0, scaled) }, Gravity.RIGHT));
			thunderFrame.addView(b20View);

			// 雷电21
			ImageView b21View = new ImageView(activity);
			b21View.setVisibility(View.GONE);
			b21View.setImageBitmap(b21);
			b21View.setLayoutParams(newFrameLayoutParams(scale((int) (b21.getWidth() * 1.0f), scaled), scale(b21.getHeight(),
					scaled), new int[] { scale(0, scaled), scale(-135, scaled), scale(10, scaled), scale(0, scaled) }, Gravity.RIGHT));
			thunderFrame.addView(b21View);

			// 雷电22
			ImageView b22View = new ImageView(activity);
			b22View.setVisibility(View.GONE);
			b22View.setImageBitmap(b22);
			b22View.setLayoutParams(newFrameLayoutParams(scale((int) (b22.getWidth() * 1.0f), scaled), scale(b22.getHeight(),
					scaled), new int[] { scale(0, scaled), scale(-135, scaled), scale(10, scaled), scale(0, scaled) }, Gravity.RIGHT));
			thunderFrame.addView(b22View);

			// 雷电33
			ImageView b33View = new ImageView(activity);
			b33View.setVisibility(View.GONE);
			b33View.setImageBitmap(b33);
			// The third group is squashed to 80% of its height and sits at the bottom, with a
			// margin of 115 on the left and 25 on the bottom.
			b33View.setLayoutParams(newFrameLayoutParams(scale(b33.getWidth(), scaled),
					scale((int) (b33.getHeight() * 0.8f), scaled), new int[] { scale(115, scaled), scale(0, scaled),
						scale(0, scaled), scale(25, scaled) }, Gravity.BOTTOM | Gravity.CLIP_HORIZONTAL));
			thunderFrame.addView(b33View);

			// 雷电30
			ImageView b30View = new ImageView(activity);
			b30View.setVisibility(View.GONE);
			b30View.setImageBitmap(b30);
			b30View.setLayoutParams(newFrameLayoutParams(scale(b30.getWidth(), scaled), scale((int) (b30.getHeight() * 0.8f),
					scaled), new int[] { scale(115, scaled), scale(0, scaled), scale(0, scaled), scale(25, scaled) }, Gravity.BOTTOM
						| Gravity.CLIP_HORIZONTAL));
			thunderFrame.addView(b30View);

			// 雷电31
			ImageView b31View = new ImageView(activity);
			b31View.setVisibility(View.GONE);
			b31View.setImageBitmap(b31);
			b31View.setLayoutParams(newFrameLayoutParams(scale(b31.getWidth(), scaled), scale((int) (b31.getHeight() * 0.8f),
					scaled), new int[] { scale(115, scaled), scale(0, scaled), scale(0, scaled), scale(25, scaled) }, Gravity.BOTTOM
						| Gravity.CLIP_HORIZONTAL));
			thunderFrame.addView(b31View);

			// 雷电32
			ImageView b32View = new ImageView(activity);
			b32View.setVisibility(View.GONE);
			b32View.setImageBitmap(b32);
			b32View.setLayoutParams(newFrameLayoutParams(scale(b32.getWidth(), scaled), scale((int) (b32.getHeight() * 0.8f),
					scaled), new int[] { scale(115, scaled), scale(0, scaled), scale(0, scaled), scale(25, scaled) }, Gravity.BOTTOM
						| Gravity.CLIP_HORIZONTAL));
			thunderFrame.addView(b32View);

			// 加速中提示
			TextView acceInfo = new TextView(activity);
			// The StyleSpan covers the whole string, so the label is drawn bold italic. Text size
			// 24 is in scaled pixels, the TextView default, and does not use the scale factor.
			SpannableString ss = new SpannableString(activity.getString(R.string.accelerating));
			ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			acceInfo.setText(ss);
			acceInfo.setTextSize(24);
			acceInfo.setTextColor(surfixColor);
			FrameLayout.LayoutParams lpAcceInfoLP = newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, new int[] { scale(0, scaled), scale(200, scaled), scale(0, scaled),
							scale(0, scaled) }, Gravity.CENTER_HORIZONTAL);
			thunderFrame.addView(acceInfo, lpAcceInfoLP);

			// 中心亮光
			ImageView centerBtnLight1View = new ImageView(activity);
			centerBtnLight1View.setVisibility(View.GONE);
			centerBtnLight1View.setImageBitmap(centerBtnLight1);
			centerBtnLight1View.setLayoutParams(newFrameLayoutParams(scale(100, scaled), scale(100, scaled), new int[] {
					scale(0, scaled), scale(0, scaled), scale(0, scaled), scale(21, scaled) }, Gravity.CENTER));
			thunderFrame.addView(centerBtnLight1View);

			ImageView centerBtnLight2View = new ImageView(activity);
			centerBtnLight2View.setVisibility(View.GONE);
			centerBtnLight2View.setImageBitmap(centerBtnLight2);
			centerBtnLight2View.setLayoutParams(newFrameLayoutParams(scale(120, scaled), scale(120, scaled), new int[] {
					scale(0, scaled), scale(0, scaled), scale(0, scaled), scale(21, scaled) }, Gravity.CENTER));
			thunderFrame.addView(centerBtnLight2View);

			// Each row is one flash sequence: four lightning images followed by the two shared
			// centre glows. The scan thread walks the rows in order, 3 × 6 = 18 frames of 50 ms,
			// for a full cycle of about 900 ms.
			final View[][] thunderArray = new View[3][6];

			thunderArray[0][0] = b10View;
			thunderArray[0][1] = b11View;
			thunderArray[0][2] = b12View;
			thunderArray[0][3] = b13View;
			thunderArray[0][4] = centerBtnLight1View;
			thunderArray[0][5] = centerBtnLight2View;

			// 第二张图
			thunderArray[1][0] = b20View;
			thunderArray[1][1] = b21View;
			thunderArray[1][2] = b22View;
			thunderArray[1][3] = b23View;
			thunderArray[1][4] = centerBtnLight1View;
			thunderArray[1][5] = centerBtnLight2View;

			// 第三张图
			thunderArray[2][0] = b30View;
			thunderArray[2][1] = b31View;
			thunderArray[2][2] = b32View;
			thunderArray[2][3] = b33View;
			thunderArray[2][4] = centerBtnLight1View;
			thunderArray[2][5] = centerBtnLight2View;

			// The no-argument Handler attaches to the calling thread's Looper, so loadTheme has to
			// run on the UI thread for the worker threads' view changes to land there.
			Handler thunderHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						// 更换view的
						case 0:
							// what 0 carries a pair of views: hide the previous one (null on the
							// first frame) and show the next one.
							View[] viewState = (View[]) msg.obj;
							if (viewState[0] != null) {
								viewState[0].setVisibility(View.GONE);
							}
							if (viewState[1] != null) {
								viewState[1].setVisibility(View.VISIBLE);
							}
							break;
						case 1:
							int degree = (Integer) msg.obj;
							pointerView.setDegree(degree);
							break;
						// what 1 is a step of the swinging pointer and what 2 is the final resting
						// angle; both set the pointer angle directly.
						case 2:
							int finalDegree = (Integer) msg.obj;
							pointerView.setDegree(finalDegree);
							break;
						default:
							break;
					}

				}
			};

			// 关闭按钮
			View closeView = new View(activity);
			// The close, setting, app-entry and result views get resource ids so code outside this
			// method can find them with findViewById.
			closeView.setId(R.id.close);
			StateListDrawable closeDr = new StateListDrawable();
			closeDr.addState(ViewState.PRESSED_STATE_SET, new BitmapDrawable(close2));
			closeDr.addState(new int[] { -ViewState.PRESSED_STATE_SET[0] }, new BitmapDrawable(close1));
			closeView.setBackgroundDrawable(closeDr);
			closeView.setLayoutParams(newFrameLayoutParams(scale(70, scaled), scale(72, scaled), new int[] { scale(0, scaled),
					scale(98, scaled), scale(55, scaled), scale(0, scaled) }, Gravity.TOP | Gravity.RIGHT));
			frame.addView(closeView);

			// 设置按钮
			View settingView = new View(activity);
			settingView.setId(R.id.setting);
			StateListDrawable settingDr = new StateListDrawable();
			settingDr.addState(ViewState.PRESSED_STATE_SET, new BitmapDrawable(setting2));
			settingDr.addState(new int[] { -ViewState.PRESSED_STATE_SET[0] }, new BitmapDrawable(setting1));
			settingView.setBackgroundDrawable(settingDr);
			settingView.setLayoutParams(newFrameLayoutParams(scale(70, scaled), scale(72, scaled), new int[] { scale(55, scaled),
					scale(98, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.TOP | Gravity.LEFT));
			frame.addView(settingView);

			ImageView mobilemanagerView = new ImageView(activity);
			mobilemanagerView.setImageBitmap(mobilemanager);

			ImageView centerBtnView = new ImageView(activity);
			centerBtnView.setImageBitmap(centerBtn);
			centerBtnView.setLayoutParams(newFrameLayoutParams(scale(40, scaled), scale(40, scaled), new int[] { scale(0, scaled),
					scale(0, scaled), scale(0, scaled), scale(20, scaled) }, Gravity.CENTER));
			frame.addView(centerBtnView);

			// 结果
			FrameLayout resultPanel = new FrameLayout(activity);
			resultPanel.setId(R.id.panel_result);
			resultPanel.setVisibility(View.GONE);
			resultPanel.setLayoutParams(newFrameLayoutParams(scale(400, scaled), scale(350, scaled), new int[] { scale(10, scaled),
					scale(0, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.CENTER));
			frame.addView(resultPanel);

			// The text column is taller than resultPanel, so its lower part falls outside the
			// panel; its top margin of 54 pushes it down.
			LinearLayout resultTextPanel = new LinearLayout(activity);
			resultTextPanel.setOrientation(LinearLayout.VERTICAL);
			resultTextPanel.setGravity(Gravity.CENTER);
			resultTextPanel.setLayoutParams(newFrameLayoutParams(scale(280, scaled), scale(444, scaled), new int[] {
					scale(-5, scaled), scale(54, scaled), scale(0, scaled), scale(0, scaled) }, Gravity.CENTER));
			resultPanel.addView(resultTextPanel);

			TextView resultCache = new TextView(activity);
			resultCache.setId(R.id.result_cache);
			resultCache.setTextSize(11);
			resultCache.setSingleLine();
			resultCache.setTextColor(surfixColor);
			resultCache.setGravity(Gravity.CENTER);
			resultTextPanel.addView(resultCache, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout resultTextPanel1 = new LinearLayout(activity);
			resultTextPanel1.setOrientation(LinearLayout.HORIZONTAL);
			resultTextPanel1.setGravity(Gravity.CENTER);
			resultTextPanel.addView(resultTextPanel1);
			TextView resultBrowser = new TextView(activity);
			resultBrowser.setId(R.id.result_browser);
			resultBrowser.setTextSize(11);
			resultBrowser.setSingleLine();
			// This params object is shared by resultBrowser and resultPercentInfo, so both get the
			// same 10-pixel right margin; changing it affects both.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 10, 0);
			resultBrowser.setLayoutParams(lp);
			resultBrowser.setTextColor(surfixColor);
			resultTextPanel1.addView(resultBrowser);

			TextView resultMemory = new TextView(activity);
			resultMemory.setId(R.id.result_memory);
			resultMemory.setTextSize(11);
			resultMemory.setSingleLine();
			resultMemory.setTextColor(surfixColor);
			resultTextPanel1.addView(resultMemory);

			LinearLayout resultTextPanel2 = new LinearLayout(activity);
			resultTextPanel2.setOrientation(LinearLayout.HORIZONTAL);
			resultTextPanel2.setGravity(Gravity.CENTER);
			resultTextPanel.addView(resultTextPanel2);

			TextView resultPercentInfo = new TextView(activity);
			resultPercentInfo.setTextSize(15);
			resultPercentInfo.setLayoutParams(lp);
			resultPercentInfo.setText(activity.getString(R.string.acceleration));
			resultPercentInfo.setTextColor(surfixColor);
			resultTextPanel2.addView(resultPercentInfo);
			TextView resultPercent = new TextView(activity);
			// stopRotate reads this view's text to place the pointer, so whatever fills it must
			// write a number followed by "%".
			resultPercent.setId(R.id.result_percent);
			resultPercent.setTextSize(40);
			resultPercent.setSingleLine();
			resultPercent.setTextColor(surfixColor);
			resultTextPanel2.addView(resultPercent);

			return new RotateListener() {
				// Held in a one-element array so the pointer thread can flip the sign in place;
				// the value is degrees per 10 ms step.
				int[] rotateSpeed = new int[1];
				int thunderStep;
				int whichThunder;
				int startRotateDegree;
				int currentDegree;
				boolean scanning = false;
				View lastView = null;
				// Reused buffer for the outgoing view pair; it is cloned before each send because
				// the scan thread overwrites it while the Handler may not have read the previous
				// message yet.
				View[] viewState = new View[2];
        		/*启动动画*/
				@Override
				public void startRotate() {
					// addAppAnim reads the static scale factor, which the thunder layout code
					// above has already set.
					ThemeLoader.addAppAnim(btnApp);        // 添加弹出的动画

					scanning = true;
					/* 扫描过程 */
					thunderStep = 0;
					whichThunder = 0;
					rotateSpeed[0] = 2;
					startRotateDegree = -68;
					// Calling startRotate again resets the sweep to the left limit and the flash
					// sequence to row 0, step 0, but it also starts another pair of threads.
					currentDegree = startRotateDegree;

					new Thread(new Runnable() {
						@Override
						public void run() {
							// Both worker threads poll scanning at each step, so stopRotate ends
							// them after their current sleep at the latest.
							while (scanning) {
								final View view = thunderArray[whichThunder][thunderStep];
								viewState[0] = lastView;
								viewState[1] = view;
								Message msg = thunderHandler.obtainMessage();
								msg.what = 0;
								msg.obj = viewState.clone();
								thunderHandler.sendMessage(msg);
								try {
									Thread.currentThread().sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// Recorded after the send, so the next frame hides this view. When
								// a row moves to the next, the last glow is hidden and the next
								// row's first image is shown.
								lastView = view;

								// The step runs 0..5 in a row, then moves to the next row,
								// wrapping from row 2 back to row 0, so the cycle repeats until
								// scanning is cleared.
								if ((++thunderStep) > 5) {
									thunderStep = 0;
									whichThunder++;
									if (whichThunder > 2) {
										whichThunder = 0;
									}
								}
							}
						}
					}).start();

					new Thread(new Runnable() {
						@Override
						public void run() {
							while (scanning) {
								// The bounds are checked before the step, so the angle overshoots
								// by one step. From -68 it climbs 2 at a time to 70, reverses, and
								// falls to -70, so the sent angles swing between -70 and 70.
								if (currentDegree < -68 || currentDegree > 68) {
									rotateSpeed[0] = -rotateSpeed[0];
								}
								currentDegree += (rotateSpeed[0]);
								Message msg = thunderHandler.obtainMessage();
								msg.what = 1;
								msg.obj = currentDegree;
								thunderHandler.sendMessage(msg);
								try {
									Thread.currentThread().sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
						}
					}).start();
				}

				@Override
				public void stopRotate() {
					// Clearing the flag lets both threads finish, and hiding thunderFrame removes
					// whichever lightning image or glow was left visible.
					scanning = false;
					thunderFrame.setVisibility(View.GONE);
					/* 最终的旋转角度根据加速百分百计算 */
					String text = resultPercent.getText().toString();
					// Throws if the text has no "%" or the part before it is not an integer, since
					// nothing here catches it.
					text = text.substring(0, text.indexOf("%"));
					int percent = Integer.valueOf(text);
					Message msg = thunderHandler.obtainMessage();
					msg.what = 2;
					// Maps 0–100% onto the -68..68 sweep: 0% gives -68, 50% gives 0, 75% gives
					// (0.75 × 136) - 68 = 34, truncated to an int.
					msg.obj = ((int) ((((float) percent) / 100) * 136 - 68));
					thunderHandler.sendMessage(msg);
				}

				@Override
				public void readyToStopRotate(long timeSpent) {
				}

				@Override
				public void recycleBitmap() {
					// Views still holding these bitmaps must not be drawn after this call, so
					// callers should call it only once the theme's layout is no longer shown.
					mainBg.recycle();
					centerBtnLight1.recycle();
					centerBtnLight2.recycle();
					pointer.recycle();
					centerBtn.recycle();
					bgLight.recycle();
					pannel.recycle();
					close1.recycle();
					close2.recycle();
					setting1.recycle();
					setting2.recycle();
					bgBottomLight.recycle();
					b10.recycle();
					b11.recycle();
					b12.recycle();
					b13.recycle();
					b20.recycle();
					b21.recycle();
					b22.recycle();
					b23.recycle();
					b30.recycle();
					b31.recycle();
					b32.recycle();
					b33.recycle();
				}
			};
		} else if (themeClassName.equals("com.brarelix.Theme_magicball")) {
			// The magic-ball theme uses the XML layout, and its MainView is the listener.
			activity.setContentView(R.layout.main);
			View view = activity.findViewById(R.id.mainview);
			// instanceof is already false for null. A view of any other type falls through to the
			// final return null.
			if ((view instanceof MainView) && view != null) {
				return (RotateListener) view;
			}
		} else {
			// 从downloadthemes里面找到path，对比classname，再loadclass
			File f = new File(MainActivity.THEME_PATH + "/downloadthemes");
			JSONArray jsonarray = null;

			// A missing file or any read or JSON error leaves jsonarray null, so the lookup is
			// skipped and null is returned.
			if (f.exists()) {
				try {
					FileInputStream fis = new FileInputStream(f);

					// The record file is expected to hold one JSON object whose "themelist" array
					// has entries with "classname" and "dataurl".
					byte[] buffer = new byte[fis.available()];
					fis.read(buffer);
					fis.close();
					String recordJson = new String(buffer);
					JSONObject fullJSON = new JSONObject(recordJson);
					jsonarray = fullJSON.getJSONArray("themelist");

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Entries are scanned in order. A matching entry whose jar fails to load does not stop
			// the loop, so a later duplicate classname still gets a try.
			if (jsonarray != null && jsonarray.length() > 0) {
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject json = jsonarray.optJSONObject(i);
					try {
						String classname = json.getString("classname");
						if (classname.equals(themeClassName)) {

							RotateListener result = null;
							// 如果相等代表found了，使用dexclassloader加载
							String dataurl = json.getString("dataurl");

							// Only the last path segment of dataurl is kept as the local jar file
							// name, for example ".../themes/a.jar" gives "a.jar".
							String name = dataurl.substring(dataurl.lastIndexOf("/") + 1);
							result = getThemeFromjar(name, themeClassName);
							if (result != null) {
								return result;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Reached when no branch produced a listener: unmatched name, load failure, or a layout
		// without a MainView.
		return null;
	}

	// 入口按钮的弹出动画
	private static void addAppAnim(final View v) {
		// Slides the view from 120 scaled pixels above its place to 20 below it over 900 ms, then
		// the listener settles it back up.
		TranslateAnimation down = new TranslateAnimation(0, 0, -scale(120, scaled), scale(20, scaled));
		down.setDuration(900);
		v.startAnimation(down);
		down.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The second 90 ms animation starts at the 20-pixel overshoot and ends at 0, so
				// the button appears to bounce into place.
				TranslateAnimation down1 = new TranslateAnimation(0, 0, scale(20, scaled), 0);
				down1.setDuration(90);
				v.startAnimation(down1);
			}

		});
	}

	/**
	 * Returns null if the asset cannot be opened or BitmapFactory cannot decode it; the stream is
	 * closed only when it was opened.
	 */
	public static final Bitmap getBitmapFromPath(AssetManager am, String path) {
		InputStream is = null;
		try {
			is = am.open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = null;
		if (is != null) {
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Truncates toward zero, e.g. scale(145, 1.538f) is 223 and scale(-35, 1.538f) is -53.
	 */
	public final static int scale(int i, float scale) {
		return (int) (i * scale);
	}

	/**
	 * 创建FrameLayout.LayoutParams 语法糖
	 * 
	 * int[] margins 为空或长度不为4时不设置边距；gravity 为 -1 时不设置 gravity
	 */
	public final static FrameLayout.LayoutParams newFrameLayoutParams(int w, int h, int[] margins, int gravity) {
		// w and h may be real pixel sizes or the WRAP_CONTENT and FILL_PARENT constants, which are
		// passed through as given.
		FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(w, h);

		if (margins != null && margins.length == 4) {
			fllp.setMargins(margins[0], margins[1], margins[2], margins[3]);
		}

		if (gravity != -1) {
			fllp.gravity = gravity;
		}

		return fllp;
	}

	/**
	 * Same rules as newFrameLayoutParams, with weight -1 meaning "leave the default weight".
	 */
	public final static LinearLayout.LayoutParams newLinearLayoutParams(int w, int h, int weight, int[] margins, int gravity) {
		LinearLayout.LayoutParams fllp = new LinearLayout.LayoutParams(w, h);

		if (margins != null && margins.length == 4) {
			fllp.setMargins(margins[0], margins[1], margins[2], margins[3]);
		}

		if (gravity != -1) {
			fllp.gravity = gravity;
		}

		if (weight != -1) {
			fllp.weight = weight;
		}

		return fllp;
	}

	/**
	 * Returns null on any failure, such as a missing jar, unknown class, no no-argument
	 * constructor, or a class that does not implement InvokeThemeInterface.
	 */
	public static RotateListener getThemeFromjar(String name, String classname) {
		RotateListener listener = null;
		try {
			File f = new File(MainActivity.THEME_PATH + name);
			// The jar's optimized dex output goes into the theme directory, no native library path
			// is given, and the app's class loader is the parent, so the theme class can see the
			// app's interfaces.
			DexClassLoader dcl = new DexClassLoader(f.getAbsolutePath(), MainActivity.THEME_PATH, null, MainActivity.activity
					.getClassLoader());

			Class themeClass = dcl.loadClass(classname);
			// Needs a public no-argument constructor; the instance then builds its listener
			// against MainActivity.activity, not the activity passed to loadTheme.
			InvokeThemeInterface iti = (InvokeThemeInterface) themeClass.newInstance();
			listener = iti.getThemeListener(MainActivity.activity);
		} catch (Exception e) {
			Log.i("error", e.getCause() + " : " + e.getMessage());
			e.printStackTrace();
		}
		return listener;
	}

	
	/**
	 * Created when the class is first loaded, so it attaches to that thread's Looper; senders pass
	 * the target view in msg.obj.
	 */
	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				View imgV = (View) msg.obj;
				// Toggles between VISIBLE and INVISIBLE to make a blink; a GONE view is left as it
				// is.
				if (imgV.getVisibility() == View.VISIBLE) {
					imgV.setVisibility(View.INVISIBLE);
				} else if (imgV.getVisibility() == View.INVISIBLE) {
					imgV.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				View img = (View) msg.obj;
				// what 1 always ends a blink with the view hidden but still taking up layout
				// space.
				img.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};
}
