/*
 * Resolves theme attributes to resource ids and reads the control colour from a style. Each array
 * from obtainStyle must go to exactly one getControlColor call, because that call recycles it.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource the current theme gives for the attribute, 0 when it gives none. */
	public static int resolveThemeResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The control colour attribute of the style; getControlColor reads and recycles it. */
	public static TypedArray obtainStyle(Context context, int style) {
		return context.obtainStyledAttributes(style, new int[] { R.attr.colorControlNormal });
	}

	public static int getControlColor(TypedArray style) {
		return getControlColor(style, Color.BLACK);
	}

	public static int getControlColor(TypedArray style, int defaultColor) {
		// Index 0 is colorControlNormal, the only attribute obtainStyle asks for; defaultColor
		// applies when the style lacks it.
		int color = style.getColor(0, defaultColor);
		style.recycle();
		return color;
	}
}
