package com.drabeza.justpiano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class PianoActivity extends Activity implements View.OnTouchListener {

	/*
	 * The index of the pointer that has triggered a touch event. Keeps getting
	 * updated with every event.
	 */
	private int actionIndex;
	// The ID of the pointer that has triggered a touch event.
	private int pointerId;
	// The type of the event (press, move, release, etc).
	private int actionType;

	private boolean anyKeyPressed;
	private int pixelColor;
	private Bitmap mapBitmap;
	private SoundPool soundPool;

	private PianoKey[] keys;
	// Stores all unique finger touch points on the screen.
	private SparseArray<PointF> touchPoints;

	/**
	 * Edge-triggered: a key sounds once when a finger lands on or slides onto it, and can sound
	 * again only after every finger has left it. Keys match by exact pixel colour in the map
	 * bitmap.
	 */
	private void updateKeys() {
		for (PianoKey key : keys) {
			// Reset for each key, otherwise one key's hit would mark every later key as pressed.
			anyKeyPressed = false;
			for (int i = 0, len = touchPoints.size(); i < len; i++) {
				PointF point = touchPoints.valueAt(i);
				// Out-of-range coordinates, or a map bitmap not yet built, throw here. The 0 set
				// in the catch matches no key, since every key colour is fully opaque.
				try {
					// Touch coordinates come from the image view but index the map bitmap, so both
					// views must share size and position.
					pixelColor = mapBitmap.getPixel((int) point.x,
							(int) point.y);
				} catch (Exception e) {
					// Coordinates must have gotten outside the mapBitmap
					pixelColor = 0;
				}
				if (key.color == pixelColor) {
					anyKeyPressed = true;
					// If the key just now got pressed
					if (!key.playing) {
						// If the sample has not finished loading, play fails, but the key is still
						// marked playing until it is released.
						key.soundPool.play(key.sampleId, 1, 1, 0, 0, 1f);
						key.playing = true;
					}
				}
				// No need to check with other touch points if already found
				if (anyKeyPressed) {
					break;
				}
			}
			// If not pressed now, set playing as false
			if (!anyKeyPressed) {
				key.playing = false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_justpiano);

		// Maximum 8 sounds possible at a time.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		/*
		 * Load all 12 keys. Important: Keep track of sample ID because it is
		 * only the ID which is passed when playing the sound.
		 */
		keys = new PianoKey[12];
		// Key A. Color obtained from getPixel = 0xFF00FFC2.
		keys[0] = new PianoKey(soundPool, soundPool.load(this, R.raw.a, 1), 0xFF00FFC2);
		// Key B. Color obtained from getPixel = 0xFF00007B.
		keys[1] = new PianoKey(soundPool, soundPool.load(this, R.raw.b, 1), 0xFF00007B);
		// Key Bb. Color obtained from getPixel = 0xFF008496.
		keys[2] = new PianoKey(soundPool, soundPool.load(this, R.raw.bb, 1), 0xFF008496);
		// Key C. Color obtained from getPixel = 0xFF0000FF.
		keys[3] = new PianoKey(soundPool, soundPool.load(this, R.raw.c, 1), 0xFF0000FF);
		// Key C#. Color obtained from getPixel = 0xFFFF0000.
		keys[4] = new PianoKey(soundPool, soundPool.load(this, R.raw.c_, 1), 0xFFFF0000);
		// Key D. Color obtained from getPixel = 0xFF00002C.
		keys[5] = new PianoKey(soundPool, soundPool.load(this, R.raw.d, 1), 0xFF00002C);
		// Key E. Color obtained from getPixel = 0xFFFF1AB9.
		keys[6] = new PianoKey(soundPool, soundPool.load(this, R.raw.e, 1), 0xFFFF1AB9);
		// Key Eb. Color obtained from getPixel = 0xFF00FF00.
		keys[7] = new PianoKey(soundPool, soundPool.load(this, R.raw.eb, 1), 0xFF00FF00);
		// Key F. Color obtained from getPixel = 0xFFFFD300.
		keys[8] = new PianoKey(soundPool, soundPool.load(this, R.raw.f, 1), 0xFFFFD300);
		// Key F#. Color obtained from getPixel = 0xFF005800.
		keys[9] = new PianoKey(soundPool, soundPool.load(this, R.raw.f_, 1), 0xFF005800);
		// Key G. Color obtained from getPixel = 0xFF8484FF.
		keys[10] = new PianoKey(soundPool, soundPool.load(this, R.raw.g, 1), 0xFF8484FF);
		// Key G#. Color obtained from getPixel = 0xFF9E4F46.
		keys[11] = new PianoKey(soundPool, soundPool.load(this, R.raw.g_, 1), 0xFF9E4F46);
		// A non-zero status means that sample failed, and one toast appears for each failed
		// sample.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				if (status != 0) {
					Toast.makeText(PianoActivity.this,
							"Error loading sound samples!",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		final ImageView map = findViewById(R.id.map);
		// Without this, getDrawingCache would not return the rendered map.
		map.setDrawingCacheEnabled(true);
		// Just to catch touch events. Key map is used for identifying touches.
		ImageView image = findViewById(R.id.image);
		if (image != null) {
			image.setOnTouchListener(this);
		}
		// Deferred so the cache is read after layout. Touches before this runs find no bitmap and
		// match no key.
		map.post(new Runnable() {
			@Override
			public void run() {

				mapBitmap = Bitmap.createBitmap(map.getDrawingCache());
			}
		});

		touchPoints = new SparseArray<PointF>();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the samples and native audio; a recreated activity loads its own pool.
		soundPool.release();
	}

	/*
	 * All touch events are handles by this method. It simply updates the
	 * touchPoints whenever necessary and send it to updateKeys() so that
	 * updateKeys() need not parse the MotionEvent object.
	 * 
	 * updateKeys() will then plays sounds based on these coordinates.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// For ACTION_MOVE this pointer ID goes unused, because every pointer is updated.
		actionIndex = event.getActionIndex();
		pointerId = event.getPointerId(actionIndex);
		actionType = event.getActionMasked();

		switch (actionType) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			PointF point = new PointF();
			point.x = event.getX(actionIndex);
			point.y = event.getY(actionIndex);
			// Keyed by pointer ID, which stays fixed for a finger while its index shifts as other
			// fingers lift.
			touchPoints.put(pointerId, point);
			break;

		case MotionEvent.ACTION_MOVE:
			for (int i = 0, len = event.getPointerCount(); i < len; i++) {
				// Update the position of the event of touch points
				point = touchPoints.get(event.getPointerId(i));
				if (point != null) {
					point.x = event.getX(i);
					point.y = event.getY(i);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Only the lifted pointer is removed, so other held keys keep their state.
			touchPoints.remove(pointerId);
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancel ends the whole gesture, so every finger lets go.
			touchPoints.clear();
			break;
		}

		// Runs on every event, including moves, so sliding across keys starts and stops notes.
		updateKeys();
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	// Method invoked by the info button of the app.
	public void showInfo(View v) {
		AlertDialog alertDialog = new AlertDialog.Builder(
				PianoActivity.this).create();

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.app_name));
		// Setting Dialog Message
		alertDialog
				.setMessage(getResources().getString(R.string.about_msg));
		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setIcon(R.drawable.ic_launcher);
		// Showing Alert Message
		alertDialog.show();
	}

}
