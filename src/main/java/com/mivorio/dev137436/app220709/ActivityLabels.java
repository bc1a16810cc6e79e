/*
 * Looks up a readable label for one of the activities named in the activity_000_classes array.
 * When the index is out of range or the activity cannot be found, it falls back to the
 * application's own label.
 */
package com.mivorio.dev137436.app220709;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityLabels {

	/**
	 * The label of the activity at index of activity_000_classes; off the list, the app's label.
	 */
	public static String getLabel(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				// The array holds class names relative to the package, so the package name and a
				// dot are put in front to form the full component name.
				return pm.getActivityInfo(new ComponentName(context,
						context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Reached for an out-of-range index, such as -1 or classes.length, and also when the
		// lookup above throws NameNotFoundException.
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
