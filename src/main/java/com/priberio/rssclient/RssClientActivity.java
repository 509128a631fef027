/*
 * Hosts a native engine that draws a script-driven UI and plays media, and turns Android
 * lifecycle, touch and key input into numbered messages on one Handler. onCreate builds the Java
 * helper objects the native side calls back into, registers them through init, starts the internal
 * event queue and posts the first resource message with a wait dialog showing. The handler then
 * works through a start-up sequence: it copies packaged assets to disk, calls InitApplication on a
 * worker thread, and drives the package manager. It sends all other codes to HandMessageEvent,
 * which picks either the media control or the event queue. Downloads run inline for descriptor 499
 * and otherwise on background threads, each claiming a slot in the shared download arrays of
 * objmanagerAct until a MSG_DOWNLOAD message frees it.
 */
package com.priberio.rssclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priberio.rssclient.fireplayControl.ControlMyThread;
import com.priberio.rssclient.multicast.MulticastServer;
import com.priberio.rssclient.playDB.MyPlayerDBOperation;
import com.priberio.rssclient.setKey.setKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class RssClientActivity extends Activity
{  
	/**
	 * Log tag used by every Log call in this class.
	 */
	protected static final String ACTIVITY_TAG = "RssClientActivity";
	/**
	 * Menu item ids: MENU_SET is Menu.FIRST and MENU_CEL the next id, matched in
	 * onOptionsItemSelected.
	 */
	protected static final int MENU_CEL = Menu.FIRST + 1;
	protected static final int MENU_SET = Menu.FIRST;
    // Our handles to the native code
    private native boolean InitApplication(int screenWidth, int screenHeight, 
    							  String startPage, String dataPath);
    /**
     * Shuts the native application down; onDestroy calls it before uninit.
     */
    private native boolean QuitApplication();
    /**
     * Hands the Java helper objects to the native side for its callbacks; onCreate calls it after
     * creating all five and before any message that leads to InitApplication.
     */
    private native void init(RssClientGraphic graphic, BBMediaPlayer player,
                             RssClientScritFunction scriptFunction, 
                             RssClientPackageManager packageManager,
                             RssClientDatabase database);
    /**
     * Releases what init registered; called after QuitApplication in onDestroy.
     */
    private native void uninit();
	
    /**
     * Passed unchanged as the start page argument of InitApplication.
     */
    private static String rssStartPage = "rss_file://./scripts/aszcc.rss";
    /**
     * Static so other classes can reach the handler, timers and download slot arrays; assigned
     * once in onCreate.
     */
    public static JniObjManager objmanagerAct;
    
    /**
     * Display size in pixels, copied from dm in onCreate and used by ScreenScale for all its
     * layout maths.
     */
    public int screenHeight ;
    public int screenWidth ;
    /**
     * Filled in onCreate; the touch thresholds and InitApplication read its pixel sizes.
     */
    private DisplayMetrics dm ;
    /**
     * Overlay of the playback controls; its visibility decides whether input goes to the script
     * (GONE) or to playcontrol (shown).
     */
    private RelativeLayout mRelativeLayout = null;
    private ProgressBar    mProgressbar = null;
    /**
     * Result of the last playcontrol.Startoffer call in HandMessageEvent; false means the event
     * still goes to the queue.
     */
    private boolean        digestEvent = false;
    private setKey         msetKey = null;
    /**
     * Ten user-configurable key codes, checked in dispatchKeyEvent in index order: play, fast
     * forward, rewind, page up, page down, stop, red, green, yellow, blue; -1 matches no key until
     * setKey supplies codes.
     */
    public        int[] key = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private MyPlayerDBOperation mPlayerDBOperation = null;
    private ControlMyThread     mControlMythread;  
    private MulticastServer     mMulticastServer;
    /**
     * Gesture points of the current touch; onTouchEvent resets all of them to -1 after each
     * ACTION_UP, so move_x == -1 at the next UP means no move arrived.
     */
    private float down_x,down_y,move_x,move_y,up_x,up_y;
    /**
     * At most one wait dialog exists at a time; messages 90 and 91 and onPause create and clear
     * it.
     */
    private ProgressDialog myProgressDialog = null;
    /**
     * Set by the 499 branch of addToDownloads; false sends the download to the second attempt with
     * HttpURLConnection.
     */
    private boolean addDownloadsIsOK = true;
    /**
     * Lets the Back key, pressed while the wait dialog is up, abort playback when the player
     * reports flow state 100.
     */
    DialogInterface.OnKeyListener myDialogKeyListener = 
    	new DialogInterface.OnKeyListener(){
        		public boolean onKey(DialogInterface dialog,
				    		int keyCode,
				    		KeyEvent event)
        		{		
        		// Only the first Back press counts, so auto-repeat does not post SELECT_RETURN
        		// more than once.
        		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        			{
        			Log.i(ACTIVITY_TAG, "______________________________________");
        			// Any other flow state returns false, so the dialog handles Back itself.
        			if (100 == JniObjManager.m_player.GetFlowState())
        				{
        					JniObjManager.m_player.ExitPlayback();
					postMessage(UserInput.USR_SELECT.SELECT_RETURN.getI());
				        return true;
        			}	 							
        		}
        		return false;
        		}
        	};
    /**
     * Handles every message posted through postMessage and postMessageExt. It is created during
     * field initialisation, so it runs on the thread that built the activity.
     */
    public Handler handimpl=	
		new Handler()
		{
			public void handleMessage(Message msg)
			{
				// For MSG_PROCESS, arg1 is either a control code (90 to 105) handled here or a
				// user input passed on to HandMessageEvent.
				if(UserInput.MSG_TYPE.MSG_PROCESS.getI()== msg.what)
				{
					switch (msg.arg1)
					{
					case 90:				// show the waiting dialog
						// The null check keeps repeated 90 messages from stacking dialogs;
						// onCreate has usually already shown one.
						if (null == myProgressDialog)
						{
							myProgressDialog = ProgressDialog.show(
								RssClientActivity.this,
								null,
								getApplication().getString(R.string.TIP_WAIT));
						// Back on the dialog goes to myDialogKeyListener, not to onKeyDown.
						myProgressDialog.setOnKeyListener(myDialogKeyListener);
						}
						break;
					case 91:				// dismiss the waiting dialog
						if (null != myProgressDialog)
						{
							myProgressDialog.dismiss();
						}
						// Cleared even when no dialog exists, so the next 90 always makes a fresh
						// one.
						myProgressDialog = null;
						break;
					case 99:
						break;
					case 100:
						break;
					case 101:				// copy the assets out of the package
 						// The zip is read off the UI thread; results come back only as posted
 						// messages.
 						new Thread(new Runnable()
 						{
							public void run()
							{
								
				                try 
				                {
									byte buffer[] = new byte[2048];
									ApplicationInfo appInfo = getApplication().getApplicationInfo();
				                   	// Target root; an entry "assets/scripts/a.rss" becomes dataDir
				                   	// + "/files/scripts/a.rss" through the replaceFirst below.
				                   	String ReadPath = appInfo.dataDir + "/files/";
				                   	FileInputStream fIn = new FileInputStream(appInfo.sourceDir);
				                   	Log.i(ACTIVITY_TAG,appInfo.sourceDir);
				                   	// The installed package file is a zip archive, so its entries
				                   	// are read in order.
				                   	ZipInputStream zIn = new ZipInputStream(new BufferedInputStream(fIn));
			                      
				                   	while (true) 
				                   	{
				                       ZipEntry ze = zIn.getNextEntry();
			
				                       if (ze == null) 
				                       {
				                           break;
				                       }				                      	
				                       String name = ze.getName();
			
				                       // Only entries under assets/ are copied; class files,
				                       // resources and the rest are skipped.
				                       if (false == name.startsWith("assets/"))
				                       {
				                           continue;
				                       }
			                      	   name = name.replaceFirst("assets/", ReadPath);
			                      	   File file = new File(name);
			                      	   // Existing files are kept so later starts skip the copy,
			                      	   // but any path containing "softKeyboard" is rewritten on
			                      	   // every start.
			                      	   if (false == file.exists() || name.contains("softKeyboard"))
				                       {
			                      		   file.getParentFile().mkdirs();
			                      		   file.createNewFile();
			                      		   						//create the child resource
			                      	   FileOutputStream fileos = new FileOutputStream(file);	
			                      	   
				                       BufferedOutputStream bOut = new BufferedOutputStream(fileos, buffer.length);
				                       while (true)
				                       {
				                           int size = zIn.read(buffer, 0, buffer.length);
				
				                           if (-1 == size)
				                           {
				                               break;
				                           }
			
				                           bOut.write(buffer, 0, size);
			                          }
			
				                       bOut.flush();
				                       bOut.close();
				                      	}
			                      	   // Gives other threads a chance to run between entries.
			                      	   Thread.sleep(0);
				                   	}
			
				                   	zIn.close();
				                   	fIn.close();
				                   // Closes the wait dialog, then starts the next step. If an
				                   // IOException is thrown, neither message is posted and the
				                   // dialog stays up.
				                   postMessage(91);
				                   postMessage(UserInput.USR_SELECT.MESSAGE_APP_START.getI());
				                } 
				                catch (IOException e) 
				                {
									e.printStackTrace();
								}
				                catch (InterruptedException e) 
				                {
									e.printStackTrace();
								}
							}
                 		}).start();
                 		break;
					case 102:				// start the application
 						// The native start-up call runs on its own thread so the UI thread keeps
 						// handling messages while it works.
 						new Thread(new Runnable()
 						{
							public void run()
                 			{                 				
 		                      // Uses the full display size and the data directory with a trailing
 		                      // slash.
 		                      if (false==InitApplication(dm.widthPixels, dm.heightPixels, 
 				                		rssStartPage, 
 				                		getApplication().getApplicationInfo().dataDir+"/"))
 		                      {
 		                          // Thrown on the worker thread, so it ends that thread and
 		                          // MESSAGE_APP_START_PACKAGEMANAGER is never posted.
 		                          throw new RuntimeException("Failed to initialise application");
 		                      }
 		                      
 		                    // Continues the start-up chain back on the handler.
 		                    postMessage(UserInput.USR_SELECT.MESSAGE_APP_START_PACKAGEMANAGER.getI());
 		                   }
                         }).start();
                    break; 
					case 103:
						// Codes 103 to 105 forward package-manager steps straight to the shared
						// package manager.
						JniObjManager.m_packageManager.downloadNewPackageInfo(null);
						break;
					case 104:
						JniObjManager.m_packageManager.startNormalUpgrade();                        
						break;
					case 105:
						JniObjManager.m_packageManager.startForceUpgrade();
						break;
					default:
						// Any other code is a user input for the script or the media control.
						RssClientActivity.this.HandMessageEvent(msg.what,msg.arg1,false);
						break;
				}
				}
				else if(UserInput.MSG_TYPE.MSG_TIMER.getI()== msg.what)
				{
					// Timer messages are the only ones that pass true as the flag to
					// HandMessageEvent.
					RssClientActivity.this.HandMessageEvent(msg.what,msg.arg1,true);
				}
				else if(UserInput.MSG_TYPE.MSG_DOWNLOAD.getI()== msg.what)
				{
					// Frees the slot whose stored descriptor equals arg1; a descriptor that is in
					// no slot changes nothing.
					for (int i = 0; i < objmanagerAct.m_idownloadlistLength; i++)
					{
						if (msg.arg1 == objmanagerAct.m_downloadlist[i])
						{
							objmanagerAct.m_downloadID[i] = -1;
							objmanagerAct.m_downloadlist[i] = -1;
							break;
						}
					}
					// -1 is the failure notice from addToDownloads' background thread; it only
					// closes the wait dialog.
					if (-1 == msg.arg1)
					{
						postMessage(91);
						return;
					}
					else if (502 == msg.arg1)
					{
						// 502 closes the dialog and has the package manager apply its update; 501
						// below asks it for the new package info. Neither reaches the script.
						postMessage(91);
						JniObjManager.m_packageManager.update();
						return;
					}
					else if (501 == msg.arg1)
					{
						JniObjManager.m_packageManager.getNewPackageInfo();
						return;
					}
 					// Every other finished descriptor goes to the script like an input event.
 					RssClientActivity.this.HandMessageEvent(msg.what,msg.arg1,false);
				}
			}
		};
		/**
		 * Sends one event either to the event queue or to playcontrol. In modal mode everything is
		 * queued. Otherwise, if playcontrol reports OK-from-this, the event is queued and
		 * SetOnbtnOkfromThis is called. Otherwise playcontrol.Startoffer may consume it, and only
		 * events it does not consume are queued.
		 */
		private void HandMessageEvent(int msgtype,int msg,boolean flag){
			System.out.println("arg....="+msg);
			if (JniObjManager.eventInternalQueue.isModalMode()) 
			{
				
				
				JniObjManager.eventInternalQueue.offer(msgtype, msg,flag);
			}
			else
			{
				if (true == playcontrol.GetOnbtnOkfromThis())
				{
					JniObjManager.eventInternalQueue.offer(msgtype, msg,flag);
					playcontrol.SetOnbtnOkfromThis();
				}
				else
				{
					digestEvent = playcontrol.Startoffer(msgtype, msg);
					if (false == digestEvent)
					{
						JniObjManager.eventInternalQueue.offer(msgtype, msg,flag);
					}
				}
			}
		}
        private RssClientSurfaceView m_viewRSS;
        private RssClientSurfaceView m_viewVideo ;
        private BBMediacontrol playcontrol;
        private RssClientBackgroundView  m_viewBackground;
        static
        {
            /* This is where we load in our native library. The name must match
             * the ".so" that is built by the NDK build process, and another 
             * library that support C++ now. 
             */
            System.loadLibrary("rssclientcore");
            System.loadLibrary("JavaCplusplusBridge");
        }

        /**
         * The order here matters: the native init needs all five helper objects, the event queue
         * needs m_viewRSS from the inflated layout, and the first postMessage comes only after
         * playcontrol and the queue exist.
         */
        public void onCreate(Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            		WindowManager.LayoutParams.FLAG_FULLSCREEN  );
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
             dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);


            // These static JniObjManager fields are the objects the native code and the other
            // classes reach.
            JniObjManager.nativeObj = new RssClientNative();
            JniObjManager.m_graphics = new RssClientGraphic(this,dm.widthPixels ,dm.heightPixels);
                       
            screenWidth=dm.widthPixels;
            screenHeight=dm.heightPixels;                


            mPlayerDBOperation = new MyPlayerDBOperation(this);
            JniObjManager.m_player = new BBMediaPlayer(this,mPlayerDBOperation);
            JniObjManager.m_packageManager = new RssClientPackageManager(this);

            JniObjManager.m_scritFunctionObj = new RssClientScritFunction(this);
            JniObjManager.friendDB = new RssClientDatabase(this); 
            	
            
            init(JniObjManager.m_graphics, JniObjManager.m_player, 
                    JniObjManager.m_scritFunctionObj, JniObjManager.m_packageManager,
                    JniObjManager.friendDB);
            
            // Wraps handimpl so timer and download callbacks post to it; it also owns the download
            // slot arrays read by addToDownloads.
            objmanagerAct =new JniObjManager(handimpl,20,500);
            setContentView(R.layout.main);
            m_viewBackground = (RssClientBackgroundView)findViewById(R.id.RssClientBackgroundView);
            m_viewRSS = (RssClientSurfaceView)findViewById(R.id.RssClienUiView);
     
            mProgressbar = (ProgressBar)findViewById(R.id.ProgressBar02);
            mRelativeLayout = (RelativeLayout)findViewById(R.id.p_operate_out_lay);
            playcontrol = new BBMediacontrol(this,mRelativeLayout,mProgressbar);
            // The queue delivers events to m_viewRSS, so it is created after findViewById and
            // started before any input is posted.
            JniObjManager.eventInternalQueue = new EventInternalQuene(m_viewRSS);
            JniObjManager.eventInternalQueue.start();
            // show the waiting dialog while the resources are prepared
            myProgressDialog = ProgressDialog.show(
					RssClientActivity.this,
					null,
					getApplication().getString(R.string.TIP_WAIT));
            // The wait dialog shown just above stays up until a 91 message dismisses it.
            postMessage(UserInput.USR_SELECT.MESSAGE_APP_PREPARE_RESOURCE.getI());
            msetKey = new setKey(this);
            // Loads the user key codes; until then the key array holds only -1.
            key = msetKey.getkey();
            // The multicast sender and the control thread run for the life of the activity and are
            // stopped in onDestroy.
            mMulticastServer = new MulticastServer();
            mMulticastServer.startSend();
            mControlMythread= new ControlMyThread(this);
            mControlMythread.startRun();
        }
        /**
         * Dismisses the wait dialog when the activity pauses, so the dialog window is not left
         * attached to it; the next 90 shows a new one.
         */
        protected void onPause()
        {
        	super.onPause();
        	if (myProgressDialog != null && myProgressDialog.isShowing())
    		{
    			myProgressDialog.dismiss();
    			myProgressDialog = null;
    		}
        }
        /**
         * The video view reference is valid only between onStart and onStop; ScreenScale
         * dereferences it, so it must run inside that window.
         */
        protected void onStart(){
        	m_viewVideo = (RssClientSurfaceView)findViewById(R.id.RssClienVideoView);
        	super.onStart();
        }
        protected void onStop(){
        	m_viewVideo = null;
        	super.onStop();
        }
		/**
		 * Pending messages are dropped first, so none can reach the queue, timers or native code
		 * torn down below.
		 */
		protected void onDestroy() 
        {
        	handimpl.removeCallbacksAndMessages(null);
        	JniObjManager.eventInternalQueue.stop();
        	playcontrol.closeTimer();
        	
        	// Native shutdown comes before uninit releases the registered Java objects.
        	QuitApplication();
            uninit();
            mPlayerDBOperation.closeDB();
            mMulticastServer.stopSend();
            JniObjManager.friendDB.close();
            mControlMythread.setIsrun(false);
            mControlMythread.stopRun();
            
            super.onDestroy();
        }
		
    	/**
    	 * Turns one touch sequence into at most one input, and always consumes the event. On a
    	 * 1280x720 screen the 4% thresholds are 51 px across (1280*4/100 in int maths) and 28 px
    	 * down (720*4/100). Every posted input requires the control overlay to be GONE.
    	 */
    	@Override
    	public boolean onTouchEvent(MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN) 
    		{
    			down_x = event.getX();
    			down_y = event.getY();
            }
    		else if (MotionEvent.ACTION_MOVE == event.getAction()) 
    		{
    			move_x = event.getX();
    			move_y = event.getY();
            }
    		else if (MotionEvent.ACTION_UP == event.getAction()) 
    		{
    			up_x = event.getX();    
    			up_y = event.getY();    //the end of move
    			                                   
    			// A tap: the up point is within 51 px across and 28 px down of the down point.
    			if (Math.abs(down_x - up_x) < dm.widthPixels * 4/100
    					&& Math.abs(up_y - down_y) < dm.heightPixels * 4/100)
    			{						//just a click
    				if (mRelativeLayout.getVisibility() == View.GONE)
					{
				 		 postMessage(UserInput.USR_SELECT.SELECT_S.getI());		//OK
					}
    			}
    			else if ((move_x != -1) 
    				    && (Math.abs(down_x -move_x ) < (dm.widthPixels * 4/100)) 
    				    && (Math.abs(move_y-down_y) < (dm.heightPixels*4/100)))
    			{						//the last move point is near the start: a click too
    				// The finger moved but its last move point stays near the start, so this also
    				// counts as a tap.
    				if (mRelativeLayout.getVisibility() == View.GONE)
					{
				 		 postMessage(UserInput.USR_SELECT.SELECT_S.getI());
					}
    			}
    			else if (move_x != -1)
    			{
    				// Swipe up from the bottom edge: the press starts below 93% of the height (669
    				// px at 720 high), rises by more than 4% of the width (51 px, not the height),
    				// and drifts less than 51 px sideways.
    				if (down_y >  (dm.heightPixels *93/100) 
    				    && (down_y - up_y) > (dm.widthPixels*4 / 100) 
    				    && Math.abs(down_x -up_x) < (dm.widthPixels * 4/100))
    				{
    					if (mRelativeLayout.getVisibility() == View.GONE)
						{
	    					postMessage(UserInput.USR_SELECT.MESSAGE_MOVEUP_FROM_DOWN.getI());
						}
    					//  move up from down 
    				}
    				else if (Math.abs(down_x -move_x )> (dm.widthPixels * 4/100))
    				{
    					// Horizontal swipes compare the down point with the last move point, not
    					// the up point; moving more than 51 px right gives SELECT_R and more than
    					// 51 px left gives SELECT_L.
    					if (((move_x - down_x)> dm.widthPixels * 4/100))
    					{
    						if (mRelativeLayout.getVisibility() == View.GONE)
    						{
        						postMessage(UserInput.USR_SELECT.SELECT_R.getI());
    						}
    	    				// move right	
    					}else if ((down_x-move_x) > dm.widthPixels * 4/100)
    						{
        						if (mRelativeLayout.getVisibility() == View.GONE)
        						{
        						postMessage(UserInput.USR_SELECT.SELECT_L.getI());
        						}
        					// move left
    						}
    				}else if ( (move_y-down_y) > dm.heightPixels * 4/100) 
    				   {
    					if (mRelativeLayout.getVisibility() == View.GONE)	 						
    					{
    						postMessage(UserInput.USR_SELECT.SELECT_D.getI());
    					}
    					// move down
    				   } else if ((down_y-move_y) > dm.heightPixels * 4/100)
    				   {
    					   if (mRelativeLayout.getVisibility() == View.GONE)
    					   {
    						 postMessage(UserInput.USR_SELECT.SELECT_U.getI());
    					   }
 	    				// move up
    				   }
    			}
	    		    // The reset makes move_x == -1 mark "no move" for the next gesture. Before the
	    		    // first reset the fields start at 0.
	    		    down_x = -1;
					down_y = -1;
					move_x = -1;
			    	move_y = -1;
					up_x = -1;
					up_y = -1;
    		}
    		return true;
    	}
    	/**
    	 * Set by any matched switch case so the user-key table below is skipped; it is cleared
    	 * again after each key-down.
    	 */
    	boolean keyHandled =false;
    	/**
    	 * Maps key-down events to inputs; key-up and repeats of other actions pass straight
    	 * through. It always calls super, so Back still reaches onKeyDown.
    	 */
    	@Override
    	public boolean dispatchKeyEvent(KeyEvent event) 
    	{
    		if (event.getAction() == KeyEvent.ACTION_DOWN)
    		{
    		Log.d(ACTIVITY_TAG, "dispatchKeyEvent $$$$$$$$$$$$$$$$$$$$$$");
			switch (event.getKeyCode())
			{
		 	//computer key
        	case KeyEvent.KEYCODE_ENTER:
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        	case KeyEvent.KEYCODE_SPACE:
        		// While the overlay is shown, the arrow and OK keys go to playcontrol.offer with
        		// codes 0 OK, 1 up, 2 down, 3 left, 4 right, and not to the script.
        		if (mRelativeLayout.getVisibility() == View.GONE)
				{
            		postMessage(UserInput.USR_SELECT.SELECT_S.getI());
				}
        		else
        		{
        			playcontrol.offer(0, 0);		// OK
        		}
        		keyHandled = true; 
        		break;        		
        	case KeyEvent.KEYCODE_DPAD_UP:
        		 if (mRelativeLayout.getVisibility() == View.GONE)
				 {
        		postMessage(UserInput.USR_SELECT.SELECT_U.getI());
				 }
        		 else
        		 {
        			 playcontrol.offer(0, 1);		// up
        		 }
        		keyHandled = true; 
        		break;        		
        	case KeyEvent.KEYCODE_DPAD_LEFT:
        		 if (mRelativeLayout.getVisibility() == View.GONE)
				 {
        		postMessage(UserInput.USR_SELECT.SELECT_L.getI());
				 }
        		 else
        		 {
        			 playcontrol.offer(0, 3);		// left
        		 }
        		keyHandled = true; 
        		break;
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
        		 if (mRelativeLayout.getVisibility() == View.GONE)
				 {
        		postMessage(UserInput.USR_SELECT.SELECT_R.getI());
				 }
        		 else
        		 {
         			playcontrol.offer(0, 4);		// right
        		 }
        		keyHandled = true; 
        		break;
        	case KeyEvent.KEYCODE_DPAD_DOWN:
        		 if (mRelativeLayout.getVisibility() == View.GONE)
  				 {
        		postMessage(UserInput.USR_SELECT.SELECT_D.getI());
  				 }
          		 else
        		 {
         			playcontrol.offer(0, 2);		// down
        		 }
        		keyHandled = true; 
        		break;
        	//remote key
        	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        		// Media and letter keys post their input whatever the overlay state.
        		postMessage(UserInput.USR_SELECT.MESSAGE_play.getI());
        		keyHandled = true;
        		break;
        	case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        		postMessage(UserInput.USR_SELECT.MESSAGE_qickplay.getI());
        		keyHandled = true;
        		break;
        	case KeyEvent.KEYCODE_FORWARD:
        		postMessage(UserInput.USR_SELECT.MESSAGE_qickplay.getI());
        		keyHandled = true;
        		break;
        	case KeyEvent.KEYCODE_FOCUS:
        		postMessage(UserInput.USR_SELECT.MESSAGE_qickback.getI());
        		keyHandled = true;
        		break;
        	case KeyEvent.KEYCODE_Q:
        		postMessage(UserInput.USR_SELECT.SELECT_VIDEO_STOP.getI());
        		keyHandled = true;
        	       break;
        	case KeyEvent.KEYCODE_MEDIA_STOP:
        		postMessage(UserInput.USR_SELECT.SELECT_VIDEO_STOP.getI());
        		keyHandled = true;
        	       break;
        	case KeyEvent.KEYCODE_PAGE_UP:
        		postMessage(UserInput.USR_SELECT.SELECT_PAGEUP.getI());
        		keyHandled = true;
        		break;
        	case KeyEvent.KEYCODE_PAGE_DOWN:
        		postMessage(UserInput.USR_SELECT.SELECT_PAGEDOWN.getI());
        		keyHandled = true;
        		break;
        	case KeyEvent.KEYCODE_COMMA:
        		postMessage(UserInput.USR_SELECT.SELECT_RETURN.getI());
        		keyHandled = true;
        		break;
          	case 467:			// vendor remote: play
        		postMessage(UserInput.USR_SELECT.SELECT_VIDEO_PLAY.getI());
        		keyHandled = true;
        	   	break;
           	case 468:			// vendor remote: pause
        		postMessage(UserInput.USR_SELECT.SELECT_VIDEO_PAUSE.getI());
        		keyHandled = true;
        	   	break;
          	case KeyEvent.KEYCODE_S:
        		postMessage(UserInput.USR_SELECT.SELECT_VIDEO_PLAY.getI());
        		keyHandled = true;
        	   	break;
           	case 469:			// vendor remote: stop
        		postMessage(UserInput.USR_SELECT.SELECT_VIDEO_STOP.getI());
        		keyHandled = true;
        	   	break;
           	case KeyEvent.KEYCODE_MEDIA_NEXT:
        		postMessage(UserInput.USR_SELECT.SELECT_PAGEDOWN.getI());
        		keyHandled = true;
        	   	break;	
           	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        		postMessage(UserInput.USR_SELECT.SELECT_PAGEUP.getI());
        		keyHandled = true;
        	   	break;	
        	case KeyEvent.KEYCODE_1:
        		postMessage(UserInput.USR_SELECT.SELECT_OPTION_RED.getI());
        		keyHandled = true;
        	   	break;	
        	case KeyEvent.KEYCODE_2:
        		postMessage(UserInput.USR_SELECT.SELECT_OPTION_GREEN.getI());
        		keyHandled = true;
        	   	break;	
        	case KeyEvent.KEYCODE_3:
        		postMessage(UserInput.USR_SELECT.SELECT_OPTION_BLUE.getI());
        		keyHandled = true;
        	   	break;	
        	case KeyEvent.KEYCODE_4:
        		postMessage(UserInput.USR_SELECT.SELECT_OPTION_YELLOW.getI());
        		keyHandled = true;
        	   	break;	
        	case KeyEvent.KEYCODE_HEADSETHOOK:
        		postMessage(UserInput.USR_SELECT.SELECT_OPTION_BLUE.getI());
        		keyHandled = true;
        	   	break;	
        	case KeyEvent.KEYCODE_F3:
        		postMessage(UserInput.USR_SELECT.SELECT_OPTION_YELLOW.getI());
        		keyHandled = true;
        	   	break;	
        	case KeyEvent.KEYCODE_F4:
        		postMessage(UserInput.USR_SELECT.SELECT_OPTION_GREEN.getI());
        		keyHandled = true;
        	   	break;	
        	case KeyEvent.KEYCODE_F5:
        		postMessage(UserInput.USR_SELECT.SELECT_OPTION_RED.getI());
        		keyHandled = true;
        	   	break;	
			default:break;
        	}
			// keys configured by the user
			if (false == keyHandled)
			{
				// Reached only for keys the switch did not handle. The first matching slot wins,
				// so a code stored in two slots fires only the lower index.
				if (event.getKeyCode() == key[0])
	    		{
	     			postMessage(UserInput.USR_SELECT.MESSAGE_play.getI());
	    		}
	    		else if (event.getKeyCode() == key[1])
	    		{
	     	   		postMessage(UserInput.USR_SELECT.MESSAGE_qickplay.getI());
	    		}
	    		else if (event.getKeyCode() == key[2])
	    		{
	    			postMessage(UserInput.USR_SELECT.MESSAGE_qickback.getI());
	    		}
	    		else if (event.getKeyCode() == key[3])
	    		{
	    			postMessage(UserInput.USR_SELECT.SELECT_PAGEUP.getI());
	    		}
	    		else if (event.getKeyCode() == key[4])
	    		{
	    			postMessage(UserInput.USR_SELECT.SELECT_PAGEDOWN.getI());
	    		}
	    		else if (event.getKeyCode() == key[5])
	    		{
	    			postMessage(UserInput.USR_SELECT.SELECT_VIDEO_STOP.getI());
	    		}
	    		else if (event.getKeyCode() == key[6])
	    		{
	    			postMessage(UserInput.USR_SELECT.SELECT_OPTION_RED.getI());
	    		}	
	    		else if (event.getKeyCode() == key[7])
	    		{
	    			postMessage(UserInput.USR_SELECT.SELECT_OPTION_GREEN.getI());
	    		}
	    		else if (event.getKeyCode() == key[8])
	    		{
	    			postMessage(UserInput.USR_SELECT.SELECT_OPTION_YELLOW.getI());
	    		} 
	    		else if (event.getKeyCode() == key[9])
	    		{
	    			postMessage(UserInput.USR_SELECT.SELECT_OPTION_BLUE.getI());
	    		}
			}
			// Reset here so the next key-down starts unhandled.
			keyHandled = false;
    		}
    		return super.dispatchKeyEvent(event);
    	}
    	/**
    	 * Only the first Back press is handled here. Every other key returns false without calling
    	 * super.
    	 */
    	@Override
    	public boolean onKeyDown(int keyCode, KeyEvent event)
    	{
    			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
    			{
    				
    				// Away from the home page, Back is consumed. It posts SELECT_RETURN when the
    				// player is absent or not prepared, hides the overlay if it is shown, posts
    				// SELECT_RETURN in modal mode, and otherwise exits playback first.
    				if (!JniObjManager.nativeObj.atHome())
    				{
    					if( null == JniObjManager.m_player.m_MediaPlayer || (false == JniObjManager.m_player.isbPrepared() ) )
    					{
    				        postMessage(UserInput.USR_SELECT.SELECT_RETURN.getI());
    					}
    					else 
	    				{
	    					if (mRelativeLayout.getVisibility() == View.VISIBLE)
	    					{
	    						mRelativeLayout.setVisibility(View.GONE);
	    					}else
	    					if (JniObjManager.eventInternalQueue.isModalMode() == true)
	    					{
	        				    postMessage(UserInput.USR_SELECT.SELECT_RETURN.getI());
	    					}
	    					else 
	    					{
	        			    JniObjManager.m_player.ExitPlayback();
	        				postMessage(UserInput.USR_SELECT.SELECT_RETURN.getI());
	    					}
	    				}
        				return true;
    				}				
        			// On the home page Back falls to the default handling.
        			return super.onKeyDown(keyCode, event);
    			}		
        		return false;
    	}

    	/**
    	 * Posts a message of the given type to the handler.
    	 * @param userinput the message argument
    	 * @param messageType the message type
    	 */
		public synchronized void postMessageExt(int userinput,
			int messageType)
		{
			// Unlike postMessage, the caller picks the message type; addToDownloads uses this for
			// MSG_DOWNLOAD results. Synchronized, and safe to call from worker threads because the
			// message runs on the handler's thread.
			Message gmsg = new Message();
			gmsg.setTarget(handimpl);

			gmsg.what=messageType;
			gmsg.arg1=userinput;
			gmsg.sendToTarget();
		}

	public void CplusCallJavaTest()
	{
		Log.i(ACTIVITY_TAG, "=============================");
	}
	
	/**
	 * Switches the event queue into modal mode, then runs its loop for the given input type. A
	 * RuntimeException from the loop is printed and swallowed.
	 */
	public void nextInputForPopup(String inputType)
	{
		try 
		{
			JniObjManager.eventInternalQueue.SetMode(true);//For modal mode
			JniObjManager.eventInternalQueue.myLoop(inputType);
		} 
		catch (RuntimeException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a MSG_PROCESS message carrying userinput as arg1; used by input handlers and worker
	 * threads alike.
	 */
	public synchronized void postMessage(  int userinput)
		{
			Message gmsg = new Message();
			gmsg.setTarget(handimpl);
			gmsg.what=UserInput.MSG_TYPE.MSG_PROCESS.getI();//根据不同的事件发送不同的按键消息
			gmsg.arg1=userinput;
			gmsg.sendToTarget();
			
		}
	
	//---------Timer java impl function-----------
		public int setTimer( int id,int milliseconds) 
		{			
			// Returns the caller's id unchanged; the timer later reaches the handler as a
			// MSG_TIMER message.
			objmanagerAct.createTimerTask(id, milliseconds);
			return id;
		}

		public void resumeTimer( long timeid) 
		{
			objmanagerAct.resumeTimerTask(timeid);
		}

		/**
		 * Returns the id it was given whether or not such a timer exists.
		 */
		public int killTimer( int id) 
		{
			objmanagerAct.deleteTimerTask(id);
			return id;
		}


	// desc 499 downloads synchronously, any other desc in a background thread
		public synchronized int addToDownloads(String uristring, int desc,
			String requested_filename) 
		{
			// Descriptor 499 downloads inline and returns 499 on success or -1 after both attempts
			// fail. Any other descriptor claims a free slot and downloads on a new thread. That
			// path always returns -1 at once (also when no slot is free) and reports the result
			// later as MSG_DOWNLOAD. Synchronized, so slot claims do not race.
			FileOutputStream fos = null;
			if ( 499 == desc)
			{
				addDownloadsIsOK = true;
				try
				{
					// The parent directories are created and the target file is made empty before
					// any request, so a failed download can leave an empty file.
					File file = new File(requested_filename);
					file.getParentFile().mkdirs();
					file.createNewFile();					
					fos = new FileOutputStream(file);
					AndroidHttpClient client = AndroidHttpClient.newInstance("RealtekVOD");

					HttpGet httpGet = new HttpGet(uristring);
					HttpResponse response = client.execute(httpGet);
					// Only status 200 counts as success; any other status falls through to the
					// second attempt.
					if(200 == response.getStatusLine().getStatusCode())
					{						
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						byte[] buf = new byte[1024];
						
						while(true)
						{
							int len = is.read(buf);
							
							if(-1 == len)
							{
								break;
							}
							
							fos.write(buf, 0, len);
						}
						
						is.close();
						fos.flush();
						fos.close();
						client.close();
						//close the client to avoid 'mClient is not closed and was not leaked' in logcat
						return desc;//notify the script 
					}
					client.close();
					addDownloadsIsOK = false;
				}
				catch(Exception e)
				{
					addDownloadsIsOK = false;
					e.printStackTrace();
				}
				// Second attempt with HttpURLConnection and a 10-second read timeout; a failure
				// here is printed and the method returns -1.
				if (false == addDownloadsIsOK)
				{
					try 
					{
						URL myURL = new URL(uristring);
						
						HttpURLConnection conn = (HttpURLConnection)myURL
								.openConnection();
						conn.setReadTimeout(10000);
						if (uristring.contains(" www.vodportal.example"))
						{
							conn.addRequestProperty("User-Agent", "www.vodportal.example");
						}
						else
						{
							conn.addRequestProperty("User-Agent", "RealtekVOD");
						}
						conn.setDoInput(true);
						conn.connect();

						if (HttpURLConnection.HTTP_OK == conn.getResponseCode())
						{
							InputStream is = conn.getInputStream();
							// A file stream from the first attempt is closed, and the file is
							// written again from its start.
							if (null != fos)
							{
								fos.close();
							}
							File file = new File(requested_filename);
							file.getParentFile().mkdirs();
							file.createNewFile();						//create the child resource
							fos = new FileOutputStream(file);		
							byte[] buf = new byte[1024];
							while (true)
							{
								int len = is.read(buf);
								if (-1 == len)
								{
									break;
								}
								fos.write(buf, 0, len);
							}
							is.close();
							fos.close();
							return desc;//notify the script 
						}
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}else
			{					
				// Takes the first free slot (-1), storing the descriptor and its own index. The
				// MSG_DOWNLOAD handler frees it when the matching result arrives.
				int downloadindex = -1;
				for(int i = 0; i < objmanagerAct.m_idownloadlistLength; i++)
				{
					if(-1 == objmanagerAct.m_downloadlist[i])
					{
						objmanagerAct.m_downloadlist[i] = desc;
						objmanagerAct.m_downloadID[i] = i;
	                    downloadindex = i;
	                    
						break;
					}
				}
									
				if (0 > downloadindex)
				{
					return -1;
				}
				
				// Copied into final locals so the anonymous Runnable can read them.
				final String subPath = requested_filename;
				final String uristring_subinfo = uristring;
				final int downloadDesc = desc;
	            new Thread(new Runnable()
	            {
					public void run()
					{
						try
						{			            		
				            	File file = new File(subPath);
								file.getParentFile().mkdirs();
								file.createNewFile();					
								FileOutputStream fos = new FileOutputStream(file);

								AndroidHttpClient client ;
								if (uristring_subinfo.contains(" www.vodportal.example"))
								{
									client = AndroidHttpClient.newInstance("www.vodportal.example");
								}
								else
								{
									client = AndroidHttpClient.newInstance("RealtekVOD");
								}
								
								HttpGet httpGet = new HttpGet(uristring_subinfo);
								HttpResponse response = client.execute(httpGet);
								// On success the descriptor is posted back so the handler frees
								// its slot and dispatches it.
								if(200 == response.getStatusLine().getStatusCode()) 
								{						
									HttpEntity entity = response.getEntity();
									InputStream is = entity.getContent();
									byte[] buf = new byte[1024];
									
									while(true)
									{
										int len = is.read(buf);
										
										if(-1 == len)
										{
											break;
										}
										
										fos.write(buf, 0, len);
									}									
									is.close();
									fos.flush();
									fos.close();
									client.close();							//avoid 'mClient is not closed and was not leaked'
									// notify the script that a new file is complete
									postMessageExt(downloadDesc, UserInput.MSG_TYPE.MSG_DOWNLOAD.getI());
								}
								else 
								{
									// On a bad status or any exception, -1 is posted (closing the
									// wait dialog), and descriptors of 500 or less are also posted
									// so the script hears of the failure. For descriptors above
									// 500, only the -1 notice is sent.
									fos.close();
									client.close();
									postMessageExt(-1, UserInput.MSG_TYPE.MSG_DOWNLOAD.getI());
									if (downloadDesc <= 500)
									{
										postMessageExt(downloadDesc, UserInput.MSG_TYPE.MSG_DOWNLOAD.getI());
									}
								}
								return;			
							}
							//error flow
							catch (Exception e)
							{								
								e.printStackTrace();
								postMessageExt(-1, UserInput.MSG_TYPE.MSG_DOWNLOAD.getI());
								if (downloadDesc <= 500)
								{
									postMessageExt(downloadDesc, UserInput.MSG_TYPE.MSG_DOWNLOAD.getI());								
								}
								return;
							}
							}
	                   }).start();
					}
					return -1;
		}

	/**
	 * Returns 4 while the descriptor occupies a download slot, 0 otherwise.
	 */
	private int queryDownloadingStatus(int desc){
		int downloadindex=-1;
		for(int i = 0; i < objmanagerAct.m_idownloadlistLength; i++)
		{
			if(desc==objmanagerAct.m_downloadlist[i])
				{
				downloadindex=i;
				break;
				}
		}
	return downloadindex<0? 0 : 4;
		}
	/**
	 * Clears the view's last input, toggles the soft keyboard, then runs the event queue loop in
	 * input mode before copying the entered text to the native side. It always returns true.
	 */
	public boolean getInputString(String buffer, int size, String comment){
		
		m_viewRSS.inputString = null;
		m_viewRSS.input.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		JniObjManager.eventInternalQueue.SetInputMode(true);
		JniObjManager.eventInternalQueue.myLoop(null);
		m_viewRSS.copyInputToNative();
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SET, 0, getString(R.string.ipareed));
		menu.add(0, MENU_CEL, 0, getString(R.string.cel));
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SET: 
			// MENU_SET opens the key-setting window; MENU_CEL clears the stored keys and reloads
			// the key array.
			msetKey.showWindow(new View(this));
			break;
		case MENU_CEL:
			msetKey.CelSetKey();
			key = msetKey.getkey();
			break;
		default:
			break;
		}
			
		
		return true;
	}
	/**
	 * Video scale mode 0 to 3: 16:9, 4:3, source aspect, full screen; SetScale cycles 0, 1, 2, 3,
	 * 0.
	 */
	private int scale = 0;

	/**
	 * Sets the video scale mode.
	 */
	public synchronized void Setscale(int scaleMode)
	{
		// Only stores the mode; ScreenScale applies it.
		scale = scaleMode;
	}
	/**
	 * Applies the current scale mode to the video view.
	 */
	public void ScreenScale() {
		// Computes the video view size from scale and the screen size. On 1280x720, mode 0 gives
		// 720*1.7778 = 1280 by 720. Mode 1 gives 959 by 720. Mode 2 with a 640x480 video compares
		// 2.0 against 1.5 and gives 960 by 720.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) m_viewVideo
				.getLayoutParams();
		System.out.println("scale" + scale);
		if (scale == 0) {
			// 0.5625 is 9/16: letterbox when the screen is taller than 16:9, otherwise fit the
			// height at 16/9.
			if (screenHeight > (screenWidth * 0.5625) )
			{
				lp.width = screenWidth;
				lp.height = (int) (screenWidth * 0.5625);
			} else {
				lp.width = (int) (screenHeight * 1.7778);
				lp.height = screenHeight;
			}
			System.out.println(lp.width+lp.height+screenWidth+screenHeight);
		} else if (scale == 1) {
			// Same rule with 0.75 and 1.3333 (3:4 and 4:3).
			if (screenHeight > (screenWidth * 0.75) )
				{
				lp.width = screenWidth;
				lp.height = (int) (screenWidth * 0.75);
			} else {
				lp.width = (int) (screenHeight * 1.3333);
				lp.height = screenHeight;
				}
		} else if (scale == 2 )
		{							
			// With no known video size, mode 2 leaves the layout params as they were.
			if (0 != mVideoWidth && 0 != mVideoHeight)
			{	
				
				// Fits the side with the smaller screen-to-video ratio, keeping the video's
				// aspect.
				if (((float)screenWidth / (float)mVideoWidth > (float)screenHeight / (float)mVideoHeight))
				{
					lp.width = (int) ((float)mVideoWidth * ((float)screenHeight / (float)mVideoHeight));
					lp.height =screenHeight; 
				}
				else 
				{
					lp.width = screenWidth;
					lp.height = (int)((float) mVideoHeight * ((float)screenWidth / (float)mVideoWidth));
				}
			}
			System.out.println(" mVideoWidth="+mVideoWidth+" mVideoHeight ="+mVideoHeight);
		}else if (scale == 3) {
			// Mode 3 stretches to the whole screen, ignoring aspect.
			lp.width = screenWidth;

			lp.height = screenHeight;
		}
		System.out.println("screenWidth ="+screenWidth+"screenHeight = " +screenHeight);
		System.out.println(" lp.width="+lp.width+" lp.height ="+lp.height);
		// The engine calls this from its own thread, and only the UI thread may lay out views.
		runOnUiThread(new Runnable() {
			public void run() {
				m_viewVideo.setLayoutParams(lp);
			}
		});
	}
	/**
	 * Source video size from SetVideoWH; mode 2 of ScreenScale ignores them while either is 0.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	public synchronized void SetVideoWH(int w,int h) {
			mVideoWidth = w;
			mVideoHeight = h;
	}
	
	/**
	 * Steps to the next scale mode and applies it at once.
	 */
	private synchronized void SetScale(){
			scale++;
			scale %= 4;
			ScreenScale();
	}
	
	// For test
	private Handler mHandler= 
	 new Handler()
		{
			// Shows sendStr as a short toast for any message it receives.
			public void handleMessage(Message msg)
			{
				Toast.makeText(RssClientActivity.this, ""+RssClientActivity.this.sendStr, Toast.LENGTH_SHORT).show();
			}
		};
		private int sendStr;
	
}
