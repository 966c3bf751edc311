/*
 * Supplies the RotateListener to drive for a given activity.
 */
package com.brarelix.MobileAcceleration.view;

import android.app.Activity;

public abstract class InvokeThemeInterface {
	public abstract RotateListener getThemeListener(Activity activity);
}
