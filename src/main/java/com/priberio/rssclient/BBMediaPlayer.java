/*
 * Wraps one Android MediaPlayer that plays a single audio or video address on a surface, and
 * reports to the activity through posted messages 90 and 91 and a numeric flow state. playVideo
 * strips a local prefix from the address, sorts it as music or movie, starts a background lookup
 * of the stored movie position, and prepares a new player asynchronously. The listeners then drive
 * three shared flags (loading, prepared, paused) that GetFlowState turns into a code. onPrepared
 * waits for the lookup thread before it seeks, since both touch mposition. Movie positions are
 * written back on completion and on ExitPlayback, for non-audio media that isplayTV judges to have
 * a fixed length.
 */
package com.priberio.rssclient;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import com.priberio.rssclient.playDB.MyPlayerDBOperation;

import java.io.IOException;

public class BBMediaPlayer {
	private String TAG = "BBMediaPlayer";
	private SurfaceHolder mSurfaceHolder;
	public MediaController m_MediaController;
	public MediaPlayer m_MediaPlayer = null;
	
	private int mCurrentBufferPercentage;
	private boolean mbPaused = false;
	private boolean mbPrepared = false;
	private boolean mbLoading = false; 
	private int mVideoWidth;
	private int mVideoHeight;
	private String playingUrl=null;
	private String mimeType=null;
	private MyPlayerDBOperation mPlayerDBOperation=null;
	/**
	 * Stored start position in ms, written by the lookup thread in playVideo and read by
	 * onPrepared once that thread has ended.
	 */
	private int mposition=0;
	private Thread positionThread=null;
	/**
	 * Playback starts before the seek, so a movie may briefly play from 0. Every prepared stream
	 * posts 91, and only non-audio also queues a screen-clear event.
	 */
	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "Listener:onPrepared");
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();

			m_MediaPlayer.start();
			// mimeType is set in playVideo before prepareAsync, so it is set by the time this
			// runs.
			if(!mimeType.equals("audio/*")){				
				while(positionThread!=null&&positionThread.isAlive()){// wait until the stored position has been read
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			// A stored position past the end restarts the movie, e.g. 900000 ms saved for a 600000
			// ms clip seeks to 0.
			if(mposition>m_MediaPlayer.getDuration())
				mposition=0;

			m_MediaPlayer.seekTo(mposition);
			}
			
	        mbPaused  = false;
	        mbPrepared = true;
 	        mbLoading = false;
	        if(mimeType.equals("audio/*")){
	        	Log.i("we'll playAudio ","[zzzzzzzzzzzzzzzzzzzzzz]");
	        }else{
	        	JniObjManager.eventInternalQueue.offer(0, UserInput.USR_SELECT.MESSAGE_CLEAR_SCREEN
				.getI(), false);
	        }
	       
	        RssClientActivity.objmanagerAct.postMessage(91);
			
		}
	};
	/**
	 * The controller was built from the constructor's context, which is cast to the activity here;
	 * a width of 0 skips the update.
	 */
	MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
		new MediaPlayer.OnVideoSizeChangedListener() {
		public void  onVideoSizeChanged(MediaPlayer mp, int width, int height){
			Log.d(TAG, "Listener:onVideoSizeChanged " + width + ":" + height);
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			if (mVideoWidth != 0)
			{
				((RssClientActivity) m_MediaController.getContext()).SetVideoWH(mVideoWidth, mVideoHeight);
			}
		}
	};
	private MediaPlayer.OnCompletionListener mCompletionListener =
		new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "Listener:onCompletion");
			// a movie that played to its end is stored as finished, while it still counts as prepared
			if (!isplayTV()&&!mimeType.equals("audio/*"))
				mPlayerDBOperation.InterMoviePlayed(playingUrl, mp.getCurrentPosition(), "1");
	        mbPaused  = false;
	        mbPrepared = false;
	        mbLoading = false;
		}
	};
	/**
	 * Resetting returns the player to idle, and clearing the flags makes GetFlowState report 0.
	 * Returning true marks the error as handled, so the player does not also call onCompletion.
	 */
	private MediaPlayer.OnErrorListener mErrorListener =
		new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			Log.d(TAG, "Error: " + framework_err + "," + impl_err);
			RssClientActivity.objmanagerAct.postMessage(91);
			mp.reset();
	        mbPaused  = false;
	        mbPrepared = false;
	        mbLoading = false;
			return true;
		}
	};
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
		new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(TAG, "Listener:onBufferingUpdate:" + percent);
			// Besides GetPlaybackStatus, isplayTV reads this value, and any nonzero percent counts
			// toward treating the stream as a fixed-length file.
			mCurrentBufferPercentage = percent;
		}
	};
	
	public BBMediaPlayer(Context context,MyPlayerDBOperation PlayerDB) {
        
		m_MediaController = new MediaController(context);
		mPlayerDBOperation=PlayerDB;
	}
	public void toggleMediaControlsVisiblity() {
	}
	public boolean processKey(int keyCode){
		return false;
	}
	public void setSurfaceHolder(SurfaceHolder Holder){
		Log.d(TAG, "setSurfaceHolder");
		mSurfaceHolder=Holder;
	}
    /**
     * Type 0 gives the duration in ms, 1 the position in ms and 2 the buffer percent; any other
     * type, or any state but paused or playing, gives 0.
     */
    public synchronized int GetPlaybackStatus(int Type)
    {
        int ret = 0;
		if (1 == GetFlowState()|| 2 == GetFlowState())
		{
			if (Type == 0)
			{
				ret = m_MediaPlayer.getDuration();
			}
			else if (1 == Type)
			{
				ret = m_MediaPlayer.getCurrentPosition();
			} 	
			else if (2 == Type)
			{
				ret = mCurrentBufferPercentage;
			}
		}
		return ret;
    }

    // Determine if the current video can be seek: media of one minute to three hours (in ms).
    public synchronized boolean videoIsSeekable()
    {
        return (GetFlowState() != 0 &&
				GetFlowState() != 100 &&
                GetPlaybackStatus(0) > 60*1000 &&
                GetPlaybackStatus(0) < 3*60*60*1000);
    }
     
	/**
	 * Codes: 100 loading, 2 playing, 1 paused, 0 idle or ended. Loading is checked first, so it
	 * hides the other flags.
	 */
	public int GetFlowState() {
		int ret = 0;
		if(mbLoading)
		{
			// loading
			return 100;
		}
		
		try {
			if (mbPrepared)
			{
				// playing
				ret = 2;
				if (mbPaused)
				{
					// paused
					ret = 1;
				}
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	void quitBBPlayer()
	{
	}
	/**
	 * Posts 91 even when no player exists, and the flags are cleared either way.
	 */
	public synchronized void ExitPlayback() {
		Log.d(TAG, "ExitPlayback");
		RssClientActivity.objmanagerAct.postMessage(91);
		try {
        	if (m_MediaPlayer != null) {
        		// remember the position of a movie; it counts as finished within 5 seconds of its end
        		if (!isplayTV()&&!mimeType.equals("audio/*"))
            	{
            		// Example: duration 600000 and position 597000 leave 3000 ms, under 5000, so
            		// the movie is saved as finished ("1").
            		if((m_MediaPlayer.getDuration()-m_MediaPlayer.getCurrentPosition()>=5*1000))
            		{
            			mPlayerDBOperation.InterMoviePlayed(playingUrl, m_MediaPlayer.getCurrentPosition(),"0"); 
            		}else
            		{
            			mPlayerDBOperation.InterMoviePlayed(playingUrl, m_MediaPlayer.getCurrentPosition(),"1"); 
            		}
            	}
        		// stop is only valid once prepared; release alone ends a player still preparing
        		if (mbPrepared)
        			m_MediaPlayer.stop();
        		m_MediaPlayer.release();
        		m_MediaPlayer = null;
        	}
        	mCurrentBufferPercentage = 0;
        	mbPrepared  = false;
        	mbPaused = false;
        	mbLoading = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles pause and resume; nothing happens unless the media is prepared.
	 */
	public synchronized void PausePlayback() {
		if (mbPrepared)
		{
			try {
				if(!mbPaused)
				{
					m_MediaPlayer.pause();
					mbPaused = true;
				}
				else
				{
					m_MediaPlayer.start();
					mbPaused = false;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Takes seconds, e.g. 90 seeks to 90000 ms. Returns false and posts 91 when nothing is paused
	 * or playing.
	 */
	public boolean playAtTime(int sec, boolean bPaused) {
		boolean bRet = false;
		if ((1 == GetFlowState())||(2 == GetFlowState()))
		{
			bRet = true;
			try {
		        m_MediaPlayer.seekTo(sec*1000);
		        
		        // PausePlayback toggles, so seeking while paused resumes playback.
		        if(1 == GetFlowState())
		        {
		        	PausePlayback();
		        }
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
		else
		{
			RssClientActivity.objmanagerAct.postMessage(91);  
		}

		return bRet;
	}
		
	/**
	 * Returns true once preparation has been requested; the outcome arrives later through the
	 * listeners.
	 */
	public synchronized boolean playVideo(String url,int Type,int x,int y,int w,int h,int starttime) {
		System.out.println("\u958b\u59cb"+url);
		Log.i("we got url ","["+url+"]");		
		System.out.println("\u7ed3\u675f"+url);
		// Only the first matching prefix is handled, and only at the start of the address.
		if(url.startsWith("http://127.0.0.1/cgi-bin/wmv?"))
			url=url.substring("http://127.0.0.1/cgi-bin/wmv?".length());
		else if(url.startsWith("http://127.0.0.1/cgi-bin/rtmp?"))
			url=url.substring("http://127.0.0.1/cgi-bin/rtmp?".length());
		else if(url.startsWith("qiyi"))
			url=url.substring("qiyi".length());
		
		// The trimmed address is the database key and the source for the MIME guess.
		playingUrl  =url.trim();
		if(Type==UserInput.ITEM_ACTION.ACTION_PLAY_MUSIC.getI()){
			mimeType="audio/*";
			Log.i("we'll playMusic ","["+playingUrl+"]");	
		}else{
			Log.i("we'll playMovie ","["+playingUrl+"]");
			mimeType=getMIMEType(null);
		}
		// look up the stored playback position in the background
		if(!mimeType.equals("audio/*")){
			final String muri=playingUrl;
			Runnable getmovieposition=new Runnable(){
	        	public void run(){
	        		mposition=mPlayerDBOperation.QueryMoviePlayed(muri);
	        	}
	        };
	        positionThread=new Thread(getmovieposition);
	        positionThread.start();
		}
		RssClientActivity.objmanagerAct.postMessage(90);
		try {
			// A previous player is released here without saving its position.
			if(m_MediaPlayer != null)
			{
				m_MediaPlayer.release();
				m_MediaPlayer = null;
			}

			m_MediaPlayer = new MediaPlayer( );
			m_MediaPlayer.setOnPreparedListener(mPreparedListener);
			m_MediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
			m_MediaPlayer.setOnCompletionListener(mCompletionListener);
			m_MediaPlayer.setOnErrorListener(mErrorListener);
			m_MediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mCurrentBufferPercentage = 0;

			mbPrepared  = false;
	        mbPaused = false;
	        // GetFlowState reports 100 from here until onPrepared, onCompletion or onError clears
	        // the flag, or the address fails below.
	        mbLoading = true;

			// The address given here is the one after the prefix was stripped.
			m_MediaPlayer.setDataSource(url);
			m_MediaPlayer.setDisplay(mSurfaceHolder);
			m_MediaPlayer.setScreenOnWhilePlaying(true);
			m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_MediaPlayer.prepareAsync();
			return true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the address could not be set: loading ends and the wait dialog is dismissed
		mbLoading = false;
		RssClientActivity.objmanagerAct.postMessage(91);
		return false;
	}

	 public String getMIMEType(String fName) {
		 if(fName==null){
			 fName=this.playingUrl;
		 }
	        String type = ""; 
	        String end = fName.substring(fName.lastIndexOf(".") + 1,
	                                     fName.length())
	                          .toLowerCase();
	        if (end.contains("m4a") || end.contains("mp3") || end.contains("mid")
	                || end.contains("xmf") || end.contains("ogg")
	                || end.contains("wav") || end.contains("wma")) {
	            type = "audio"; 
	        } else if (end.equals("3gp") || end.equals("mp4")) {
	            type = "video"; 
	        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
	                || end.equals("jpeg") || end.equals("bmp")) {
	            type = "image"; 
	        } else if (end.equals("apk")) {
	            type = "application/vnd.android.package-archive"; 
	        } else {
	        	type="*";
	        }
	        if(!end.equals("apk")){
	        	type+="/*";
	        }
	        Log.d("RssClientPackageManager","getMIMEType "+type);
	        return type;
	    }

	public boolean isbPrepared() {
		return mbPrepared;
	}
	/**
	 * Reports live content unless the media is prepared, lasts over 5000 ms and has reported some
	 * buffering. A null player also counts as live, which skips the position saves.
	 */
	public boolean isplayTV(){
		if(m_MediaPlayer==null)
			return true;
		if(mbPrepared&&m_MediaPlayer.getDuration()>5*1000&&mCurrentBufferPercentage!=0)
			return false;
		else 
			return true;
		
	}
	public String getMimeType() {
		return mimeType;
	}


}
