/*
 * Drives an on-screen playback panel for the player held in JniObjManager.m_player. The panel has
 * play/pause, scale, previous/next source and OK buttons, a seek bar, and duration and position
 * labels. A java.util.Timer runs mTimerTask once a second on its own thread, and the task only
 * posts message codes to handleProgress. handleProgress then hides the panel, refreshes the seek
 * bar or steps the buffering progress bar. Key events come in through Startoffer and offer, which
 * show the panel with a 10-tick timeout that arrow keys reset. The OK button raises
 * isSendOkFromControl, which is read and cleared through GetOnbtnOkfromThis and
 * SetOnbtnOkfromThis, and closeTimer stops the ticking.
 */
package com.priberio.rssclient;

import android.app.Instrumentation;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class BBMediacontrol {
	/**
	 * Seek bar progress runs from 0 to its max and is mapped proportionally to the media duration
	 * in both directions.
	 */
	private SeekBar mSeekBar = null;
	private ProgressBar mProgressbar = null;
	private RelativeLayout myRelativeLayout;
	/**
	 * Target position in milliseconds, recomputed on every seek bar change and applied by offer's
	 * OK case and by onStopTrackingTouch.
	 */
	private int seekPosition = 0;
	private RssClientActivity myActivity;
	private ImageButton playOK;
	private ImageButton playPause;
	private ImageButton btnScale;
	private ImageButton pre_Source;
	private ImageButton next_Source;
	private Timer mTimer = null;
	/**
	 * Index 0 is the play/pause toggle (0 or 1) and index 1 is the scale cycle (0, 1 or 2); both
	 * count clicks and never read the player's real state.
	 */
	private int[] buttonStates = new int[2];
	/**
	 * Auto-hide countdown in timer ticks: when set to 10, the panel is hidden on the 11th tick,
	 * once the value has dropped to -1.
	 */
	private int timeout;
	private boolean isSendOkFromControl = false;
	private int isleftandright;
	/**
	 * Key codes compared against arg1 in offer.
	 */
	private static final int OK_KEY = 0;
	private static final int UP_KEY = 1;
	private static final int DOWN_KEY = 2;
	private static final int LEFT_KEY = 3;
	private static final int RIGHT_KEY = 4;
	private TextView myDuration;
	private TextView myCurrentPosition;
	/**
	 * Runs on the Timer's thread, so it touches the views only through messages to handleProgress.
	 */
	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			// Counts down the auto-hide timeout while the controls are shown,
			// otherwise keeps the seek bar in sync with playback.
			if(JniObjManager.m_player.isbPrepared() == true){
				if(JniObjManager.m_player.m_MediaPlayer != null){
					// While the panel is shown, only the countdown runs and the seek bar is not
					// refreshed.
					if(myRelativeLayout.getVisibility() == View.VISIBLE){	
						timeout --;
						if(timeout < 0){							
							handleProgress.sendEmptyMessage(0);
						}
					}
					else{
						handleProgress.sendEmptyMessage(3);
					}
				}	
			}
			
		}

	};
		/**
		 * Bound to the looper of the thread that constructs this object. Message codes are 0 to
		 * hide the panel, 3 to refresh the seek bar, 6 to step the buffering bar and 7 to hide it.
		 */
		Handler handleProgress = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					myRelativeLayout.setVisibility(View.GONE);
				} else if (msg.what == 3) {
					playseekbar();
				} else if (msg.what == 6) {
					showProgressbar(0);
				} else if (msg.what == 7) {
					showProgressbar(1);
				}
			}
		};
	/**
	 * Number of buffering bar steps taken; each step adds 20 to the shown progress.
	 */
	private int bufferStep = 0;

    
	/**
	 * All views are looked up by id in the activity, so its content view must already be set, and
	 * the timer starts at once with no delay.
	 */
	public BBMediacontrol(RssClientActivity mActivity,RelativeLayout mLayout, ProgressBar mProgressbar) {

		myRelativeLayout = mLayout;
		this.mProgressbar = mProgressbar;
		myActivity = mActivity;

		myDuration = (TextView)mActivity.findViewById(R.id.textview3);
		myCurrentPosition = (TextView)mActivity.findViewById(R.id.textview1);
		mSeekBar = (SeekBar) mActivity.findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBarorientationEvent());
		playOK = (ImageButton) mActivity.findViewById(R.id.p_btn_ok);
		playPause = (ImageButton) mActivity.findViewById(R.id.p_btn_play_pause);
		btnScale = (ImageButton) mActivity.findViewById(R.id.p_btn_scale);
		pre_Source = (ImageButton) mActivity.findViewById(R.id.p_btn_pre_source);
		next_Source = (ImageButton) mActivity.findViewById(R.id.p_btn_next_source);
		mTimer = new Timer();
		// A TimerTask can be scheduled only once, so after closeTimer this object cannot restart
		// its ticking.
		mTimer.schedule(mTimerTask, 0, 1000);
		playPause.setImageResource(R.drawable.player_play_btn_style);
		btnScale.setImageResource(R.drawable.player_16_9_btn_style);
		pre_Source.setImageResource(R.drawable.play_pre_source);
		next_Source.setImageResource(R.drawable.play_next_source);
		playOK.setImageResource(R.drawable.player_ok);
		playPause.setOnClickListener(new OnplayPause());
		btnScale.setOnClickListener(new OnbtnScale());
		pre_Source.setOnClickListener(new OnbtnPreSource());
		next_Source.setOnClickListener(new OnbtnNextSource());
		playOK.setOnClickListener(new OnbtnOk());
	}
	class OnplayPause implements  View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// The first click turns 0 into 1 and shows the pause image, and the next click turns
			// it back to 0 and shows the play image; PausePlayback is called on every click either
			// way.
			buttonStates[0] = (buttonStates[0] + 1) % 2;
			if (buttonStates[0] == 0) {
				playPause.setImageResource(R.drawable.player_play_btn_style);

			} else {
				playPause.setImageResource(R.drawable.player_pause_btn_style);
			}
			JniObjManager.m_player.PausePlayback();
			
		}
	}
	class OnbtnScale  implements  View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Cycles 0, 1, 2, 0: 16:9 passes Setscale(0), 4:3 passes Setscale(1), and fullscreen
			// passes Setscale(3), not 2.
			buttonStates[1] = (buttonStates[1] + 1) % 3;
			if (buttonStates[1] == 0) {
				btnScale.setImageResource(R.drawable.player_16_9_btn_style);
				myActivity.Setscale(0);
				myActivity.ScreenScale();
			} else if(buttonStates[1] == 1){
				btnScale.setImageResource(R.drawable.player_4_3_btn_style);
				myActivity.Setscale(1);
				myActivity.ScreenScale();
			}else{
				btnScale.setImageResource(R.drawable.player_fullscreen_btn_style);
				myActivity.Setscale(3);
				myActivity.ScreenScale();
			}
			if(myRelativeLayout.getVisibility() == View.VISIBLE){
				myRelativeLayout.setVisibility(View.GONE);
			}
			
			
		}
		
	}
	class OnbtnPreSource  implements  View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Forwards a page-up selection to the activity, then closes the panel.
			myActivity.postMessage(UserInput.USR_SELECT.SELECT_PAGEUP.getI());
			if(myRelativeLayout.getVisibility() == View.VISIBLE){
				myRelativeLayout.setVisibility(View.GONE);
			}
			
		}	

	}
	class OnbtnNextSource  implements  View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Forwards a page-down selection to the activity, then closes the panel.
			myActivity.postMessage(UserInput.USR_SELECT.SELECT_PAGEDOWN.getI());
			if(myRelativeLayout.getVisibility() == View.VISIBLE){
				myRelativeLayout.setVisibility(View.GONE);
			}
			
		}		

	}
	class OnbtnOk  implements  View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			if(myRelativeLayout.getVisibility() == View.VISIBLE){
				myRelativeLayout.setVisibility(View.GONE);
			}
			// Set before posting SELECT_S so the flag is already true when that event is handled.
			// SetOnbtnOkfromThis clears it.
			isSendOkFromControl = true;
			myActivity.postMessage(UserInput.USR_SELECT.SELECT_S.getI());
			System.out.println("ok 1 .....");			
		}		
	}
	/**
	 * Reacts only to MSG_PROCESS with arg1 5 while the panel is hidden and the player is prepared.
	 * It returns true only when it has just shown the panel.
	 */
	public synchronized boolean Startoffer(int what, int arg1) {
		boolean isUser = false;
		if(JniObjManager.m_player.m_MediaPlayer != null){
			if(JniObjManager.m_player.isbPrepared() == true){
				if (UserInput.MSG_TYPE.MSG_PROCESS.getI() == what) {
					switch (arg1) {
					case 5:
						if (myRelativeLayout.getVisibility() == View.GONE) {
							timeout = 10;
							myRelativeLayout.setVisibility(View.VISIBLE);
							// OK gets focus so that later key presses start from that button.
							playOK.requestFocus();
							showtimes();
							isUser = true;
						}
					break;					
				}
			}
		}
		}
		return isUser;
	}
	
	/**
	 * For OK_KEY, shows a hidden panel; if the panel is shown and the seek bar has focus, seeks to
	 * seekPosition instead. Arrow keys only restart the 10-tick countdown, and other codes are
	 * ignored.
	 */
	public synchronized void offer(int what, int arg1) {
		if(JniObjManager.m_player.m_MediaPlayer != null){
			if(JniObjManager.m_player.isbPrepared() == true){
				if (UserInput.MSG_TYPE.MSG_PROCESS.getI() == what) {
					switch (arg1) {
					case OK_KEY:
						if (myRelativeLayout.getVisibility() == View.GONE) {
							timeout = 10;
							myRelativeLayout.setVisibility(View.VISIBLE);
							playOK.requestFocus();
							showtimes();
						} else {
							if (mSeekBar.isFocused()) {
								// seekPosition holds the target in milliseconds, as last computed by
								// onProgressChanged.
								JniObjManager.m_player.m_MediaPlayer.seekTo(seekPosition);
								myRelativeLayout.setVisibility(View.GONE);
								// Posts code 6 ten times at 100 ms intervals and then code 7.
								// showProgressbar then shows the bar at 0, moves it through 20, 40
								// and up to 180, and finally hides it, but only while media is
								// playing.
								Runnable updater = new Runnable() {
									int count = 0;
									public void run() {
										while (count < 10) {
											handleProgress.sendEmptyMessage(6);
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e
													.printStackTrace();
											}
											count++;
										}
										handleProgress.sendEmptyMessage(7);
									}
								};
								new Thread(updater).start();

							}
						}
						break;
					case UP_KEY:
					case DOWN_KEY:
					case LEFT_KEY:
					case RIGHT_KEY:	
						timeout = 10;
						break;
				}
			}
		}
		}
		return;
	}

	/**
	 * Sets progress to max * position / duration, using status 1 as position and status 0 as
	 * duration. The multiplication is done in long to avoid overflow. For example, max 1000,
	 * position 30000 and duration 120000 give 250.
	 */
	private void playseekbar() {
		if (JniObjManager.m_player.m_MediaPlayer != null) {
			if (JniObjManager.m_player.isbPrepared() == true) {
				if (JniObjManager.m_player.isbPrepared() == true
						&& mSeekBar.isPressed() == false) {
					// A zero duration skips the update and avoids dividing by zero.
					if (JniObjManager.m_player.GetPlaybackStatus(0) != 0) {
						long pos = ((long) mSeekBar.getMax()
								* JniObjManager.m_player.GetPlaybackStatus(1) / JniObjManager.m_player.GetPlaybackStatus(0));
						mSeekBar.setProgress((int) pos);
					}
				}
			}
		}
	}

	/**
	 * Writes status 0 and status 1 into the labels as hh:mm:ss with zero padding. For example,
	 * 3725000 ms gives s=3725, m=62, h=1, which becomes m=2, s=5 and the text "01:02:05". Hours
	 * above 99 print with more digits.
	 */
	private void showtimes() {
		if (JniObjManager.m_player != null) {
			if (JniObjManager.m_player.isbPrepared() == true) {
				int position = JniObjManager.m_player.GetPlaybackStatus(1);
				int duration = JniObjManager.m_player.GetPlaybackStatus(0); 
				if(mSeekBar.isPressed() == false){
					mSeekBar.setSecondaryProgress(JniObjManager.m_player.GetPlaybackStatus(2));
				}
				
				int s = duration / 1000;
				int m = s / 60;
				int h = m / 60;
				m = m % 60;
				s = s % 60;
				if (h >= 10) {

					if (m >= 10) {
						if (s >= 10) {
							myDuration.setText(h + ":" + m + ":" + s);
						} else {
							myDuration.setText(h + ":" + m + ":0" + s);
						}
					} else {
						if (s >= 10) {
							myDuration.setText(h + ":0" + m + ":" + s);
						} else {
							myDuration.setText(h + ":0" + m + ":0" + s);
						}
					}

				} else {
					if (m >= 10) {
						if (s >= 10) {
							myDuration.setText("0" + h + ":" + m + ":" + s);
						} else {
							myDuration.setText("0" + h + ":" + m + ":0" + s);
						}
					} else {
						if (s >= 10) {
							myDuration.setText("0" + h + ":0" + m + ":" + s);
						} else {
							myDuration.setText("0" + h + ":0" + m + ":0" + s);
						}
					}
				}
				s = position/1000;
				m = s / 60;
				h = m / 60;
				m = m % 60;
				s = s % 60;
				
				if (h >= 10) {
					if (m >= 10) {
						if (s >= 10) {
							myCurrentPosition.setText(h + ":" + m + ":" + s);
						} else {
							myCurrentPosition.setText(h + ":" + m + ":0" + s);
						}
					} else {
						if (s >= 10) {
							myCurrentPosition.setText(h + ":0" + m + ":" + s);
						} else {
							myCurrentPosition.setText(h + ":0" + m + ":0" + s);
						}
					}
				} else {
					if (m >= 10) {
						if (s >= 10) {
							myCurrentPosition.setText("0" + h + ":" + m + ":" + s);
						} else {
							myCurrentPosition.setText("0" + h + ":" + m + ":0" + s);
						}
					} else {
						if (s >= 10) {
							myCurrentPosition.setText("0" + h + ":0" + m + ":" + s);
						} else {
							myCurrentPosition.setText("0" + h + ":0" + m + ":0" + s);
						}
					}
				}
			}
		}
	}
	/**
	 * Nulls both fields so a second call does nothing, and after it neither auto-hide nor seek bar
	 * refresh runs again.
	 */
	public void closeTimer(){
		if (null != mTimer) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
		if (null != mTimerTask) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	/**
	 * onProgressChanged ignores fromUser, so the setProgress call in playseekbar also recomputes
	 * seekPosition and rewrites the position label.
	 */
	class SeekBarorientationEvent implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar pSeekBar, int progress, boolean fromUser) {
			// For example, progress 250, duration 120000 and max 1000 give 250 * 120000 / 1000 =
			// 30000 ms.
			seekPosition = (int) (((long) progress * JniObjManager.m_player.GetPlaybackStatus(0)) / pSeekBar
				.getMax());
			showSeekbartime(seekPosition);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Touch dragging seeks only when the finger is lifted.
			JniObjManager.m_player.m_MediaPlayer.seekTo(seekPosition);
		}
	}
	/**
	 * Uses the same hh:mm:ss formatting as showtimes, but writes only the position label.
	 */
	private void showSeekbartime(int seekbartime) {
		int s = seekbartime / 1000;
		int m = s / 60;
		int h = m / 60;
		m = m % 60;
		s = s % 60;
		if (h >= 10) {
			if (m >= 10) {
				if (s >= 10) {
					myCurrentPosition.setText(h + ":" + m + ":" + s);
				} else {
					myCurrentPosition.setText(h + ":" + m + ":0" + s);
				}
			} else {
				if (s >= 10) {
					myCurrentPosition.setText(h + ":0" + m + ":" + s);
				} else {
					myCurrentPosition.setText(h + ":0" + m + ":0" + s);
				}
			}
		} else {
			if (m >= 10) {
				if (s >= 10) {
					myCurrentPosition.setText("0" + h + ":" + m + ":" + s);
				} else {
					myCurrentPosition.setText("0" + h + ":" + m + ":0" + s);
				}
			} else {
				if (s >= 10) {
					myCurrentPosition.setText("0" + h + ":0" + m + ":" + s);
				} else {
					myCurrentPosition.setText("0" + h + ":0" + m + ":0" + s);
				}
			}
		}
	}
	
	/**
	 * flag 0 advances the bar only while media is playing. Any other case hides it and resets the
	 * step counter to 0.
	 */
	private void showProgressbar(int flag) {
		if (JniObjManager.m_player != null && JniObjManager.m_player.isbPrepared() == true) {
			if (flag == 0 && JniObjManager.m_player.m_MediaPlayer.isPlaying()) {
				if (mProgressbar.getVisibility() == View.VISIBLE) {
					// Progress is set before the counter is incremented, so the shown value lags
					// the step count by one.
					mProgressbar.setProgress(bufferStep * 20);
					bufferStep++;
				} else {
					mProgressbar.setVisibility(View.VISIBLE);					
					mProgressbar.setProgress(0);
					bufferStep++;
				}
			} else {
				mProgressbar.setVisibility(View.GONE);				
				bufferStep = 0;
			}
		} else {
			mProgressbar.setVisibility(View.GONE);
			bufferStep = 0;
		}
	}
	/**
	 * Sends a key down and key up on a new thread, because Instrumentation's synchronous key
	 * methods refuse to run on the main thread; any failure is only logged.
	 */
	public static void simulateKey(final int KeyCode) {
		new Thread() {
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyCode);
				} catch (Exception e) {
					Log.e("Exception when sendKeyDownUpSync", e.toString());
				}
			}
		}.start();
	}


	public boolean GetOnbtnOkfromThis(){
		return isSendOkFromControl;
	}
	/**
	 * Clears the flag that the OK button set.
	 */
	public synchronized void SetOnbtnOkfromThis(){
		isSendOkFromControl = false;
	}
}
