/*
 * Abstract base declaring three callbacks, the last taking an int level.
 */
package com.brarelix.MobileAcceleration.view;

public abstract class BlowViewInterface {
	
	public abstract void onBlowing();
	
	public abstract void onPreBlow();
	
	public abstract void onStrengthenChange(int volumeLevel);

}
