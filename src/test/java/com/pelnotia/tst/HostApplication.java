/*
 * Registers a media info provider at startup, so every MediaPlayer data source reports a 500 ms
 * clip with no preparation delay.
 */
package com.pelnotia.tst;

import android.app.Application;

import org.robolectric.shadows.ShadowMediaPlayer;

/** Host setting for Robolectric: every sound the app opens plays as a short clip instead of being unknown media. */
public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}
}
