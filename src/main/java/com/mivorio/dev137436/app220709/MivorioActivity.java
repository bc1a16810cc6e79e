/*
 * Abstract base for the app's screens. onCreate calls the subclass's setContentView hook and, when
 * the subclass enables the toolbar, installs it as the support action bar. onStart logs a page
 * view under the subclass's analytics type, and onStop ends the analytics session. The remaining
 * hooks return neutral defaults for subclasses to override.
 */
package com.mivorio.dev137436.app220709;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the content hook, the toolbar as action bar, and the analytics
 * session from start to stop.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's parent screen can be reached.
	 */
	public static class ParentChecker {
		/**
		 * True when a parent activity name is declared for the activity.
		 */
		public static boolean isReachable(Activity activity, String style) {
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	/** Sets the screen's content view. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, because the toolbar lives in the layout set here.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps whatever action bar the theme gives.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		com.flurry.android.a.a(new AppLaunchListener());
		// The default empty type is logged too, unless a subclass overrides
		// getActivityTypeForAnalytics.
		AnalyticsHelper.logPageView(getActivityTypeForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.endSession();
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			// With no action bar, the title falls back to the window title.
			setTitle(titleRes);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
		// Only menu reaches the framework; inflater and showSettings have no effect in this
		// default.
		return super.onCreateOptionsMenu(menu);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(int overlayColor, int palette) {
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		// With this false default, onCreate never installs the toolbar unless a subclass overrides
		// it.
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return "";
	}
}
