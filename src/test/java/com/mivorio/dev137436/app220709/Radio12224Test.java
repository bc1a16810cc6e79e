package com.mivorio.dev137436.app220709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio12224Test {

	@Test
	public void firstStartExpandsAndSavesTheStations() throws Exception {
		AppHost host = new AppHost();
		ActivityController<Radio12224> controller = Robolectric.buildActivity(Radio12224.class).setup();
		host.pump();
		Radio12224 activity = controller.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(3, list.getChildCount());
		assertEquals("Loopback One", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertTrue(host.app.getFileStreamPath("Radio12224_playlist.json").exists());
		System.out.println(host.broadcasts());
	}
}
