/*
 * Shows a movable, resizable video window drawn over other apps through the WindowManager, plays a
 * list of local media items in it, and can shrink it to a logo. The constructor works out a
 * minimum size from the screen and any saved size, then inflates the controls; addVideoView builds
 * the MoboVideoView, adds the window and registers screen, call and wake-lock hooks, and
 * removeView undoes all of that. Once a second a Timer thread polls the playback position and
 * posts messages to mHandler, stamped with the current tag. The handler drops any message whose
 * tag does not match, then hides the toolbars, updates progress, advances or closes. wmParams
 * holds the live window geometry; mWindowParams and the saved FloatStateData are kept in step with
 * it on each move and resize.
 */
package com.talrolio.moboplayer.android.nil.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.moboplayer.android.rtmp.MoboVideoView;

import java.util.Timer;
import java.util.TimerTask;

public class WindowCreateLib {
	Context mContext = null;
	RelativeLayout layout = null;
	LayoutInflater inflater = null;
	MoboVideoView mMoboVideoView = null;
	LinearLayout topLayout = null;
	LinearLayout bottomLayout = null;
	ImageView topLogo, topEntrance, topClose,topIncrease,topDecrease,bottomPlay;
	TextView subtitleView = null;
	SeekBar playProgress = null;
	ImageView mutipleLogo = null;
	ImageView player_window_bg=null;
	ProgressBar loading=null;

	WindowManager mWindowManager = null;
	/**
	 * Shared by the main layout window and the minimised logo window; minisizeWindow,
	 * restoreWindow, updateViewPosition and rescaleVideoView all rewrite it in place.
	 */
	WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	
	/**
	 * Both values are in seconds and are written by the Timer thread on each tick.
	 */
	int currentPosition = 0;
	int duration = 0;
	
	PlayerStateData mPlayerStateData=null;
	LocalVideoData mLocalVideoData=null;
	boolean hasPlayerActivityFinished=false;
	/**
	 * Wanted position and size of the window, reused when restoring from the logo and when
	 * re-adding the window.
	 */
	public WindowParams mWindowParams=null;
	LocalDecodeModelLib mLocalDecodeModelLib=null;
	
	PhoneScreenReceiver mPhoneScreenReceiver=null;		//监听屏幕
	TelephonyManager mTelephonyManager=null;			//电话管理
	PhoneCommingListener mPhoneCommingListener=null;	//来电监听
	
	/**
	 * Set true by addVideoView and false at the end of removeView, even when teardown throws.
	 */
	public boolean isEnabled=false;
	
	private boolean hasSoftDecodeEnabled=false;
	
	/**
	 * The entry at data.currentIndex must be a LocalVideoData or the cast below throws. The
	 * minimum width chosen here caps how small rescaleVideoView may shrink the video.
	 */
	public WindowCreateLib(Context con,PlayerStateData data,boolean hasPlayerActivityFinished,boolean hasSoftDecodeEnabled) {
		this.hasSoftDecodeEnabled=hasSoftDecodeEnabled;
		mContext = con;
		mLocalDecodeModelLib=new LocalDecodeModelLib(con);
		this.hasPlayerActivityFinished=hasPlayerActivityFinished;
		this.mPlayerStateData=data;
		mLocalVideoData=(LocalVideoData) mPlayerStateData.dataList.get(mPlayerStateData.currentIndex);
		inflater = LayoutInflater.from(con);
		//计算最小尺寸
		if(con instanceof Activity){
			dm = new DisplayMetrics(); 
			((Activity)con).getWindowManager().getDefaultDisplay().getMetrics(dm);
        	int width=Global.getRealScreenSize(true, (Activity)con);
        	int height=Global.getRealScreenSize(false, (Activity)con);
        	screenWidth=Math.max(width, height);
        	screenHeight=Math.min(width, height);
        	// Diagonal in pixels divided by dots per inch, truncated to whole inches. Example:
        	// 1920x1080 at 480 dpi gives sqrt(4852800)≈2202.9, /480≈4.59, so 4, and the else
        	// branch sets minWidth to 1080/2 = 540.
        	screenSize=(int) (Math.sqrt(screenWidth*screenWidth+screenHeight*screenHeight)/dm.densityDpi);	//屏幕尺寸（英寸）
        	if(screenSize>=10){
        		minWidth=screenHeight/4;
        	}else if(screenSize>=7){
        		minWidth=screenHeight/3;
        	}else if(screenSize>5){
        		minWidth=(int) (screenHeight/2.3);
        	}else{
        		minWidth=screenHeight/2;
        	}
		}
		mWindowParams=new WindowParams();
		// Floor of 270 pixels applies whatever the screen branch chose.
		if(minWidth<270){
			minWidth=270;
		}
		// Background playback uses a 1x1 window, so the video keeps playing with no visible area.
		if(data.playBackground){
			mWindowParams.windowWidth = 1;
			mWindowParams.windowHeight = 1;
		}else{
			if(data.isSaveSize){
				// A stored width of 0 or less means nothing usable was saved, and the default 16:9
				// size is used instead. With minWidth 540 that is 540x303.
				dataSaveLib=new DataSaveLib(con, "data_float_size.tmp", true);
				mFloatStateData=(FloatStateData) dataSaveLib.readData();
				if(mFloatStateData==null){
					mFloatStateData=new FloatStateData();
				}
				if(mFloatStateData.width>0){
					mWindowParams.windowWidth = mFloatStateData.width;
					mWindowParams.windowHeight = mFloatStateData.height;
					mWindowParams.x=mFloatStateData.x;
					mWindowParams.y=mFloatStateData.y;
				}else{
					mWindowParams.windowWidth = minWidth;
					mWindowParams.windowHeight = 9*minWidth/16;
				}
			}else{
				mWindowParams.windowWidth = minWidth;
				mWindowParams.windowHeight = 9*minWidth/16;
			}
		}
		// init needs inflater, which is set above.
		init();
	}
	
