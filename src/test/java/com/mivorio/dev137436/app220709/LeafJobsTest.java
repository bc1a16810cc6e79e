/*
 * Checks small parts of the app, one per test: the preferences screen, market links, analytics
 * events, Glide module discovery and the custom views. Each test builds its own objects from the
 * Robolectric application. Two nested classes stand in for a canvas and a scrolling parent so that
 * draws and nested-scroll calls can be recorded. Static state used by the market and analytics
 * tests is set and reset inside those tests.
 */
package com.mivorio.dev137436.app220709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Preferences, store links, analytics, Glide and the widgets. */
@RunWith(RobolectricTestRunner.class)
public class LeafJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesShowTheStoredModeAndHomeCloses() {
		// commit writes synchronously, so the fragment already sees DOWNLOAD when it is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// Idling lets the fragment transaction finish before findFragmentById looks the fragment
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Preferences", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		ListPreference mode = (ListPreference) ((PodcastPreferencesFragment) activity
				.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content))
				.findPreference("DEFAULT_PLAY_MODE");
		// The summary shows the entry label for the stored value: DOWNLOAD is shown as "Download,
		// then play".
		assertEquals("Download, then play", mode.getSummary().toString());

		// setValue both updates the summary and stores the value that getDefaultPlayMode reads
		// back.
		mode.setValue("STREAM");
		assertEquals("Stream", mode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Registers a resolvable activity for ACTION_VIEW on this exact URI. With
	 * checkActivities(true), starting an intent that nothing resolves throws
	 * ActivityNotFoundException instead of succeeding.
	 */
	private void canOpen(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	/**
	 * Takes the next started activity off the shadow's queue and returns its data string, or null
	 * if nothing was started.
	 */
	private String opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent != null ? intent.getDataString() : null;
	}

	@Test
	public void storeLinksOpenTheMarketOrFallBackOrToast() {
		shadowOf(app).checkActivities(true);
		canOpen("market://details?id=com.mivorio.dev137436.app220709");
		new Market41694().runIntent(app);
		assertEquals("market://details?id=com.mivorio.dev137436.app220709", opened());

		canOpen("http://play.google.com/store/apps/developer?id=Mivorio");
		new Market207304().runIntent(app);
		assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", opened());

		// With amazonMarket set, Market41694 opens nothing even though the Play URI still
		// resolves, and it shows a toast instead. The finally block resets the static flag for the
		// other tests.
		MarketLinks.amazonMarket = true;
		try {
			new Market41694().runIntent(app);
			assertNull(opened());
			assertEquals("Unable to open the market link", ShadowToast.getTextOfLatestToast());
		} finally {
			MarketLinks.amazonMarket = false;
		}
	}

	@Test
	public void pageViewsReachAnalyticsOnlyDuringASession() {
		// After these two calls and a cleared event list, a page view records nothing.
		com.flurry.android.a.b();
		com.flurry.android.a.events.clear();
		AnalyticsHelper.logPageView("Radio");
		assertTrue(com.flurry.android.a.events.isEmpty());

		// After the launch listener is registered, package_name is set and page views are
		// recorded. The banner ad logged after endSession adds nothing, which leaves two events.
		com.flurry.android.a.a(new AppLaunchListener());
		assertEquals("com.mivorio.dev137436.app220709", com.flurry.android.a.properties.get("package_name"));
		AnalyticsHelper.logPageView("Radio");
		AnalyticsHelper.endSession();
		AnalyticsHelper.logBannerAd();
		List<Map.Entry<String, Map<String, String>>> events = com.flurry.android.a.events;
		assertEquals(2, events.size());
		assertEquals("app_launch", events.get(0).getKey());
		assertEquals("page_view", events.get(1).getKey());
		assertEquals("Radio", events.get(1).getValue().get("activity_type"));
	}

	@Test
	public void glideFindsTheConfigurationThatPrefersArgb8888() throws Exception {
		// ManifestParser finds GlideModule entries in the manifest meta-data, and exactly one is
		// expected.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		GlideBuilder builder = new GlideBuilder(app);
		modules.get(0).applyOptions(app, builder);
		// The chosen format is read by reflection from the builder's private decodeFormat field.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}

	/** Records the rectangles the scrim is drawn in. */
	static final class RecordingCanvas extends Canvas {
		final List<Rect> rects = new ArrayList<>();

		@Override
		public void drawRect(Rect r, Paint paint) {
			// A copy is stored because the caller may reuse the same Rect for later draws.
			rects.add(new Rect(r));
		}
	}

	@Test
	public void scrimLayoutsDrawTheirScrimOverTheInsets() {
		// A half-transparent insetForeground gives the layouts a scrim colour to draw.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#80000000").build();
		View[] layouts = { new ScrimInsetsFrameLayout(app, attrs), new ScrimInsetsLinearLayout(app, attrs),
				new ScrimInsetsRelativeLayout(app, attrs) };
		for (View layout : layouts) {
			// Insets of 24 at the top and 48 at the bottom on a 100×1000 layout give scrims at
			// (0,0,100,24) and (0,1000−48=952,100,1000).
			layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
			// Receiving insets must clear willNotDraw, or a parent would skip drawing the scrim.
			assertFalse(layout.willNotDraw());
			layout.layout(0, 0, 100, 1000);
			RecordingCanvas canvas = new RecordingCanvas();
			layout.draw(canvas);
			assertEquals(new Rect(0, 0, 100, 24), canvas.rects.get(0));
			assertEquals(new Rect(0, 952, 100, 1000), canvas.rects.get(1));
		}
	}

	@Test
	public void maxTextureSizeLayoutDrawsOnlyOnce() {
		// The first draw sets willNotDraw, so later passes skip this layout.
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
		assertFalse(layout.willNotDraw());
		layout.draw(new Canvas());
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void scrollingTextViewStaysFocusedForItsMarquee() {
		ScrollingTextView view = new ScrollingTextView(app);
		// Losing window focus still leaves the view focused, which keeps its marquee running.
		view.onWindowFocusChanged(false);
		assertTrue(view.isFocused());
	}

	/** A nested-scrolling parent that takes every vertical scroll and records what it is offered. */
	static final class Parent extends FrameLayout {
		/**
		 * offeredDy sums every pre-scroll dy. consumedDy and unconsumedDy keep the last
		 * onNestedScroll values. A non-zero shift makes the parent take the whole pre-scroll and
		 * move the target up by that many pixels.
		 */
		int offeredDy, consumedDy, unconsumedDy, shift;

		Parent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			// Only vertical scrolls are accepted, so a horizontal-only gesture gets no nested
			// parent.
			return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			offeredDy += dy;
			if (shift != 0) {
				consumed[1] = dy;
				target.offsetTopAndBottom(-shift);
			}
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			consumedDy = dyConsumed;
			unconsumedDy = dyUnconsumed;
		}
	}

	@Test
	public void nestedScrollWebViewOffersDragsToItsParent() {
		Parent parent = new Parent(app);
		NestedScrollWebView web = new NestedScrollWebView(app, null);
		parent.addView(web);
		// A down at y 300 starts the nested scroll. A move to 280 is a 20 px drag upward and is
		// offered to the parent as dy 20.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		assertTrue(web.hasNestedScrollingParent());
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 280, 0));
		assertEquals(20, parent.offeredDy);
		web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 280, 0));
		assertFalse(web.hasNestedScrollingParent());
		// From scrollY 100, a 30 px drag up: the view takes all 30, the parent none.
		web.scrollTo(0, 100);
		web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 10, 300, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 10, 270, 0));
		assertEquals(30, parent.consumedDy);
		assertEquals(0, parent.unconsumedDy);
		// Once the parent has moved the view 15 px up, the caller's next event is left as it was.
		Parent moving = new Parent(app);
		moving.shift = 15;
		NestedScrollWebView moved = new NestedScrollWebView(app, null);
		moving.addView(moved);
		// Setting the parent as content attaches it to a window, so offsetTopAndBottom changes the
		// web view's position on screen.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(moving);
		moved.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_DOWN, 10, 300, 0));
		moved.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_MOVE, 10, 280, 0));
		MotionEvent next = MotionEvent.obtain(0, 70, MotionEvent.ACTION_MOVE, 10, 260, 0);
		moved.onTouchEvent(next);
		// The view may account for the 15 px shift internally, but the caller's event keeps its y
		// of 260.
		assertEquals(260f, next.getY(), 0f);
	}

	@Test
	public void animationStarterSkipsAGoneView() {
		View view = new View(app);
		view.setVisibility(View.GONE);
		// A GONE view is given no animation, and the same starter on a VISIBLE view sets one.
		new AnimationStarter(view, new AlphaAnimation(0, 1)).run();
		assertNull(view.getAnimation());
		view.setVisibility(View.VISIBLE);
		new AnimationStarter(view, new AlphaAnimation(0, 1)).run();
		assertTrue(view.getAnimation() != null);
	}
}
