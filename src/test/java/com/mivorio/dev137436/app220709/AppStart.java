/*
 * Starts one Shoutcast server per port first, so the stations have something to answer. The
 * AppHost is built before the activity, so its bindings, its in-place AsyncTask executor and its
 * media info are in place when setup() runs. pump then runs the services that the start queued.
 * The screen is laid out at a fixed size, so the views read and drawn afterwards have positions
 * and content.
 */
package com.mivorio.dev137436.app220709;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import shoutcast.ShoutcastServer;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=AppStart): the
 * Shoutcast stand-in serves the stations, Radio12224 is launched, what its screen shows is printed
 * and drawn to target/Radio12224.png. Not named *Test, so a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The ports come from the shoutcast.ports property, with three by default, and each is
		// trimmed, so "8901, 8902" also works.
		for (String port : System.getProperty("shoutcast.ports", "8901,8902,8903").split(",")) {
			new ShoutcastServer(100, 128, "Live on " + port).start(Integer.parseInt(port.trim()));
		}
		AppHost host = new AppHost();
		Radio12224 activity = Robolectric.buildActivity(Radio12224.class).setup().get();
		host.pump();
		View screen = activity.getWindow().getDecorView();
		// An explicit 480x800 measure and layout sizes every view before the children are read;
		// the bitmap below has the same size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);

		System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows currently laid out are children, so stations below the 800-pixel height are
		// not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Station: " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
		}
		System.out.println("Controls: play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
				+ ", stop " + shown(activity, R.id.stop) + ", now playing \""
				+ ((TextView) activity.findViewById(R.id.track_title)).getText() + "\", time "
				+ ((TextView) activity.findViewById(R.id.time_current)).getText());

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/Radio12224.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/Radio12224.png");
	}

	private static String shown(Radio12224 activity, int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both print as hidden.
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
