/*
 * A horizontally scrolling wheel view that draws four labels repeated across three periods and
 * lets the user drag them, clicking a sound as the drag moves. On release it snaps to the nearest
 * slot and reports to the delegate. Spoint, the scroll offset in pixels, is shared by drawing,
 * selection lookup and touch handling. setDelegate must be called before a touch ends, because
 * ACTION_UP calls the delegate.
 */
package com.pelnotia.tst;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

public class CNDPicker extends View {

	CNDActivity delegate = null;
	int mouseX;
	int mouseFx;
	int selection = 3;
	/**
	 * Scroll offset in pixels; touch handling wraps it back whenever it reaches a full period of
	 * step * itemCount.
	 */
	int Spoint = 0;
	int step = 0;
	int npos = 0;
	int ndpos = 0;
	int maxPos = 0;
	int dragStartPoint = 0;
	private Bitmap wakuimage = null;
	int defPos = 0;
	MediaPlayer clickSound = null;
	int itemCount = 0;
	String[] items = {"4","5","1","3"};
	int clickSoundLen = 0;

	public CNDPicker(Context context) {
		super(context);
		this.initAll();
	}	

	public CNDPicker(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		this.initAll();
	}

	public CNDPicker(Context context, AttributeSet attrs){
		super(context,attrs);
		this.initAll();
	}	


	public void initAll(){
		Resources res = this.getContext().getResources();
		this.setFocusable(true);
		Bitmap bit = BitmapFactory.decodeResource(res, R.drawable.topwaku);
		
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		int wid = disp.getWidth();
		// One slot is a quarter of the display width, e.g. 1080 gives 270.
		this.step = wid / 4;
		// Horizontal text offset within a slot, e.g. 270 / 2 - 45 = 90.
		this.npos = (this.step / 2) - 45;
		this.maxPos = wid;
		Matrix matrix = new Matrix();
		float resizeScaleWidth = (float) wid / bit.getWidth();
		// Scales only the width, so the frame spans the screen at its original height.
		matrix.postScale(resizeScaleWidth, 1);
		this.wakuimage = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);
		this.itemCount = items.length;
		// A click plays each time the drag advances more than a quarter slot, e.g. 67 px when step
		// is 270.
		this.clickSoundLen = this.step / 4;
		this.ndpos = 0;
	}

	public void setDelegate(CNDActivity d){
		this.delegate = d;
		this.clickSound= MediaPlayer.create(this.delegate.getApplication(), R.raw.click);
		try {
			this.clickSound.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDraw(Canvas c){
		// Index itemCount anchors at Spoint + npos; slots left of it step left and the rest step
		// right, so labels fill both sides while scrolling.
		int[] poss = new int[itemCount*3+1];
		poss[itemCount] = this.Spoint + this.npos;
		for(int i=1;i<itemCount*3 - itemCount;i++){
			poss[itemCount + i] = poss[itemCount] + (this.step * i);
		}
		for(int i=1;i<itemCount + 1 ;i++){
			poss[itemCount - i] = poss[itemCount] - (this.step * i);
		}

		Paint paint = new Paint();
		c.drawBitmap(this.wakuimage, 0, 0, paint);
		paint.setAntiAlias(true);
		paint.setTextSize(95);
		paint.setColor(Color.WHITE);
		for(int i=0;i<itemCount*3;i++){
			// Labels repeat by modulo, making the list look circular.
			int ind = i % itemCount;
			String ds = items[ind];
			c.drawText(ds, poss[i] - ndpos, 100, paint);
		}
	}
	public int getSelection(){
		//Spointから現在位置の選択値を割り出して返す
		int periodOffset = this.Spoint % (this.step * itemCount);
		// Bucket ind spans one step centred on ind * step; bucket 0 wraps around the period end,
		// e.g. step 270 gives 945..135 then 135..405.
		int halfStep =  this.step / 2;
		int[] bucketStarts = new int[itemCount];
		int[] bucketEnds = new int[itemCount];

		int ind;
		for(ind=0;ind < itemCount;ind++){
			int ed = halfStep + (this.step * ind);
			int st = ed - this.step;
			if(st < 0){
				st = (this.step * itemCount) - halfStep;
			}
			bucketStarts[ind] = st;
			bucketEnds[ind] = ed;
		}
		for(ind=0;ind<itemCount;ind++){
			int st = bucketStarts[ind];
			int ed = bucketEnds[ind];
			// The first test matches the wrapped bucket, whose start exceeds its end.
			if( ((st > ed ) && ((periodOffset >= st) || (periodOffset <= ed)) ) || ((st <= periodOffset) && (periodOffset <= ed)) ){
				break;
			}
		}
		// With step 270, an offset of 270 lands in bucket 1 and returns items[(4 - 1 + 3) % 4],
		// which is "1".
		return Integer.parseInt(items[(itemCount - ind + 3) % itemCount]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int dfEv = 0;
		int stepOffset;
		int lenM;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			mouseFx = (int) event.getX();
			// Moves are measured from this finger x and this starting offset.
			this.dragStartPoint = this.Spoint;
			this.defPos = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			this.mouseX = (int) event.getX();
			lenM = this.mouseX - this.mouseFx;
			this.Spoint = this.dragStartPoint + lenM;
			if(this.Spoint < 0){
				this.Spoint = this.Spoint + (this.step * itemCount);
			}
			// After wrapping, the drag origin is rebased so later moves stay relative to the
			// wrapped offset.
			if(this.Spoint >= (this.step * itemCount) || this.Spoint <= (this.step * itemCount) * -1){
				this.mouseFx = this.mouseX;
				this.Spoint = this.Spoint % (this.step * itemCount);
				this.dragStartPoint = this.Spoint;
			}
			// defPos is the drag length at the last click.
			dfEv = lenM - this.defPos;
			if(dfEv < 0) dfEv = dfEv * -1;
			if(dfEv > this.clickSoundLen ){
				if(this.clickSound != null){
					this.clickSound.seekTo(0);
					this.clickSound.start();
				}
				this.defPos = lenM;
			}
			break;
		case MotionEvent.ACTION_UP:
			//Spointを現在の位置の値に置換える
			stepOffset = this.Spoint % this.step;
			//四捨五入
			if(stepOffset >= (this.step / 2)){
				this.Spoint = this.Spoint + (this.step - stepOffset);
			}
			if(stepOffset < (this.step / 2)){
				this.Spoint = this.Spoint - stepOffset;
			}
			if(this.Spoint >= (this.step * itemCount) || this.Spoint <= (this.step * itemCount) * -1){
				this.Spoint = 0;
			}
			this.delegate.actionFromCNDPicker(this);
			break;
		}
		invalidate();
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}
}
