/*
 * Runs a minute countdown picked on a CNDPicker and shows one of 180 frame images as time passes.
 * When stopped, it shows a verdict image chosen by the share of time left, and after expiry it
 * counts overtime. One button cycles through three states in startStop: start calls startTimer,
 * stop grades the result in stoppingAction, and end calls returnToTop to show the picker again.
 * Ticks come from a background Timer but are posted to a main-thread Handler, so counter,
 * overCounter and all views change only on the UI thread. ViewFlipper transitions go to a white
 * page and onAnimationEnd flips back. Preference counters trigger a rating dialog on the second
 * time-up and the second overtime.
 */
package com.pelnotia.tst;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CNDActivity extends Activity  implements Animation.AnimationListener, AdListener {
	private static final String BASE64_PUBLIC_KEY="YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	AdView mAdView;
	/**
	 * Minutes taken from the picker, 3 by default; every time calculation and the crossfade length
	 * scale with it.
	 */
	int selectedTime    = 3;
	/**
	 * Ticks since start: 10 ticks per frame and 1800 ticks for the whole countdown; it keeps
	 * rising during overtime.
	 */
	int counter         = 0;
	/**
	 * Ticks counted after the 180 frames are used up; it drives the negative overtime label.
	 */
	int overCounter     = 0;
	/**
	 * Button state read by startStop: 0 ready to start, 1 running, 2 stopped or timed out.
	 */
	int buttonType      = 0;
	public Bitmap imgStart  = null;
	public Bitmap imgStop   = null;
	public Bitmap imgEnd    = null;
	Timer timer         = null;
	TimerTask updateTask= null;
	CNDPicker  pickerView = null;
	/**
	 * Makes sure timeUp runs only on the first overtime tick of each run.
	 */
	Boolean isFirst     = true;
	/**
	 * Makes sure doOver runs only once per run, when overtime reaches one minute.
	 */
	Boolean needsOverFire = true;
	/**
	 * onPause always sets this, so onResume plays the opening only on the first resume after
	 * creation.
	 */
	boolean returningFromChild = false;
	ViewFlipper vf          = null;
	/**
	 * True until the first onAnimationEnd, which uses the longer opening timing and plays
	 * startSound once.
	 */
	boolean needsOpening    = true;
	/**
	 * Set by returnToTop so the next onAnimationEnd resets the main image to the first frame.
	 */
	boolean isToTopMethod   = false;
	/**
	 * Makes startFutsuEffect fire once, the first tick with 30 seconds or less left.
	 */
	boolean needsFutsuEffect = true;
	/**
	 * Played by a tap on the main image while idle; when null the tap is silent.
	 */
	MediaPlayer currentSound      = null;
	MediaPlayer alermSound        = null;
	MediaPlayer longFutsuSound    = null;
	MediaPlayer startSound        = null;
	MediaPlayer startButtonSound  = null;

	/**
	 * startStop ends the process unless this holds the value written by setCNDLOK.
	 */
	int CNDLOK = 0;

	// Marks the license as verified; startStop exits when it is not set
	public void setCNDLOK(){
		CNDLOK = 32144321;
	}

	/**
	 * Re-lays out the picker on each focus change so its current height is applied.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateViewSize();
	}

	/**
	 * hideTimeSelect and showTimeSelect change LayoutParams.height directly, which does not
	 * trigger layout by itself, so they call this afterwards.
	 */
	public void updateViewSize(){
		pickerView.requestLayout();
	}


	/**
	 * Rewinds first so every tap plays from the start, even mid-playback.
	 */
	public void playCurrentSound(){
		if(currentSound != null){
			currentSound.seekTo(0);
			currentSound.start();
		}
	}

	public void doYawa(){
		Bitmap im = BitmapFactory.decodeResource(getResources(), R.drawable.yawa);
		ImageView iv = (ImageView)findViewById(R.id.ResView);
		iv.setImageBitmap(im);
		changeTextToStopMode();
	}

	/**
	 * Besides the verdict, puts the same dsc0179 Bitmap into both frame views, so the front and
	 * back layers match.
	 */
	public void doFutsu(){
		Resources res = getResources();
		ImageView iv = (ImageView)findViewById(R.id.ResView);
		Bitmap imm = BitmapFactory.decodeResource(res, R.drawable.futsu);
		iv.setImageBitmap(imm);
		changeTextToStopMode();
		Bitmap im = BitmapFactory.decodeResource(res, R.drawable.dsc0179);
		ImageView mv =  (ImageView)findViewById(R.id.imageView1);
		mv.setImageBitmap(im);
		ImageView mv1=(ImageView)findViewById(R.id.imageView2);
		mv1.setImageBitmap(im);
	}

	public void doKata(){
		Bitmap im = BitmapFactory.decodeResource(getResources(), R.drawable.kata);
		ImageView iv = (ImageView)findViewById(R.id.ResView);
		iv.setImageBitmap(im);
		changeTextToStopMode();
	}

	public void doBarikata(){
		Bitmap im = BitmapFactory.decodeResource(getResources(), R.drawable.barikata);
		ImageView iv = (ImageView)findViewById(R.id.ResView);
		iv.setImageBitmap(im);
		changeTextToStopMode();
	}

	public void doHarigane(){
		Bitmap im = BitmapFactory.decodeResource(getResources(), R.drawable.harigane);
		ImageView iv = (ImageView)findViewById(R.id.ResView);
		iv.setImageBitmap(im);
		changeTextToStopMode();
	}

	/**
	 * Assumes a BitmapDrawable, since any other Drawable makes the cast throw. The bitmap must no
	 * longer be displayed, because drawing a recycled bitmap throws.
	 */
	public void recycleDrawable(Drawable toRecycle){
		if(toRecycle!= null){
			((BitmapDrawable) toRecycle).getBitmap().recycle();
		}
	}

	/**
	 * Recycles the bitmap the view still shows, so the caller must replace the view's image before
	 * it is drawn again.
	 */
	public void recycleIV(ImageView im){
		Drawable toRecycle = im.getDrawable();
		if(toRecycle!= null){
			((BitmapDrawable) toRecycle).getBitmap().recycle();
		}
	}
	
	/**
	 * Receives LicenseChecker results. act must be set through setAct before checkAccess, as
	 * doCheck does, because the dialogs and setCNDLOK use it; isFinishing refers to the enclosing
	 * activity.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
	     CNDActivity act;
	    
		public void allow() {
			if (isFinishing()) {
				act.setCNDLOK();
			}
		}
		public void setAct(CNDActivity a){
			act = a;
		}
		/**
		 * Both buttons end the process with System.exit, and the positive one opens the store
		 * search page first. Because the dialog is cancelable, Back only dismisses it.
		 */
		public void dontAllow() {
			if (!isFinishing()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
				alertDialogBuilder.setTitle("");
				alertDialogBuilder.setMessage("ライセンスがないか、バージョンが最新ではありません");
				alertDialogBuilder.setPositiveButton("ライセンス取得",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						openURL("http://market.android.com/search?q=pname:com.pelnotia.tst");
						System.exit(0);
					}
				});
				alertDialogBuilder.setNegativeButton("終了",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						System.exit(0);
					}
				});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog=alertDialogBuilder.create();
				alertDialog.show();
			}
		}


		/**
		 * Exits at once if the activity is already finishing; otherwise it shows the same
		 * two-button dialog as dontAllow.
		 */
		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) {
				System.exit(0);
			}
			else{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
				alertDialogBuilder.setTitle("");
				alertDialogBuilder.setMessage("アプリケーションでエラーがおきました");
				alertDialogBuilder.setPositiveButton("エラーを報告",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						openURL("http://market.android.com/search?q=pname:com.pelnotia.tst");
						System.exit(0);
					}
				});
				alertDialogBuilder.setNegativeButton("終了",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						System.exit(0);
					}
				});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog=alertDialogBuilder.create();
				alertDialog.show();
			}
		}
	}

	private void doCheck() {
		String deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		((MyLicenseCheckerCallback)mLicenseCheckerCallback).setAct(this);
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * Raises the text size by 1 at a time, starting from 1, until the measured bounds of the
	 * current text reach the usable height, then steps back one size. It needs a laid-out view:
	 * while the height is 0, maxViewHeight is negative and nothing changes.
	 */
	public static void autoScaleTextViewTextToHeight(TextView tv) {
		float minViewHeight = 0;
		if(tv.getBackground() != null){
			minViewHeight = tv.getBackground().getIntrinsicHeight(); 
		}
		else{
			minViewHeight = 10;
		}
		// The usable height is the view height minus vertical padding minus a 12-pixel margin.
		// Example: height 112 with 10 padding gives 90.
		float maxViewHeight = tv.getHeight()-(tv.getPaddingBottom()+tv.getPaddingTop())-12;
		String s=tv.getText().toString();
		if ((minViewHeight > 0) && (maxViewHeight > 2)) {
			Rect currentBounds = new Rect();
			tv.getPaint().getTextBounds(s, 0, s.length(), currentBounds);
			float resultingSize=1.0f;
			while(currentBounds.height() < maxViewHeight){
				resultingSize+=1.0f;
				tv.setTextSize(resultingSize);
				tv.getPaint().getTextBounds(s, 0, s.length(), currentBounds);
			}
			// The loop only exits once the bounds reach the limit, so this reverts to the last
			// size that still fit.
			if(currentBounds.height()>=maxViewHeight){
				tv.setTextSize(resultingSize-1.0f);
			}
		}
	}



	/**
	 * requestWindowFeature must come before setContentView, and startUpSettings must run before
	 * vf.addView because it assigns vf. The inflated topwhite page becomes the flipper's second
	 * child, which showNext and showPrevious switch to and back from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.main);
		startUpSettings();
		LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View vw = mInflater.inflate(R.layout.topwhite, null);
		vf.addView(vw);
		initSounds();
		// Sets the flag here, so startStop goes ahead in this instance.
		setCNDLOK();
		currentSound = null;



		// 広告View作成
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID"); // 自分のsiteIDで置き換え
		adView.setAdListener(this); // リスナーのセット

		// View を配置する
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
		layout.addView(adView);

		// 広告リクエスト
		AdRequest request = new AdRequest();
		request.addTestDevice(AdRequest.TEST_EMULATOR); // エミュレータでテスト広告を表示するおまじない
		adView.loadAd(request);
	}





	public MediaPlayer namaSound(){
		return null;
	}

	public MediaPlayer hariganeSound(){
		return null;
	}

	public MediaPlayer barikataSound(){
		return null;
	}

	public MediaPlayer kataSound(){
		return null;
	}

	public MediaPlayer futsuSound(){
		return null;
	}

	public MediaPlayer yawaSound(){
		return null;
	}

	/**
	 * prepare failures are only printed, and the player from create is kept either way.
	 */
	public void initSounds(){
		alermSound = MediaPlayer.create(this, R.raw.alerm);
		try {
			alermSound.prepare();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		startButtonSound = MediaPlayer.create(this, R.raw.master3);
		try {
			startButtonSound.prepare();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * All preference helpers share the private file "pref" and write with a synchronous commit.
	 */
	public void writeStringToPref(String str , String key){
		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString(key, str);
		e.commit();
	}

	public void writeIntToPref(int num , String key){
		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putInt(key, num);
		e.commit();
	}

	/**
	 * Returns 0 for a missing key, so the TIMEUP and OVER counters start from zero.
	 */
	public int readIntFromPref(String key){
		SharedPreferences pref = getSharedPreferences("pref",MODE_PRIVATE);
		return pref.getInt(key, 0);
	}

	/**
	 * Uses pause plus seekTo(0) rather than stop, so the players can be started again without a
	 * new prepare.
	 */
	public void stopAllSounds(){
		if(longFutsuSound != null){ 
			if(longFutsuSound.isPlaying()){
				longFutsuSound.pause();
				longFutsuSound.seekTo(0);
			}
		}

		if(alermSound != null){ 
			if(alermSound.isPlaying()){
				alermSound.pause();
				alermSound.seekTo(0);
			}
		}
	}

	/**
	 * A released player cannot be used again, so callers null their reference afterwards, as
	 * onDestroy does.
	 */
	public void destroySound(MediaPlayer mp){
		if(mp != null){
			if(mp.isPlaying()){
				mp.stop();
			}
			releaseSound(mp);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer before the players are released so no new ticks are scheduled. It also
		// releases the picker's clickSound player.
		stopTimer();
		destroySound(startSound);
		destroySound(startButtonSound);
		destroySound(alermSound);
		destroySound(pickerView.clickSound);
		startSound = null;
		startButtonSound = null;
		alermSound = null;
		pickerView.clickSound = null;
		vf=null;
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("1", "recive ad");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		Log.d("1", "failed to receive ad (" + error + ")");

		// Retries with a fresh request only when the ad reports it is ready.
		if (ad.isReady()) {
			ad.loadAd(new AdRequest());
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {

	}








	public void clickMainView(){
		// Tapping plays a sound only when no run is active and the button is not in the running
		// state.
		if(timer == null && buttonType != 1){
			playCurrentSound();
		}
	}





	@Override
	protected void onPause() {
		super.onPause();
		returningFromChild = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		returningFromChild = true;
	}


	@Override
	protected void onResume() {
		super.onResume();
		if(!returningFromChild){
			openningAnimation();
		}
		returningFromChild = false;
	}


	/**
	 * Prepares the opening sound, then flips to the white page. Only the in-animation has this
	 * activity as listener, so its end triggers onAnimationEnd, which flips back. It also fits the
	 * countdown label to its height.
	 */
	public void openningAnimation(){
		Animation a = AnimationUtils.loadAnimation(this, R.anim.totopa);
		startSound = MediaPlayer.create(this, R.raw.master1);
		try {
			startSound.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		vf.setInAnimation(a);
		vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.totopb));
		a.setAnimationListener(this);
		ImageView iv=(ImageView)findViewById(R.id.topImageView);
		Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.openingpct);
		iv.setImageBitmap(img);
		vf.showNext();

		TextView tv = (TextView)findViewById(R.id.textView1);
		autoScaleTextViewTextToHeight(tv);
	}



	/**
	 * Fires only for the in-animations given a listener in openningAnimation, returnToTop and
	 * doOver. The new animations set here have no listener, so flipping back does not call this
	 * method again and the two pages do not keep swapping.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		
		Animation a = AnimationUtils.loadAnimation(this, R.anim.openinga);
		Animation b = AnimationUtils.loadAnimation(this, R.anim.totopb);
		// On the first pass the page fades back over 1000 ms and the white page stays for 3000 ms
		// before leaving, while the start sound plays.
		if(needsOpening){
			a.setDuration(1000);
			b.setStartOffset(3000);
			if(startSound != null){
				startSound.start();
			}
		
			needsOpening = false;
		}
		if(isToTopMethod){
			b.setDuration(900);
			ImageView savedIv=(ImageView)findViewById(R.id.imageView1);
			Bitmap im = BitmapFactory.decodeResource(getResources(), R.drawable.dsc0000);
			savedIv.setImageBitmap(im);
			isToTopMethod = false;
		}
		vf.setInAnimation(a);
		vf.setOutAnimation(b);
		vf.showPrevious();

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Must run after setContentView. It decodes the three button bitmaps once for reuse by
	 * startStop and timeUp, and it assigns vf and pickerView, which most other methods use.
	 */
	public void startUpSettings(){	
		Resources res = getResources();
		Bitmap img = BitmapFactory.decodeResource(res, R.drawable.dsc0000);
		imgStart   = BitmapFactory.decodeResource(res, R.drawable.play);
		imgStop    = BitmapFactory.decodeResource(res, R.drawable.stop);
		imgEnd     = BitmapFactory.decodeResource(res, R.drawable.end);
		ImageView iv=(ImageView)findViewById(R.id.imageView1);
		vf = (ViewFlipper)findViewById(R.id.viewFlipper1);
		iv.setImageBitmap(img);
		View picker = findViewById(R.id.CNDPicker1);
		// 130 matches the height that showTimeSelect restores.
		picker.getLayoutParams().height=130;
		pickerView = (CNDPicker)findViewById(R.id.CNDPicker1);
		pickerView.setDelegate(this);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickMainView();
			}
		});
	}

	/**
	 * Called by the picker through setDelegate. It stores the minutes, resets the label to "N:00",
	 * and releases startSound so a later onAnimationEnd skips it.
	 */
	public void actionFromCNDPicker(CNDPicker picker) {
		selectedTime = picker.getSelection();
		TextView tv = (TextView)findViewById(R.id.textView1);
		StringBuffer buff = new StringBuffer();
		buff.append(selectedTime);
		buff.append(":");
		buff.append("00");
		tv.setText(buff.toString());
		releaseSound(startSound);
		startSound = null;
	}

	/**
	 * Click handler for the start/stop button. Each press moves one step through 0 → 1 → 2 → 0,
	 * and the tag string mirrors the new state.
	 */
	public void startStop(View v){
		if(CNDLOK != 32144321){
			System.exit(0);
		}
		ImageButton ib = (ImageButton)v;
		if(buttonType == 0){
			ib.setTag("1");
			ib.setImageBitmap(imgStop);
			buttonType = 1;
			startingAction();
		}
		else if(buttonType == 1){
			ib.setTag("2"); 
			ib.setImageBitmap(imgEnd);
			buttonType = 2;
			stoppingAction();
		}
		else if(buttonType == 2){
			ib.setTag("0");
			ib.setImageBitmap(imgStart);
			buttonType = 0;
			endingAction();
		}
	}

	public void endingAction(){
		returnToTop();
	}

	public void releaseSound(MediaPlayer sn){
		if(sn != null){
			sn.release();
		}
	}

	/**
	 * Relies on initSounds having created startButtonSound; a null player here throws.
	 */
	public void startingAction() {
		startButtonSound.seekTo(0);
		startButtonSound.start();
		currentSound = null;
		needsFutsuEffect = true;
		startTimer();
	}

	/**
	 * Turns the remaining time into seconds on a 3-minute scale, so the thresholds 135, 90 and 30
	 * mean 75%, 50% and about 17% of the time left. Example: 3 minutes, counter 600, gives sh
	 * 1000, 60000 ms elapsed, nt 120000 and tsec 120, so doBarikata. With 5 minutes and counter
	 * 600, tsec is 200*3/5 = 120, the same result.
	 */
	public void stoppingAction(){
		int mt = selectedTime * 60 * 1000;
		int sh = mt/180;
		int nt = mt - counter*sh/10;
		int tsec = (nt/1000)*3/selectedTime;
		// The timer is stopped before the verdict, so changeTextToStopMode sees timer == null and
		// copies the frozen time.
		stopTimer();
		stopAllSounds();
		if(tsec >= 135){
			doHarigane();
		}
		else if(tsec >= 90){
			doBarikata();
		}
		else if(tsec >= 30){
			doKata();
		}
		else{
			doFutsu();
		}
	}	
	/**
	 * isToTopMethod must be set before showNext so the 300 ms in-animation's onAnimationEnd resets
	 * the main frame while flipping back.
	 */
	public void returnToTop(){
		stopTimer();
		isToTopMethod = true;
		needsFutsuEffect = true;
		stopAllSounds();
		((ImageView)findViewById(R.id.topImageView)).setImageResource(R.color.white);
		showTimeSelect();
		counter = 0;
		TextView tv = (TextView)findViewById(R.id.textView1);
		StringBuffer buff = new StringBuffer();
		buff.append(selectedTime);
		buff.append(":");
		buff.append("00");
		tv.setText(buff.toString());
		Animation a = AnimationUtils.loadAnimation(this, R.anim.totopa);
		vf.setInAnimation(a);
		vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.totopb));
		a.setAnimationListener(this);
		a.setDuration(300);
		vf.showNext();
		changeTextToStartMode();
		printMemoryStatus();
	}
	/**
	 * Both fields are nulled, so repeated calls do nothing and timer == null means "not running"
	 * elsewhere.
	 */
	public void stopTimer(){
		if(updateTask != null){
			updateTask.cancel();
			updateTask = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	/**
	 * Collapses the picker while a run is active; showTimeSelect restores it.
	 */
	public void hideTimeSelect(){
		View picker = findViewById(R.id.CNDPicker1);
		picker.getLayoutParams().height = 0;
		updateViewSize();
	}

	public void showTimeSelect(){
		View picker = findViewById(R.id.CNDPicker1);
		picker.getLayoutParams().height = 130;
		updateViewSize();
	}

	/**
	 * Shows the verdict image and the second label. When the timer is still running, as when
	 * doOver calls this, textView2 keeps the overtime text that each tick writes.
	 */
	public void changeTextToStopMode(){
		View iv = findViewById(R.id.ResView);
		TextView tv = (TextView)findViewById(R.id.textView1);
		TextView stv = (TextView)findViewById(R.id.textView2);
		iv.setVisibility(View.VISIBLE);
		tv.setVisibility(View.INVISIBLE);
		stv.setVisibility(View.VISIBLE);

		if(timer == null){
			stv.setText(tv.getText().toString());
		}
	}

	/**
	 * Reverses changeTextToStopMode and resets the countdown label to the full selected time.
	 */
	public void changeTextToStartMode(){
		View iv = findViewById(R.id.ResView);
		TextView tv = (TextView)findViewById(R.id.textView1);
		TextView stv = (TextView)findViewById(R.id.textView2);
		iv.setVisibility(View.INVISIBLE);
		tv.setVisibility(View.VISIBLE);
		stv.setVisibility(View.INVISIBLE);
		StringBuffer buff = new StringBuffer();
		buff.append(selectedTime);
		buff.append(":");
		buff.append("00");
		tv.setText(buff.toString());
	}

	/**
	 * Runs once, at one minute of overtime. It moves the current frame to the back view, fades
	 * dsc0200 in over 800 ms, and flashes the white page. The listener on a flips back with
	 * default timing, because needsOpening and isToTopMethod are both false by then.
	 */
	public void doOver(){
		Resources res = getResources();
		Bitmap im = BitmapFactory.decodeResource(res, R.drawable.dsc0200);
		ImageView iv =  (ImageView)findViewById(R.id.imageView1);
		ImageView bv=(ImageView)findViewById(R.id.imageView2);
		((ImageView)findViewById(R.id.topImageView)).setImageResource(R.color.white);
		bv.setImageDrawable(iv.getDrawable());
		iv.setImageBitmap(im);

		float fromAlpha = 0.0f;
		float toAlpha   = 1.0f;
		AlphaAnimation animation = new AlphaAnimation(fromAlpha,toAlpha);
		animation.setDuration(800);
		iv.startAnimation(animation);

		Animation a = AnimationUtils.loadAnimation(this, R.anim.totopa);
		Animation b = AnimationUtils.loadAnimation(this, R.anim.totopb);
		a.setDuration(100);
		b.setDuration(900);
		vf.setInAnimation(a);
		vf.setOutAnimation(b);
		a.setAnimationListener(this);
		vf.showNext();

		im = BitmapFactory.decodeResource(getResources(), R.drawable.dsc0200);
		ImageView iv1 =  (ImageView)findViewById(R.id.imageView1);
		iv1.setImageBitmap(im);

		// Counts overtime events; the rating dialog appears only when the count reaches exactly 2.
		int n = readIntFromPref("OVER");
		if(++n == 2){
			showEvalDialog();
		}
		writeIntToPref(n, "OVER");
		doYawa();
	}


	public void printMemoryStatus(){
	}

	public void startFutsuEffect(){
	}

	/**
	 * Splits the run into 180 frames of maxTime/180 ms each, with 10 ticks per frame. Example: 3
	 * minutes gives a 1000 ms frame and a 100 ms tick; 1 minute gives 333 and 33, so 1800 ticks
	 * take about 59.4 s. selectedTime must be at least 1, since a period of 0 is rejected by
	 * Timer.schedule.
	 */
	public void startTimer(){
		int maxTime = selectedTime * 60 * 1000;
		int shuki = maxTime/180;
		hideTimeSelect();
		overCounter = 0;
		isFirst = true;
		needsOverFire = true;
		needsFutsuEffect = true;
		timer = new Timer(true);
		// The Handler is created on the calling UI thread, so every tick body runs there, not on
		// the daemon Timer thread.
		final Handler handler = new Handler();
		updateTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Resources res = getResources();
						counter+=1;
						// Frame index 0 to 179. counter is incremented first, so the first image
						// change is at counter 10, showing frame 1.
						int innerCounter = counter/10;
						if(innerCounter < 180){
							if(innerCounter*10 == counter){
								// frame images are consecutive drawable ids starting at dsc0000
								if(selectedTime > 2){
									Bitmap im = BitmapFactory.decodeResource(res, R.drawable.dsc0000 + innerCounter);
									ImageView iv =  (ImageView)findViewById(R.id.imageView1);
									ImageView bv=(ImageView)findViewById(R.id.imageView2);
									// The front image moves to the back view before the new one is
									// set, so the fade shows new over old. Only the bitmap that
									// has just left the back view is recycled.
									Drawable oldDrawable = bv.getDrawable();
									bv.setImageDrawable(iv.getDrawable());
									iv.setImageBitmap(im);
									recycleDrawable(oldDrawable);
									System.gc();
									float fromAlpha = 0.0f;
									float toAlpha   = 1.0f;
									AlphaAnimation animation = new AlphaAnimation(fromAlpha,toAlpha);
									animation.setDuration(100*selectedTime);
									iv.startAnimation(animation);
								}
								else{
									Bitmap im = BitmapFactory.decodeResource(res, R.drawable.dsc0000 + innerCounter);
									ImageView iv =  (ImageView)findViewById(R.id.imageView1);
									ImageView bv=(ImageView)findViewById(R.id.imageView2);
									Drawable oldDrawable = bv.getDrawable();
									bv.setImageDrawable(iv.getDrawable());
									iv.setImageBitmap(im);
									recycleDrawable(oldDrawable);
								}
							}
							printMemoryStatus();
							TextView tv = (TextView)findViewById(R.id.textView1);
							StringBuffer buff = new StringBuffer();
							// Remaining time as m:ss. Example: 3 minutes, counter 450, gives nt
							// 135000, tmin 2, tsec 15, so "2:15".
							int mt = selectedTime * 60 * 1000;
							int sh = mt/180;
							int nt = mt - counter*sh/10;
							int tmin = nt/1000/60;
							int tsec = nt/1000 - tmin*60;
							int checkSec = nt/1000;
							if(checkSec <= 30 && needsFutsuEffect && selectedTime >= 0){
								needsFutsuEffect = false;
								startFutsuEffect();
							}
							buff.append(tmin);
							buff.append(":");
							if(tsec < 10){
								buff.append("0");
							}
							buff.append(tsec);
							tv.setText(buff.toString());
						}
						else{
							// Overtime seconds are overCounter*sh/10/1000. Example: 3 minutes,
							// overCounter 650, gives 65 s, so "-1:05", which also triggers doOver.
							// From 10 minutes on the label shows "--:--".
							int mt = selectedTime * 60 * 1000;
							int sh = mt/180;
							overCounter += 1;
							if(isFirst){
								timeUp();
								isFirst = false;
							}
							StringBuffer buff = new StringBuffer();
							int ss = overCounter*sh/10/1000;
							int mi = ss / 60;
							int sc = ss - mi * 60;
							if(mi < 10){
								buff.append("-");
								buff.append(mi);
								buff.append(":");
								if(sc < 10){
									buff.append("0");
								}
								buff.append(sc);
							}
							else{
								buff.append("--:--");
							}
							TextView tv = (TextView)findViewById(R.id.textView2);
							tv.setText(buff.toString());
							if(mi >= 1 && needsOverFire){
								doOver();
								needsOverFire = false;
							}
						}
					}
				});
			}
		};
		// The first tick comes after 100 ms, then one tick every shuki/10 ms.
		timer.schedule(updateTask, 100, shuki/10);
	}



	/**
	 * Hands the URI to whatever activity handles ACTION_VIEW.
	 */
	public void openURL(String u) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u)); 
		startActivity(intent);
	}

	/**
	 * Called when a preference counter reaches exactly 2, so each counter shows it only once.
	 */
	public void showEvalDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("");
		alertDialogBuilder.setMessage("高評価してくれたら次作の勇気に変わるお！");
		alertDialogBuilder.setPositiveButton("レートする",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				openURL("https://play.google.com/store/apps/details?id=com.pelnotia.tst");
			}
		});
		alertDialogBuilder.setNegativeButton("今後表示しない",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog=alertDialogBuilder.create();
		alertDialog.show();
	}


	/**
	 * Takes a View so it can be bound as a layout onClick handler.
	 */
	public void showInvitaionDialog(View v){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("");
		alertDialogBuilder.setMessage("ご招待！元祖カップ脱ぎドルのダウンロードページ");
		alertDialogBuilder.setPositiveButton("招待される",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				openURL("https://play.google.com/store/apps/details?id=com.pelnotia.cndR");
			}
		});
		alertDialogBuilder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog=alertDialogBuilder.create();
		alertDialog.show();
	}


	/**
	 * Runs on the first overtime tick. It starts the alarm and sets the button to the end state,
	 * so the next press calls endingAction; it also counts time-ups for the rating dialog.
	 */
	public void timeUp(){
		alermSound.start();
		ImageButton ib = (ImageButton)findViewById(R.id.SSButton);
		ib.setTag("2"); 
		ib.setImageBitmap(imgEnd);
		isFirst = false;
		buttonType = 2;
		int n = readIntFromPref("TIMEUP");
		++n;
		Log.v("tag", "time played = " + n);
		if(n == 2){
			showEvalDialog();
		}
		writeIntToPref(n, "TIMEUP");
	}
}
