package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

	/** The resource an attribute of the context's theme names, or 0 when it names none. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The theme of a theme resource, over the context's own. */
	public static Resources.Theme getThemeData(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes).getTheme();
	}

	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, R.attr.colorPrimary, 0xdfffffff);
	}

	/** The theme's colorControlNormal, or fallback when it has none. */
	public static int getTintColor(Resources.Theme theme, int fallback) {
		return getColor(theme, R.attr.colorControlNormal, fallback);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		return theme.resolveAttribute(attr, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : fallback;
	}
}