	void init(){
		// Layouts, ids and drawables are resolved by name in the host context's package at run
		// time.
		layout=(RelativeLayout) inflater.inflate(mContext.getResources().getIdentifier("float_window_layout", "layout", mContext.getPackageName()),null);
		// The logo is not part of the layout; minisizeWindow adds it to the WindowManager as its
		// own window. It shares the touch and click listeners with the layout.
		mutipleLogo=new ImageView(mContext);
		mutipleLogo.setBackgroundResource(mContext.getResources().getIdentifier("float_window_logo", "drawable", mContext.getPackageName()));
		mutipleLogo.setOnTouchListener(mOnTouchListener);
		mutipleLogo.setVisibility(View.GONE);
		
		topLayout=(LinearLayout)layout.findViewById(mContext.getResources().getIdentifier("top_layout", "id", mContext.getPackageName()));
		bottomLayout=(LinearLayout)layout.findViewById(mContext.getResources().getIdentifier("bottom_layout", "id", mContext.getPackageName()));
		topLogo=(ImageView)layout.findViewById(mContext.getResources().getIdentifier("top_logo", "id", mContext.getPackageName()));
		topEntrance=(ImageView)layout.findViewById(mContext.getResources().getIdentifier("top_entrance", "id", mContext.getPackageName()));
		topClose=(ImageView)layout.findViewById(mContext.getResources().getIdentifier("top_close", "id", mContext.getPackageName()));
		topIncrease=(ImageView)layout.findViewById(mContext.getResources().getIdentifier("top_increase", "id", mContext.getPackageName()));
		topDecrease=(ImageView)layout.findViewById(mContext.getResources().getIdentifier("top_decrease", "id", mContext.getPackageName()));
		bottomPlay=(ImageView)layout.findViewById(mContext.getResources().getIdentifier("bottom_play", "id", mContext.getPackageName()));
		subtitleView=(TextView)layout.findViewById(mContext.getResources().getIdentifier("subtitle_view", "id", mContext.getPackageName()));
		
		playProgress=(SeekBar) layout.findViewById(mContext.getResources().getIdentifier("bottom_progress", "id", mContext.getPackageName()));
		loading=(ProgressBar) layout.findViewById(mContext.getResources().getIdentifier("loading", "id", mContext.getPackageName()));
		player_window_bg=(ImageView)layout.findViewById(mContext.getResources().getIdentifier("player_window_bg", "id", mContext.getPackageName()));
		// Stays hidden until showBg is called by addVideoView or a track change.
		player_window_bg.setVisibility(View.INVISIBLE);
		topLogo.setOnClickListener(mOnClickListener);
		topEntrance.setOnClickListener(mOnClickListener);
		topClose.setOnClickListener(mOnClickListener);
		bottomPlay.setOnClickListener(mOnClickListener);
		topIncrease.setOnClickListener(mOnClickListener);
		topDecrease.setOnClickListener(mOnClickListener);
		mutipleLogo.setOnClickListener(mOnClickListener);
		// The seek bar works in percent, so 0..100 maps to the whole duration.
		playProgress.setMax(100);
		playProgress.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		
		layout.setOnTouchListener(mOnTouchListener);
	}
	
	/**
	 * Must run after initMoboVideoView, because the video view's size is read below.
	 * TYPE_SYSTEM_ALERT draws above other apps, and FLAG_NOT_FOCUSABLE keeps key focus with the
	 * window underneath.
	 */
	void initWindowManager(){
		mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		
		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;	//other touch event passed,when touching.
		wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		wmParams.gravity = Gravity.TOP | Gravity.LEFT;	//设置坐标从左上开始
	    wmParams.format = PixelFormat.RGBA_8888;
		
		
		// Size falls back from 1x1 for background play, to the video view's size, to minWidth at
		// 16:9. mWindowParams then overrides all of these whenever both its sides are positive,
		// which holds after the constructor has set a size.
		int width=mMoboVideoView.getVideoViewWidth();
		int height=mMoboVideoView.getVideoViewHeight();
		if(this.mPlayerStateData.playBackground){
			wmParams.width=1;
			wmParams.height=1;
		}else{
			if(width==0||height==0){
				wmParams.width=minWidth;
				wmParams.height=9*minWidth/16;
			}else{
				wmParams.width=width;
				wmParams.height=height;
			}
		}
		//设置xy
		wmParams.x=mWindowParams.x;
		wmParams.y=mWindowParams.y;
		if(mWindowParams.windowWidth>0&&mWindowParams.windowHeight>0){
			wmParams.width=mWindowParams.windowWidth;
			wmParams.height=mWindowParams.windowHeight;
		}
		// A failure here, such as a refused overlay, is thrown into addVideoView's catch, which
		// reports onError.
		mWindowManager.addView(layout, wmParams);
	}
	void initSize(){
	}
	
