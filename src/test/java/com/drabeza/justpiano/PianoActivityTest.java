package com.drabeza.justpiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PianoActivityTest {

	private PianoActivity activity;
	private View image;

	@Before
	public void launch() {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.drabeza.justpiano");
		assertEquals(PianoActivity.class.getName(), start.getComponent().getClassName());
		activity = Robolectric.buildActivity(PianoActivity.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		image = activity.findViewById(R.id.image);
	}

	@Test
	public void launchShowsPianoOverMapAndInfoButton() {
		View map = activity.findViewById(R.id.map);
		Button info = activity.findViewById(R.id.info);
		assertTrue(image.isShown() && map.isShown() && info.isShown() && image.getHeight() > 0);
		assertEquals(map.getWidth(), image.getWidth());
		assertEquals(map.getHeight(), image.getHeight());
		int[] imageAt = new int[2], mapAt = new int[2];
		image.getLocationInWindow(imageAt);
		map.getLocationInWindow(mapAt);
		assertArrayEquals(mapAt, imageAt);
		ViewGroup screen = (ViewGroup) image.getParent();
		assertTrue(screen.indexOfChild(image) > screen.indexOfChild(map));
		assertEquals("Info", info.getText().toString());
	}
}
