/*
 * Robolectric tests that start PianoActivity from the package's launch intent, then drive it by
 * sending made-up multi-touch events through the window and counting playbacks on the activity's
 * SoundPool shadow. The @Before method runs before every test and idles the main looper so the
 * piano image has its laid-out size, which touch needs to scale key-map points into window pixels.
 * The tests check the layout, that recreating releases the old pool, which keys sound and when
 * they may sound again, the about dialog, and toasts for failed sample loads.
 */
package com.drabeza.justpiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PianoActivityTest {

	// Samples by key, left to right; black keys sit on the line after the white key of their
	// index (0: none). Points are in the 700x300 key map: white keys low, black keys high.
	private static final int[] WHITE = {R.raw.c, R.raw.d, R.raw.e, R.raw.f, R.raw.g, R.raw.a, R.raw.b};
	/**
	 * The 0 makes the key loop skip the gap between e and f; with six entries, the loop's i < 6
	 * check keeps it from reading past the array.
	 */
	private static final int[] BLACK = {R.raw.c_, R.raw.eb, 0, R.raw.f_, R.raw.g_, R.raw.bb};
	/**
	 * White-key centres follow x = 100 * index + 50 at y 250, so C is key 0, D key 1, F key 3 and
	 * A key 5.
	 */
	private static final float[] C = {50, 250}, D = {150, 250}, F = {350, 250}, A = {550, 250};

	private PianoActivity activity;
	private View image;
	private ShadowSoundPool pool;

	@Before
	public void launch() {
		Intent start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.drabeza.justpiano");
		// Checks that the launcher intent names PianoActivity, so each test starts the activity
		// the way a launcher would.
		assertEquals(PianoActivity.class.getName(), start.getComponent().getClassName());
		activity = Robolectric.buildActivity(PianoActivity.class, start).setup().get();
		// Runs posted work so layout is done; touch would divide by a zero size without it.
		shadowOf(Looper.getMainLooper()).idle();
		image = activity.findViewById(R.id.image);
		// The pool is a private field read by reflection; its shadow records each play by resource
		// id.
		pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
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
		// A higher child index draws later, so the image lies over the map.
		assertTrue(screen.indexOfChild(image) > screen.indexOfChild(map));
		assertEquals("Info", info.getText().toString());
	}

	@Test
	public void recreatingReleasesTheOldSoundPool() {
		Object old = ReflectionHelpers.getField(activity, "soundPool");
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The old pool's mState is read reflectively, since the activity now holds a new pool.
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED,
				(int) ReflectionHelpers.getField(old, "mState"));
	}

	@Test
	public void eachKeyTouchedSoundsItsOwnSampleOnce() {
		for (int i = 0; i < 7; i++) {
			// For i = 1 this taps D at (150, 250) and then eb at (200, 90), on the white keys'
			// shared edge; tap expects exactly one play, so a wrong or repeated sample fails.
			tap(WHITE[i], 100 * i + 50, 250);
			if (i < 6 && BLACK[i] != 0) {
				tap(BLACK[i], 100 * i + 100, 90);
			}
		}
	}

	@Test
	public void chordSoundsBothAndSlidingSoundsTheNewKeyOnly() {
		touch(MotionEvent.ACTION_DOWN, C);
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), C, A);
		assertEquals(1, played(R.raw.c));
		assertEquals(1, played(R.raw.a));
		// Moving within C repeats nothing; sliding onto D sounds D.
		touch(MotionEvent.ACTION_MOVE, new float[] {60, 200}, A);
		touch(MotionEvent.ACTION_MOVE, D, A);
		assertEquals(1, played(R.raw.c));
		assertEquals(1, played(R.raw.d));
		assertEquals(1, played(R.raw.a));
	}

	@Test
	public void keySoundsAgainOnlyAfterEveryFingerLeftIt() {
		touch(MotionEvent.ACTION_DOWN, C);
		// A second finger on a key that is already held adds no play.
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), C, C);
		touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), C, C);
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), C, C);
		assertEquals(1, played(R.raw.c));
		touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), C, C);
		touch(MotionEvent.ACTION_UP, C);
		touch(MotionEvent.ACTION_DOWN, C);
		// Only after the last finger lifts does a new press count, giving the second play.
		assertEquals(2, played(R.raw.c));
	}

	@Test
	public void cancelLetsGoOfEveryFinger() {
		touch(MotionEvent.ACTION_DOWN, F);
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), F, A);
		touch(MotionEvent.ACTION_CANCEL, F, A);
		touch(MotionEvent.ACTION_DOWN, A);
		// The first play of A came from the pointer-down; cancel releases it, so the new down
		// plays it again.
		assertEquals(2, played(R.raw.a));
	}

	@Test
	public void touchOffTheMapSoundsNothingAndLetsGoOfTheKey() {
		touch(MotionEvent.ACTION_DOWN, C);
		// y 400 is past the map's 300 height, so the finger leaves C without hitting any key.
		touch(MotionEvent.ACTION_MOVE, new float[] {350, 400});
		for (int sample : WHITE) {
			assertEquals(sample == R.raw.c ? 1 : 0, played(sample));
		}
		touch(MotionEvent.ACTION_MOVE, C);
		// Moving back onto C counts as a new press.
		assertEquals(2, played(R.raw.c));
	}

	@Test
	public void infoButtonOpensAboutDialogAndOkClosesIt() {
		activity.findViewById(R.id.info).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ShadowAlertDialog shown = shadowOf(dialog);
		assertEquals(activity.getString(R.string.app_name), shown.getTitle().toString());
		assertEquals(activity.getString(R.string.about_msg), shown.getMessage().toString());
		assertEquals(R.drawable.ic_launcher, shown.getIconId());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void eachFailedSampleLoadShowsOneToast() {
		pool.notifyResourceLoaded(R.raw.a, false);
		assertEquals("Error loading sound samples!", ShadowToast.getTextOfLatestToast());
		pool.notifyResourceLoaded(R.raw.b, true);
		// A successful load adds no toast, so the count stays at one.
		assertEquals(1, ShadowToast.shownToastCount());
		pool.notifyResourceLoaded(R.raw.c, false);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	private int played(int sample) {
		return pool.getResourcePlaybacks(sample).size();
	}

	private void tap(int sample, float x, float y) {
		touch(MotionEvent.ACTION_DOWN, new float[] {x, y});
		touch(MotionEvent.ACTION_UP, new float[] {x, y});
		assertEquals(1, played(sample));
	}

	private static int pointerAction(int action, int index) {
		// Puts the pointer index into the action bits: ACTION_POINTER_DOWN (5) with index 1 gives
		// 5 | 1 << 8 = 0x105.
		return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	/** Sends a touch through the window, one finger (pointer id = its index) per key-map point. */
	private void touch(int action, float[]... points) {
		int[] at = new int[2];
		image.getLocationInWindow(at);
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Floats keep the fraction; with a 1400-pixel-wide image, C's x of 50 maps to at[0] +
			// 100.
			coords[i].x = at[0] + points[i][0] * image.getWidth() / 700;
			coords[i].y = at[1] + points[i][1] * image.getHeight() / 300;
		}
		MotionEvent event = MotionEvent.obtain(0, 0, action, points.length, ids, coords, 0, 0, 1, 1,
				0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		// Sent through the decor view, the event is hit-tested as real input would be, not handed
		// straight to one view.
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}
}