	public interface OnStateChangedListener{
		public void visibleVideoView(int tag);
		public void invisibleVideoView(int tag);
	}
	PlayerWindowListener mPlayerWindowListener=null;
	public void setPlayerWindowListener(PlayerWindowListener mPlayerWindowListener) {
		this.mPlayerWindowListener = mPlayerWindowListener;
	}
	/**
	 * Music files get a music picture and other paths a default video picture; the spinner appears
	 * only on request, and hideBg clears both.
	 */
	void showBg(boolean showLoading){
		player_window_bg.setVisibility(View.VISIBLE);
		if(LocalDecodeModelLib.checkIsMusic(mLocalVideoData.absPath)){
			player_window_bg.setBackgroundResource(mContext.getResources().getIdentifier("player_window_music_bg", "drawable",mContext.getPackageName()));
		}else{
			player_window_bg.setBackgroundResource(mContext.getResources().getIdentifier("mobo_video_default", "drawable", mContext.getPackageName()));
		}
		if(showLoading){
			loading.setVisibility(View.VISIBLE);
		}
	}
	void hideBg(){
		player_window_bg.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
	}
	/**
	 * Teardown order: wake lock, broadcast and call listeners, timer, playback, then the views.
	 * Each risky step has its own catch, so one failure does not stop the steps after it.
	 */
	public void removeView(){
		Log.e("WindowCreateLib", "removeView()");
		try {
			releaseScreenOnSetting();
			unregisterReceiver();
			if(mWindowManager!=null&&layout!=null){
				cancelTimer();
				try {
					if(mMoboVideoView!=null){
						mMoboVideoView.stop();
					}
				} catch (Exception e) {
				}
				mMoboVideoView.setOnTouchListener(null);
				try {
					layout.removeView(mMoboVideoView);
					mWindowManager.removeView(layout);
				} catch (Exception e) {
				}
				try {
					// The logo is only a separate window while minimised, so it is removed only in
					// that state.
					if(isMinisized){
						isMinisized=false;
						mWindowManager.removeView(mutipleLogo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		isEnabled=false;
	}
	/**
	 * The timer starts with playback so progress and end-of-track checks resume; the button then
	 * shows the pause image.
	 */
	public void start(){
		startTimer();
		mMoboVideoView.start();
		bottomPlay.setBackgroundResource(mContext.getResources().getIdentifier("float_window_pause", "drawable", mContext.getPackageName()));
	}
	public void pause(){
		cancelTimer();
		mMoboVideoView.pause();
		bottomPlay.setBackgroundResource(mContext.getResources().getIdentifier("float_window_play", "drawable", mContext.getPackageName()));
	}
	
	public void exchangePlayState(){
		if(mMoboVideoView.isPlaying()){
			pause();
		}else{
			start();
		}
	}
	
	/**
	 * tag identifies this window instance; every message posted to mHandler carries it, and the
	 * handler ignores messages with another tag. The video view must exist before
	 * initWindowManager reads its size.
	 */
	public void addVideoView(int tag){
		enableScreenOnSetting();
		
		this.tag=tag;
		isEnabled=true;
		registerReceiver();
		try {
			initMoboVideoView();
			initWindowManager();
			// Added at index 0 so it is drawn beneath the control bars, which come later in the
			// layout's child order.
			layout.addView(mMoboVideoView,0);
			if(mMoboVideoView.getVersionFlag()==1){
				TextView notify=new TextView(mContext);
				notify.setBackgroundColor(Color.BLACK);
				notify.setTextSize(19);
				notify.setText("该版本暂不支持");
				layout.addView(notify,0);
			}
			// The spinner and background stay until afterChanged hides them for non-music files.
			showBg(true);
			if(mPlayerWindowListener!=null){
				mPlayerWindowListener.onAdded();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(mPlayerWindowListener!=null){
				mPlayerWindowListener.onError();
			}
		}
	}
	/**
	 * A lastDecodeMode of -1 means no mode has been chosen yet. LocalDecodeModelLib then picks one
	 * from the path, and it is cached on the item for later runs.
	 */
	private void initMoboVideoView() {
		int decodeMode=mLocalVideoData.lastDecodeMode;
		String absPath=mLocalVideoData.absPath;
		String params=mPlayerStateData.params;
		if(decodeMode==-1){
			decodeMode=mLocalDecodeModelLib.getDecodeModel(absPath);
			mLocalVideoData.lastDecodeMode=decodeMode;
		}
		// When hasSoftDecodeEnabled is true, decode_mode_hard is passed in place of the cached
		// mode, and the flag itself is handed to the view.
		if(hasSoftDecodeEnabled){
			decodeMode=MoboVideoView.decode_mode_hard;
		}
		mMoboVideoView = new MoboVideoView(mContext,null,decodeMode,hasSoftDecodeEnabled);
		mMoboVideoView.setOnVideoStateChangedListener(mOnVideoStateChangedListener);
		mMoboVideoView.setVideoPath(absPath,params);
	}
	
	/**
	 * Value is in seconds, as last polled by the timer, and is 0 before the first tick.
	 */
	public int getCurrent(){
		return this.currentPosition;
	}
	/**
	 * Falls back to hard mode when no video view has been built yet.
	 */
	public int getDecodeMode(){
		if(mMoboVideoView!=null){
			return mMoboVideoView.getDecodeMode();
		}
		return MoboVideoView.decode_mode_hard;
	}
	/**
	 * Keeps mWindowParams and wmParams equal and moves whichever window is showing: the layout
	 * when visible, otherwise the logo. Errors are swallowed, for example when the view is not
	 * attached.
	 */
	private void updateViewPosition(int x, int y) {
		mWindowParams.x=x;
		mWindowParams.y=y;
		wmParams.x = x;
		wmParams.y = y;
		try {
			if(layout.getVisibility()==View.VISIBLE){
				mWindowManager.updateViewLayout(layout, wmParams);   //刷新显示
			}else{
				mWindowManager.updateViewLayout(mutipleLogo, wmParams);
			}
		} catch (Exception e) {
			
		}
		
	}
	
	/*最小化窗口*/
	boolean isMinisized=false;
	/**
	 * Guards: not already minimised, layout on screen, and the video view inside the layout. The
	 * logo is added at the current x,y with topLogo's measured size, and the layout window stays
	 * attached but GONE.
	 */
	public void minisizeWindow() {
		if(!isMinisized&&layout!=null&&layout.isShown()&&mMoboVideoView!=null&&mMoboVideoView.getParent()==layout){
			isMinisized=true;
			mMoboVideoView.pause();
			cancelTimer();
			wmParams.width=topLogo.getMeasuredWidth();
			wmParams.height=topLogo.getMeasuredHeight();
			mWindowManager.addView(mutipleLogo, wmParams);
			layout.setVisibility(View.GONE);
			mutipleLogo.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Reverses minisizeWindow. The width and height in wmParams are reset from mWindowParams
	 * because the logo shrank them, and the layout is shown again before the logo window is
	 * removed.
	 */
	public void restoreWindow(){
		if(isMinisized&&layout!=null&&layout.getVisibility()==View.GONE&&mMoboVideoView!=null&&mMoboVideoView.getParent()==layout){
			isMinisized=false;
			mMoboVideoView.start();
			startTimer();
			wmParams.width=mWindowParams.windowWidth;
			wmParams.height=mWindowParams.windowHeight;
			mWindowManager.updateViewLayout(layout, wmParams);
			layout.setVisibility(View.VISIBLE);
			mutipleLogo.setVisibility(View.GONE);
			mWindowManager.removeView(mutipleLogo);
		}
	}
	/**
	 * Reached from the handler's end-of-track message and from playFailed. With no next item it
	 * posts a finish message rather than tearing down directly. Otherwise it replaces the video
	 * view with a new one for the next entry.
	 */
	public void playNextOrRemove(){
		Log.e("", "playNextOrRemove...");
		cancelTimer();
		int playNext=getNext();
		if(playNext==-1){
			sendMessage(msg_finish_player, 0, null);
		}else{
			showBg(true);
			this.mPlayerStateData.currentIndex=playNext;
			mLocalVideoData=(LocalVideoData) mPlayerStateData.dataList.get(mPlayerStateData.currentIndex);
			this.mPlayerStateData.currentPath=mLocalVideoData.absPath;
			// Sound track, subtitle and decode priority, joined by newlines; for example 2, 0 and
			// 1 give "2\n0\n1".
			String params=mLocalVideoData.soundTrackSelectedIndex+"\n"+mLocalVideoData.subtitleSelectedIndex+"\n"+mLocalVideoData.decodePriority;
			mMoboVideoView.stop();
			layout.removeView(mMoboVideoView);
			mPlayerStateData.params=params;
			initMoboVideoView();
			layout.addView(mMoboVideoView,0);
			// Re-applies wmParams to the visible window after the view swap.
			updateViewPosition(wmParams.x, wmParams.y);
		}
	}
	/**
	 * Returns the index to play or -1 to stop. Modes 0 (once) and 1 (loop) step forward, mode 2
	 * picks at random, and mode 5 stops. Any other mode, including 4, returns the current index
	 * and replays the same item.
	 */
	private int getNext(){
		int playNext=mPlayerStateData.currentIndex;
		switch (mPlayerStateData.playerLoopMode) {
			case 0:	//play the list once
				if(mPlayerStateData.currentIndex<mPlayerStateData.dataList.size()-1){
					playNext++;
				}else{
					return -1;
				}
				break;
			case 1:	//loop the list
				if(mPlayerStateData.currentIndex<mPlayerStateData.dataList.size()-1){
					playNext++;
				}else{
					playNext=0;
				}
				break;
			case 2:	//random
				// Math.random()*100 gives 0..99, and one modulo pass brings it under the list
				// size. Example: size 7 and 53 give 53 % 7 = 4. Indices above 99 are never picked.
				playNext=(int) (Math.random()*100);
				while (playNext>=mPlayerStateData.dataList.size()) {
					playNext=playNext%mPlayerStateData.dataList.size();
				}
				break;
			case 5:	//stop after the current one
				return -1;
		}
		return playNext;
	}
	/**
	 * minHeight of 0 means the aspect ratio has not been measured yet. rescaleVideoView fills
	 * minHeight and videoScale once, from the first video with a known size, and later items reuse
	 * them.
	 */
	boolean hasGotWidth=false;
	int minWidth=270;
	int minHeight=0;
	int maxWidth=0;
	int maxHeight=0;
	int miniVideoWidth=0;
	int miniVideoHeight=0;
	float videoScale=0;
	/**
	 * Multiplies the current size by scale, keeping the aspect ratio within the display and the
	 * minimum. Example: minWidth 540 and video 1280x720 give minHeight 303 and videoScale ≈1.778.
	 * From 540x303, a scale of 1.1 gives 594x333.
	 */
	public void rescaleVideoView(float scale){
		try {
			if(mPlayerStateData.playBackground){
				return ;
			}
			if(mMoboVideoView!=null){
				int videoWidth=mMoboVideoView.getVideoWidth();
				int videoHeight=mMoboVideoView.getVideoHeight();
				if(!LocalDecodeModelLib.checkIsMusic(mMoboVideoView.getCurrentVideoPath())&&videoWidth!=0&&videoHeight!=0){
					if(minHeight==0){
						minHeight=(int) (videoHeight*(float)minWidth/videoWidth);
						videoScale=(float)videoWidth/videoHeight;
						topLogo.getHeight();
						if(wmParams.width==0){
							miniVideoWidth=minWidth;
							miniVideoHeight=minHeight;
						}else{
							miniVideoWidth=wmParams.width;
							miniVideoHeight=(int) (miniVideoWidth/videoScale);
						}
					}
					miniVideoWidth=(int) (miniVideoWidth*scale);
					miniVideoHeight=(int) (miniVideoHeight*scale);
					
					// Growing is capped by the display, keeping the aspect ratio.
					if(scale>=1){
						// Display size in the current orientation; on overflow the capped side is
						// fixed and the other is recomputed from videoScale.
						maxWidth = mWindowManager.getDefaultDisplay().getWidth();
						maxHeight = mWindowManager.getDefaultDisplay().getHeight();
						if(miniVideoWidth>=maxWidth){
							miniVideoWidth=maxWidth;
							miniVideoHeight=(int) (maxWidth/videoScale);
							if(miniVideoHeight>=maxHeight){
								miniVideoHeight=maxHeight;
								miniVideoWidth=(int) (miniVideoHeight*videoScale);
							}
						}else if(miniVideoHeight>=maxHeight){
							miniVideoHeight=maxHeight;
							miniVideoWidth=(int) (miniVideoHeight*videoScale);
						}
					}else if(scale<1){
						// Shrinking below either minimum snaps both sides back to minWidth x
						// minHeight, rather than clamping one side.
						if(miniVideoWidth<minWidth||miniVideoHeight<minHeight){
							miniVideoWidth=minWidth;
							miniVideoHeight=minHeight;
						}
					}
				}else{
					// Music, or a video whose size is still 0, gets the minimum width at 16:9.
					miniVideoWidth=minWidth;
					miniVideoHeight=9*miniVideoWidth/16;
				}
				mWindowParams.windowHeight=miniVideoHeight;
				mWindowParams.windowWidth=miniVideoWidth;
				
				wmParams.width=miniVideoWidth;
				wmParams.height=miniVideoHeight;
				
				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(miniVideoWidth, miniVideoHeight);
				mMoboVideoView.setLayoutParams(lp);
				
				// The window size changes without a new layout pass from the window, so the view
				// is measured and laid out explicitly before the WindowManager update.
				mMoboVideoView.measure(View.MeasureSpec.makeMeasureSpec(miniVideoWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(miniVideoHeight, View.MeasureSpec.EXACTLY));
				layout.layout(wmParams.x,wmParams.y, wmParams.x+wmParams.width,wmParams.y+wmParams.height);
				mWindowManager.updateViewLayout(layout, wmParams);
				
				// dataSaveLib is non-null only when the constructor read the saved size, so the
				// size is saved only in that mode.
				if(dataSaveLib!=null){
					mFloatStateData.height=miniVideoHeight;
					mFloatStateData.width=miniVideoWidth;
					mFloatStateData.x=wmParams.x;
					mFloatStateData.y=wmParams.y;
					dataSaveLib.saveData(mFloatStateData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only one Timer runs at a time; startTimer is a no-op while one exists. Its task runs on the
	 * Timer's own thread, so UI changes go through mHandler.
	 */
	Timer mTimer=null;
	TimerTask task=null;
	void startTimer(){
		if(mTimer==null){
			mTimer=new Timer();
			task=new TimerTask() {
				@Override
				public void run() {
					// showTime counts ticks since the last finger move. Because of the
					// post-increment, the bars hide on the ninth tick: showTime holds 8 on that
					// tick, and 8 > 7.
					if(topLayout.getVisibility()==View.VISIBLE||bottomLayout.getVisibility()==View.VISIBLE){
						if(showTime++>7){
							showTime=0;
							sendMessage(msg_hide_tools_bar, 0, null);
						}
					}
					if(bottomLayout.getVisibility()==View.VISIBLE){
						sendMessage(msg_change_progress, 0, null);
					}
					try {
						// Milliseconds are turned into whole seconds; lastEndTime is stored so
						// afterChanged can resume the item later.
						currentPosition=mMoboVideoView.getCurrentPosition()/1000;
						mLocalVideoData.lastEndTime=currentPosition;
						duration=mMoboVideoView.getDuration()/1000;
						Log.e("", "currentPosition = "+currentPosition+"---duration="+duration);
						//loop mode 4 repeats the section between the partly start and end times
						if(mPlayerStateData.playerLoopMode==4&&(currentPosition<mPlayerStateData.recyle_partly_start_time||currentPosition>mPlayerStateData.recyle_partly_end_time)){
							mMoboVideoView.seekTo(mPlayerStateData.recyle_partly_start_time);
						}else if((duration>0&&currentPosition>=duration-1)||duration==0){
							sendMessage(msg_play_next_or_finish, 0, null);
						}
					} catch (Exception e) {
						sendMessage(msg_play_next_or_finish, 0, null);
					}
				}
			};
			// First run after one second, then every second.
			mTimer.schedule(task,1000,1000);
		}
	}
	
	/**
	 * Both references are nulled so that the next startTimer builds a fresh Timer; a cancelled
	 * Timer cannot be scheduled again.
	 */
	void cancelTimer(){
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		if(task!=null){
			task.cancel();
			task=null;
		}
	}
	/**
	 * arg2 carries the tag for mHandler's filter; the handler does not read arg1.
	 */
	void sendMessage(int mgs_flag,int currentPosition,Object obj){
		Message msg=new Message();
		msg.what=mgs_flag;
		msg.arg1=currentPosition;
		msg.arg2=tag;
		msg.obj=obj;
		mHandler.sendMessage(msg);
	}
	/**
	 * Screen-off and unlock broadcasts drive pause and resume, and call-state changes drive
	 * minimise and restore.
	 */
	void registerReceiver(){
		mPhoneScreenReceiver=new PhoneScreenReceiver();
		IntentFilter screenFilter=new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		mContext.registerReceiver(mPhoneScreenReceiver, screenFilter);
		
		mTelephonyManager =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		mPhoneCommingListener=new PhoneCommingListener();
		mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_CALL_STATE);//注册监听接听电话状态    
	}
	void unregisterReceiver(){
		if(mPhoneScreenReceiver!=null){
			mContext.unregisterReceiver(mPhoneScreenReceiver);
		}
		mTelephonyManager.listen(mPhoneCommingListener, PhoneStateListener.LISTEN_NONE); 
	}
	
	PowerManager.WakeLock mWakeLock=null;
	/**
	 * Keeps the screen on and bright while the window exists; removeView releases it.
	 */
	protected void enableScreenOnSetting() {
		PowerManager pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock=pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK , "MoboPlayer2.0");
		mWakeLock.acquire();
	}
	protected void releaseScreenOnSetting() {
		if(mWakeLock!=null){
			mWakeLock.release();
			mWakeLock=null;
		}
	}
	
	/**
	 * Dispatches by view identity to the matching action.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			initSize();
			
			
			if(v==topClose){
				sendMessage(msg_finish_player,0, null);		
			}else if(v==topLogo){
				minisizeWindow();
			}else if(v==mutipleLogo){
				restoreWindow();
			}else if(v==topEntrance){
				// Relaunches the host's Activity class as if from the launcher; the cast requires
				// mContext to be an Activity.
				Intent i=new Intent((Activity)mContext,mContext.getClass());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				i.setAction("android.intent.action.MAIN");
				i.addCategory("android.intent.category.LAUNCHER");
				mContext.getApplicationContext().startActivity(i);
			}else if(v==bottomPlay){
				exchangePlayState();
			}else if(v==topIncrease){
				// Buttons step by 10 percent, while pinching steps by 5 percent.
				rescaleVideoView(1.1f);
			}else if(v==topDecrease){
				rescaleVideoView(0.9f);
			}			
				
		}
	};

	SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Percent times duration in milliseconds, /100, /1000, gives seconds; 50 percent of
			// 200000 ms gives 100.
			mMoboVideoView.seekTo(seekBar.getProgress()*mMoboVideoView.getDuration()/100/1000);
		}
	};
	
	/**
	 * Reached from mHandler and the seek-bar path; keeps the progress bar and play button in step
	 * with playback.
	 */
	OnVideoPlayedStateChangedListener mOnVideoPlayedStateChangedListener = new OnVideoPlayedStateChangedListener() {
		@Override
		public void onStart() {
			if(mMoboVideoView.getDuration()!=0){
				playProgress.setProgress(mMoboVideoView.getCurrentPosition()*100/mMoboVideoView.getDuration());
			}
			bottomPlay.setBackgroundResource(mContext.getResources().getIdentifier("float_window_pause", "drawable", mContext.getPackageName()));
		}
		
		@Override
		public void onFinished() {
			// Full teardown runs first, and the video view is then hidden.
			WindowCreateLib.this.removeView();
			mMoboVideoView.setVisibility(View.GONE);
		}
		@Override
		public void onProgressChanged(int progress) {
			playProgress.setProgress(progress);
		}

		@Override
		public void onSizeChanged(int width, int height) {
			wmParams.width=width;
			wmParams.height=height;
			try {
				mWindowManager.updateViewLayout(layout, wmParams);
				layout.layout(wmParams.x, wmParams.y, wmParams.x+wmParams.width, wmParams.y+wmParams.height);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
				mMoboVideoView.setLayoutParams(layoutParams);
			} catch (Exception e) {
			}
		}
		
	};

	
	/**
	 * One listener serves the layout and the logo. DOWN records the finger's offset from the
	 * window corner so the window does not jump, and shows the bars. A second finger more than 30
	 * px away switches to zoom. UP saves the geometry when size saving is on.
	 */
	View.OnTouchListener mOnTouchListener=new View.OnTouchListener() {
		float endX,endY;
		float disX=0,disY=0;
		float oldDist = 1f;
		float newDist = 1f;
		final int scaleBase=30;
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			initSize();
			endX = event.getRawX();
			endY = event.getRawY();
			switch (event.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				disX = endX-wmParams.x;
				disY = endY-wmParams.y;
				updateViewPosition(wmParams.x, wmParams.y);
				topLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				action_mode=DRAG;
				startTime=System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if(oldDist>scaleBase){
					action_mode=ZOOM;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				action_mode=NONE;
				endTime=System.currentTimeMillis();
				if(dataSaveLib!=null){
					mFloatStateData.height=wmParams.height;
					mFloatStateData.width=wmParams.width;
					mFloatStateData.x=wmParams.x;
					mFloatStateData.y=wmParams.y;
					dataSaveLib.saveData(mFloatStateData);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				showTime=0;
				if(action_mode==DRAG){
					updateViewPosition((int)(endX - disX),(int)( endY - disY));
				}else if(action_mode==ZOOM){
					newDist=spacing(event);
					// Zoom steps only after the spread has changed by more than 10 px, then resets
					// the baseline, so each further step needs another 10 px.
					if(Math.abs(newDist-oldDist)>10){
						if((newDist-oldDist)>0){
							rescaleVideoView(1.05f);
						}else if((oldDist-newDist)>0){
							rescaleVideoView(0.95f);
						}
						oldDist = newDist;
					}
				}
				break;
			}
			// On the logo, a press released within 300 ms returns false so normal click handling
			// runs and reaches restoreWindow. Longer presses are consumed as drags.
			if(view==mutipleLogo&&(endTime-startTime)<300){
				return false;
			}else{
				return true;
			}
		}
	};
	int action_mode = NONE;
	static final int NONE = 0;
	
	/** drag mode*/
	static final int DRAG = 1; 
	
	/** zoom mode*/
	static final int ZOOM = 2;
	
	long startTime=0l;
	long endTime=0l;
	/** 2点的距离 **/  
    private float spacing(MotionEvent event) {  
        if(event.getPointerCount()<2){
        	return 0;
        }
        try {
        	float x = event.getX(0) - event.getX(1);  
            float y = event.getY(0) - event.getY(1);  
            return FloatMath.sqrt(x * x + y * y);  
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return 0;
    }
	
    /**
     * Read and incremented by the Timer thread, and reset by ACTION_MOVE on the UI side.
     */
    int showTime=0;
	private final int msg_hide_tools_bar=0;
	private final int msg_change_progress=1;
	private final int msg_finish_player=2;
	private final int msg_play_next_or_finish=3;
	private int tag=0;
	/**
	 * Bound to the looper of the thread that builds this object, so the Timer's posts are handled
	 * there.
	 */
	Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			int arg2=msg.arg2;
			// Drops messages stamped with an older tag, for instance ones queued before
			// addVideoView set a new one.
			if(arg2!=tag){
				return ;
			}
			switch (msg.what) {
			case msg_hide_tools_bar://隐藏工具栏
				topLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				break;
			case msg_change_progress:
				// Both values are in milliseconds, and the ratio gives percent; a zero duration
				// skips the update.
				int position=mMoboVideoView.getCurrentPosition();
				int duration=mMoboVideoView.getDuration();
				if(duration!=0){
					mOnVideoPlayedStateChangedListener.onProgressChanged(position*100/duration);
				}
				break;
			case msg_finish_player:	//关闭播放窗口
				mOnVideoPlayedStateChangedListener.onFinished();
				if(mPlayerWindowListener!=null){
					mPlayerWindowListener.onClosed(WindowCreateLib.this,mLocalVideoData.absPath);
				}
				break;
			case msg_play_next_or_finish:
				playNextOrRemove();
				break;
			default:
				break;
			}
		};
	};
	
	
	
	/**
	 * Callbacks from the MoboVideoView created in initMoboVideoView.
	 */
	MoboVideoView.OnVideoStateChangedListener mOnVideoStateChangedListener = new MoboVideoView.OnVideoStateChangedListener() {

		@Override
		public void onPlayFinished(String previousPlayedAbsPath) {
		}

		@Override
		public void beforeChange(String currentPath) {
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		public void afterChanged(String currentPath) {
			loading.setVisibility(View.GONE);
			// Records the decode mode actually used so initMoboVideoView reuses it for this item.
			mLocalVideoData.lastDecodeMode=mMoboVideoView.getDecodeMode();
			if(mPlayerStateData.playerState==0){
				start();
			}else{
				pause();
			}
			int duration=mMoboVideoView.getDuration()/1000;
			int currentPosition=mLocalVideoData.lastEndTime;
			// Resumes from the saved second unless it lies within 10 s of the end. With a 300 s
			// file, 295 restarts at 0 and 120 resumes at 120.
			if(mLocalVideoData.lastEndTime>duration-10){
				currentPosition=0;
			}
			mMoboVideoView.seekTo(currentPosition);
			// A scale of 1.001 barely changes the size, but it recomputes the window from the real
			// video aspect; the first call also fixes minHeight.
			rescaleVideoView(1.001f);		//刷新大小
			if(!LocalDecodeModelLib.checkIsMusic(currentPath)){
				hideBg();
			}else{
				showBg(false);
			}
			// In the pause branch, pause() has just cancelled the timer, so this restarts polling;
			// after start() it is a no-op.
			startTimer();
			if(mPlayerWindowListener!=null){
				mPlayerWindowListener.onPrepared(tag);
			}
			// A speed other than 1 is applied once and then reset, so later items play at normal
			// speed.
			if(mPlayerStateData.playSpeed!=1.0f){
				mMoboVideoView.setPlayMultiplier(mPlayerStateData.playSpeed);
				mPlayerStateData.playSpeed=1.0f;
			}
		}

		@Override
		public void playFailed(String currentPath,int decodeMode) {
			cancelTimer();
			// A hardware-decode failure with hasSoftDecodeEnabled false only switches the cached
			// mode to soft. Any other failure shows a toast with the path and advances.
			if(mMoboVideoView.getDecodeMode()==LocalDecodeModelLib.decode_mode_hard&&!hasSoftDecodeEnabled){
				mLocalVideoData.lastDecodeMode=LocalDecodeModelLib.decode_mode_soft;
			}else{
				Toast.makeText(mContext, String.format(mContext.getResources().getString(mContext.getResources().getIdentifier("player_file_plaied_failed", "string", mContext.getPackageName())), currentPath), Toast.LENGTH_LONG).show();
				playNextOrRemove();
			}
		}

	};
	/**
	 * Does nothing when isPlayAfterScreenOff is set. Otherwise screen-off pauses and unlock
	 * (USER_PRESENT, not SCREEN_ON) resumes.
	 */
	class PhoneScreenReceiver extends BroadcastReceiver { 
		 
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if(mPlayerStateData.isPlayAfterScreenOff){
				return ;
			}else{
				if(action==null){
					return ;
				}else if (action.equals(Intent.ACTION_SCREEN_OFF)){
					WindowCreateLib.this.pause();
				}else if(action.equals(Intent.ACTION_USER_PRESENT)){
					WindowCreateLib.this.start();
				}
			} 
        } 
    } 
	
	
	/**
	 * Ringing minimises the window, which also pauses playback, and the next idle state restores
	 * it. hasOffhook is set only by ringing, so calls that never ring leave the window alone.
	 */
	class PhoneCommingListener extends PhoneStateListener{
		boolean hasOffhook=false;
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {   
            case TelephonyManager.CALL_STATE_IDLE:   //挂断
            	if(hasOffhook){
            		restoreWindow();
            	}
            	hasOffhook=false;
                break;   
            case TelephonyManager.CALL_STATE_RINGING: //响铃
            	hasOffhook=true;
            	minisizeWindow();
                break;   
            default:   
                break;   
            }
		}
		
	}
	
	/**
	 * onAdded and onError follow addVideoView's outcome, onPrepared fires after each item loads,
	 * and onClosed fires after teardown on finish.
	 */
	public interface PlayerWindowListener{
		public void onError();
		public void onClosed(WindowCreateLib mWindowCreateLib, String absPath);
		public void onAdded();
		public void onPrepared(int tag);
	}
	
	/**
	 * screenWidth holds the longer side and screenHeight the shorter; both stay 0 unless the
	 * context is an Activity.
	 */
	private DisplayMetrics dm=null;
	private int screenSize=0;
	private int screenWidth=0;
	private int screenHeight=0;
	
	/**
	 * Non-null only when size saving is on and background play is off; the rescale and touch code
	 * use this to decide whether to save.
	 */
	private DataSaveLib dataSaveLib=null;
	private FloatStateData mFloatStateData=null;
	
	/**
	 * Window position and size. maxX and maxY are the screen bounds for the orientation at
	 * construction, so they depend on the metrics the outer constructor filled in first.
	 */
	public class WindowParams{
		final int firstY=40;
		final int paddingLeft=5;
		final int paddingTop=5;
		int maxX=0;
		int maxY=0;
		public WindowParams() {
			int orientation = mContext.getResources().getConfiguration().orientation;
			if(orientation!=Configuration.ORIENTATION_LANDSCAPE){
				maxX=screenHeight;
				maxY=screenWidth;
			}else{
				maxX=screenWidth;
				maxY=screenHeight;
			}
		}
		int x=0;
		int y=firstY;
		int windowWidth,windowHeight;
		public void clone(WindowParams lastParams){
			x=lastParams.x;
			y=lastParams.y;
			windowHeight=lastParams.windowHeight;
			windowWidth=lastParams.windowWidth;
		}
		/**
		 * Places a window below lastParams with a 5 px gap, and starts a new column at firstY when
		 * it would pass maxY. Example: last y 40 and height 303 give y 343; if 343+303 fits, y
		 * becomes 348, else y is 40 and x moves right by width+5.
		 */
		public void addNew(WindowParams lastParams){
			x=lastParams.x;
			y=lastParams.y+lastParams.windowHeight;
			windowHeight=lastParams.windowHeight;
			windowWidth=lastParams.windowWidth;
			if(y+windowHeight>maxY){
				y=firstY;
				x=x+windowWidth+paddingLeft;
			}else{
				y=y+paddingTop;
			}
		}
	}
}
