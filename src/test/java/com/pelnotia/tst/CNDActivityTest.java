/*
 * Drives CNDActivity under Robolectric. Each test starts from a set-up activity that has had five
 * seconds of main-looper time, then acts through clicks, synthetic drags and direct runs of
 * updateTask. The helpers share the controller and activity fields, so a test that rebuilds the
 * activity must reassign both. press cancels any timer a click started, so only ticks advances the
 * countdown. Pictures are compared by the resource id their bitmap came from.
 */
package com.pelnotia.tst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CNDActivityTest {
	private ActivityController<CNDActivity> controller;
	private CNDActivity activity;

	@Before
	public void startApp() {
		controller = Robolectric.buildActivity(CNDActivity.class).setup();
		activity = controller.get();
		// Five seconds of looper time runs the delayed work after launch, so each test begins on
		// the top screen with the opening over.
		idle(5000);
	}

	@Test
	public void startShowsTheTopAfterTheOpening() {
		assertEquals(0, activity.vf.getDisplayedChild());
		assertEquals(R.drawable.dsc0000, picture(R.id.imageView1));
		assertEquals("3:00", text(R.id.textView1));
		// The picker is 130 px tall on the top screen and collapses to 0 once a countdown starts,
		// as startCountsDownAndAdvancesTheFrames checks.
		assertEquals(130, activity.findViewById(R.id.CNDPicker1).getHeight());
		assertEquals(R.drawable.play, picture(R.id.SSButton));
		assertTrue(played(activity.startSound));
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.ad);
		assertTrue(ad.getChildAt(0) instanceof AdView);
	}

	@Test
	public void pickerChoosesTheMinutesAndSnapsBackShortDrags() {
		CNDPicker picker = (CNDPicker) activity.findViewById(R.id.CNDPicker1);
		drag(picker, 200, 200 - picker.step);
		assertEquals(4, activity.selectedTime);
		assertEquals("4:00", text(R.id.textView1));

		// A drag of step/2 - 1 pixels, just under half a slot, snaps back and leaves 4 chosen.
		drag(picker, 200, 200 - picker.step / 2 + 1);
		assertEquals("4:00", text(R.id.textView1));

		// Two slots back in one drag run past the end of the strip and go on from its start.
		drag(picker, 50, 50 + 2 * picker.step);
		assertEquals("1:00", text(R.id.textView1));

		// A fast move past the end keeps what went past it: from "4", a slot and a half lands on "1".
		drag(picker, 200, 200 - 2 * picker.step);
		// The fast move is a single MOVE event from x 0 straight to one and a half steps, with no
		// points in between.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 50, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, picker.step * 3 / 2, 50, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, picker.step * 3 / 2, 50, 0));
		assertEquals("1:00", text(R.id.textView1));
	}

	@Test
	public void choosingDuringTheOpeningLetsItEnd() {
		// Unlike setup(), this chain stops short of visible(), so the window is not yet shown when
		// the drag happens.
		controller = Robolectric.buildActivity(CNDActivity.class).create().start().postCreate(null).resume();
		activity = controller.get();
		CNDPicker picker = (CNDPicker) activity.findViewById(R.id.CNDPicker1);
		// The opening has not been drawn yet when the picker is let go.
		drag(picker, 200, 200 - picker.step);
		// The opening gets its five seconds only after the choice is made, and the choice must
		// survive it.
		controller.visible();
		idle(5000);
		assertEquals(0, activity.vf.getDisplayedChild());
		assertEquals("4:00", text(R.id.textView1));
	}

	@Test
	public void startCountsDownAndAdvancesTheFrames() {
		press();
		assertEquals(R.drawable.stop, picture(R.id.SSButton));
		assertTrue(activity.startButtonSound.isPlaying());
		// Twenty milliseconds of looper time is enough for the picker to collapse.
		idle(20);
		assertEquals(0, activity.findViewById(R.id.CNDPicker1).getHeight());

		ticks(1);
		assertEquals("2:59", text(R.id.textView1));
		assertEquals(R.drawable.dsc0000, picture(R.id.imageView1));
		// Ten ticks make one second and one frame: tick 10 shows dsc0001, and tick 550 takes 55 s
		// off 3:00 and shows dsc0055.
		ticks(9);
		assertEquals(R.drawable.dsc0001, picture(R.id.imageView1));
		ticks(540);
		assertEquals("2:05", text(R.id.textView1));
		assertEquals(R.drawable.dsc0055, picture(R.id.imageView1));
	}

	@Test
	public void stopEarlyShowsTheFirmnessForTheTimeLeft() {
		// Each pair gives the ticks run before stopping and the firmness picture expected; at ten
		// ticks a second the edges fall after 45, 90 and 150 seconds.
		int[][] cases = {
				{450, R.drawable.harigane}, {451, R.drawable.barikata},
				{900, R.drawable.barikata}, {901, R.drawable.kata},
				{1500, R.drawable.kata}, {1501, R.drawable.futsu}};
		for (int[] c : cases) {
			press();
			ticks(c[0]);
			String left = text(R.id.textView1);
			press();
			assertEquals(c[0] + " ticks", c[1], picture(R.id.ResView));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.ResView).getVisibility());
			assertEquals(left, text(R.id.textView2));
			if (c[1] == R.drawable.futsu) {
				assertEquals(R.drawable.dsc0179, picture(R.id.imageView1));
			}
			// The third press returns to the top, and the idle lets that finish before the next
			// case presses start.
			press();
			idle(2000);
		}
	}

	@Test
	public void closingStopsTheCountdownAndReleasesTheAlarm() throws InterruptedException {
		// A real click rather than press, so the activity's timer keeps running into destroy.
		activity.findViewById(R.id.SSButton).performClick();
		MediaPlayer alarm = activity.alermSound;
		controller.pause().stop().destroy();
		// The sleep gives a timer thread the chance to fire after destroy, and idle(0) then runs
		// anything it posted; counter must still be 0.
		Thread.sleep(300);
		idle(0);
		assertEquals(0, activity.counter);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
	}

	@Test
	public void timeUpRingsAndTheSecondAsksForARating() {
		press();
		ticks(1799);
		assertFalse(activity.alermSound.isPlaying());
		ticks(1);
		assertTrue(activity.alermSound.isPlaying());
		assertEquals(R.drawable.end, picture(R.id.SSButton));
		assertEquals(1, activity.readIntFromPref("TIMEUP"));
		// The first time-up asks for nothing; the TIMEUP count must reach 2 before the rating
		// dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		press();
		idle(2000);
		press();
		ticks(1800);
		assertEquals(2, activity.readIntFromPref("TIMEUP"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aMinuteOverShowsTheSoftResult() {
		press();
		ticks(1799 + 599);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ResView).getVisibility());
		ticks(1);
		assertEquals("-1:00", text(R.id.textView2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textView2).getVisibility());
		assertEquals(R.drawable.dsc0200, picture(R.id.imageView1));
		assertEquals(R.drawable.yawa, picture(R.id.ResView));
		assertEquals(1, activity.readIntFromPref("OVER"));
		// Ten more ticks, one second, move the overrun text on by a second.
		ticks(10);
		assertEquals("-1:01", text(R.id.textView2));
	}

	@Test
	public void endReturnsToTheTop() {
		CNDPicker picker = (CNDPicker) activity.findViewById(R.id.CNDPicker1);
		// Choosing 4 before the run checks that returning to the top keeps the last choice.
		drag(picker, 200, 200 - picker.step);
		press();
		ticks(100);
		press();
		press();
		idle(2000);
		assertEquals(130, picker.getHeight());
		assertEquals("4:00", text(R.id.textView1));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ResView).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView2).getVisibility());
		assertEquals(R.drawable.dsc0000, picture(R.id.imageView1));
		assertEquals(R.drawable.play, picture(R.id.SSButton));
		assertEquals(0, activity.counter);
	}

	@Test
	public void dialogsOpenTheirStorePages() {
		// view2 opens a dialog for a different package's store page; the rating dialog is opened
		// directly.
		activity.findViewById(R.id.view2).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.pelnotia.cndR", acceptLatestDialog());
		activity.showEvalDialog();
		assertEquals("https://play.google.com/store/apps/details?id=com.pelnotia.tst", acceptLatestDialog());
	}

	@Test
	public void comingBackDoesNotReplayTheOpening() {
		MediaPlayer openingSound = activity.startSound;
		controller.pause().resume();
		assertEquals(0, activity.vf.getDisplayedChild());
		assertEquals(openingSound, activity.startSound);
	}

	/**
	 * Clicks the latest dialog's positive button, idles so its handler runs, and returns the data
	 * of the ACTION_VIEW intent the activity started; if there is no dialog or no started
	 * activity, it fails on a null.
	 */
	private String acceptLatestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * Clicks start/stop, then cancels any timer the click created, so wall-clock time never runs
	 * updateTask and the countdown moves only through ticks.
	 */
	private void press() {
		activity.findViewById(R.id.SSButton).performClick();
		if (activity.timer != null) {
			activity.timer.cancel();
		}
	}

	/**
	 * Runs updateTask count times on the test thread, then idles zero milliseconds so the UI work
	 * it posted runs; a count of 0 only idles.
	 */
	private void ticks(int count) {
		for (int i = 0; i < count; i++) {
			activity.updateTask.run();
		}
		idle(0);
	}

	/**
	 * Sends DOWN at from, a MOVE at every pixel up to but not including to, then UP at to, all at
	 * y 50 and time 0; equal ends send no MOVE.
	 */
	private static void drag(View view, int from, int to) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 50, 0));
		for (int x = from; x != to; x += Integer.signum(to - from)) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 50, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 50, 0));
	}

	/**
	 * Advances the paused main looper's clock by millis and runs every task due by then; 0 runs
	 * only what is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Only for ImageViews holding a BitmapDrawable, since otherwise the cast throws; returns the
	 * resource id Robolectric recorded when the bitmap was decoded.
	 */
	private int picture(int viewId) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(viewId)).getDrawable();
		return shadowOf(drawable.getBitmap()).getCreatedFromResId();
	}

	private String text(int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/**
	 * Counts a finished sound as played, since the 500 ms clip set in HostApplication can end
	 * during the idle in startApp.
	 */
	private static boolean played(MediaPlayer sound) {
		ShadowMediaPlayer.State state = shadowOf(sound).getState();
		return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
	}
}
