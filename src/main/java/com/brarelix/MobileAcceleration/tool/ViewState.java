/*
 * Re-exposes the drawable state-set arrays of android.view.View as public static constants on a
 * View subclass. Code that is not itself a View can read them through this class. All but one are
 * copied directly from View. PRESSED_STATE_SET is instead read by reflection: getStaticFieldValue
 * asks getDeclaredField to find the field by walking up from the given class, then has
 * makeAccessible open it if needed, and reads it.
 */
package com.brarelix.MobileAcceleration.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Extending View is what lets these initializers refer to View's state-set constants from another
 * package; the three constructors only pass their arguments to the matching View constructors.
 */
public class ViewState extends View {

	//these are the same as defined in android.view.View 
	public static final int[] ENABLED_STATE_SET = View.ENABLED_STATE_SET;
	public static final int[] FOCUSED_STATE_SET = View.FOCUSED_STATE_SET;
	public static final int[] SELECTED_STATE_SET = View.SELECTED_STATE_SET;
	/**
	 * Reflection starts at View.class, not ViewState.class, so it finds View's own field rather
	 * than this one. If the lookup or the read fails, this constant is null.
	 */
	public static final int[] PRESSED_STATE_SET = (int[])getStaticFieldValue(View.class, "PRESSED_STATE_SET");
	
	//these are all combinations of the sets 
	public static final int[] WINDOW_FOCUSED_STATE_SET = View.WINDOW_FOCUSED_STATE_SET;
	public static final int[] ENABLED_FOCUSED_STATE_SET = View.ENABLED_FOCUSED_STATE_SET;
	
	public static final int[] ENABLED_SELECTED_STATE_SET = View.ENABLED_SELECTED_STATE_SET;
	public static final int[] ENABLED_WINDOW_FOCUSED_STATE_SET = View.ENABLED_WINDOW_FOCUSED_STATE_SET;
	public static final int[] FOCUSED_SELECTED_STATE_SET = View.FOCUSED_SELECTED_STATE_SET;
	public static final int[] FOCUSED_WINDOW_FOCUSED_STATE_SET = View.FOCUSED_WINDOW_FOCUSED_STATE_SET;
    public static final int[] SELECTED_WINDOW_FOCUSED_STATE_SET = View.SELECTED_WINDOW_FOCUSED_STATE_SET;

    public static final int[] ENABLED_FOCUSED_SELECTED_STATE_SET = View.ENABLED_FOCUSED_SELECTED_STATE_SET;
    public static final int[] ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET = View.ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET;
    public static final int[] ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET;
    public static final int[] FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
    public static final int[] ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
    public static final int[] PRESSED_WINDOW_FOCUSED_STATE_SET = View.PRESSED_WINDOW_FOCUSED_STATE_SET;
    
    public static final int[] PRESSED_SELECTED_STATE_SET = View.PRESSED_SELECTED_STATE_SET;
    public static final int[] PRESSED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.PRESSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
    public static final int[] PRESSED_FOCUSED_STATE_SET = View.PRESSED_FOCUSED_STATE_SET; 
    public static final int[] PRESSED_FOCUSED_WINDOW_FOCUSED_STATE_SET = View.PRESSED_FOCUSED_WINDOW_FOCUSED_STATE_SET;
    public static final int[] PRESSED_FOCUSED_SELECTED_STATE_SET = View.PRESSED_FOCUSED_SELECTED_STATE_SET;
    public static final int[] PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.PRESSED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET ;
    public static final int[] PRESSED_ENABLED_STATE_SET = View.PRESSED_ENABLED_STATE_SET ;
    public static final int[] PRESSED_ENABLED_WINDOW_FOCUSED_STATE_SET = View.PRESSED_ENABLED_WINDOW_FOCUSED_STATE_SET ; 
    public static final int[] PRESSED_ENABLED_SELECTED_STATE_SET = View.PRESSED_ENABLED_SELECTED_STATE_SET ;
    public static final int[] PRESSED_ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.PRESSED_ENABLED_SELECTED_WINDOW_FOCUSED_STATE_SET ;
    public static final int[] PRESSED_ENABLED_FOCUSED_STATE_SET = View.PRESSED_ENABLED_FOCUSED_STATE_SET ;
    public static final int[] PRESSED_ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET = View.PRESSED_ENABLED_FOCUSED_WINDOW_FOCUSED_STATE_SET ;
    public static final int[] PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET = View.PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET ;
    public static final int[] PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
	
	public ViewState(Context context) {
		super(context);
	}
	
	public ViewState(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ViewState(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * get the value of a static field, searching the class and its superclasses
	 * @param objClass the class to search
	 * @param fieldName the field you want to get its value
	 * @return the value, or null if it can't be read
	 */
	public static final Object getStaticFieldValue(Class<?> objClass, String fieldName) {
		// Stays null when the read throws, so both failure paths give the same null result.
		Object result = null;
		Field field = getDeclaredField(objClass, fieldName);
		if(field != null) {
			makeAccessible(field);
			try {
				// For a static field the object argument is ignored, so passing the Class here
				// works. A failure is printed and the method falls through to return null.
				result = field.get(objClass);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * get the field with specified field name
	 */
	protected static Field getDeclaredField(Class<?> objClass, String fieldName) {
		Field result = null;
		Class<?> superClass = objClass;
		// Class.getDeclaredField sees fields of any visibility, but only those declared by that
		// exact class, so the loop tries each superclass in turn. The loop stops before Object, so
		// passing Object.class, or a name not found below it, returns null.
		while (superClass != Object.class) {
			try {
				result = superClass.getDeclaredField(fieldName);
				// Stops at the nearest declaring class, so a same-named field in a subclass hides
				// one in its superclass.
				break;
			} catch (NoSuchFieldException e) {
				superClass = superClass.getSuperclass();
			}
		}
		return result;
	}
	
	/**
	 * make a field accessible
	 */
	protected static void makeAccessible(Field field) {
		// setAccessible is only needed when the field or its declaring class is not public; a
		// public field of a public class is readable as is.
		if (!Modifier.isPublic(field.getModifiers())
				|| !Modifier.isPublic(field.getDeclaringClass()
						.getModifiers())) {
			field.setAccessible(true);
		}
	}
	
}
