package com.drabeza.justpiano;

import android.media.SoundPool;

/*
 * Represents a piano key with its colour and its sound.
 */
public final class PianoKey {
	
	SoundPool soundPool;
	int sampleId, color;
	/**
	 * True while any touch point covers this key, which blocks repeated playback.
	 */
	boolean playing;
	
	public PianoKey(SoundPool soundPool, int sampleId, int color) {
		this.soundPool = soundPool;
		this.sampleId = sampleId;
		this.color = color;
		this.playing = false;
	}	
}
