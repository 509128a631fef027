/*
 * Static fields give shared access to the native bridge and other subsystem objects, while each
 * instance holds slot tables filled by just one of its three constructors: image handler slots,
 * graphics slots, or timer and download slots. A graphics slot pairs a Canvas with the ARGB_8888
 * Bitmap it draws into. A timer slot maps a task id to a one-shot TimerTask on one Timer; when it
 * fires, a Message carrying the id goes to the Handler, which also receives postMessage input. In
 * the id arrays -1 marks a free slot, and arrays from another constructor stay null.
 */
package com.priberio.rssclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class JniObjManager
{
	public static RssClientNative nativeObj;
	public static BBMediaPlayer m_player;
	public static RssClientGraphic m_graphics;
	public static RssClientPackageManager m_packageManager;
	public static RssClientDatabase friendDB;
	public static RssClientScritFunction m_scritFunctionObj;
	public static EventInternalQuene eventInternalQueue;
	
	private int m_GraphicsCount;
	private Canvas[] m_CanvasArray;
	private Bitmap[] m_BitmapArray;
	private int m_iTaskCount;
	private Handler m_taskHandler;
	private TimerTask[] m_taskArray;
	private Timer m_timer;
	private int[] m_taskID;
	private int[] m_taskPeriod;
	public int m_idownloadlistLength;
	public int[] m_downloadlist;
	public long[] m_downloadID;
	private int m_imghandlercount;
	public Bitmap[] m_BitmapImage;
	public int[] m_ihandlerIndex;

	/**
	 * Every image slot starts with no bitmap and handler index -1.
	 */
	public JniObjManager(String bitmapstring,int imghandlercount, int mScreenWidth,int i)
	{
		m_imghandlercount=imghandlercount;
		m_BitmapImage=new Bitmap[m_imghandlercount];
		m_ihandlerIndex=new int[m_imghandlercount];
		for (int k=0;k<m_imghandlercount; k+=1)
		{
			m_BitmapImage[k]=null;
			m_ihandlerIndex[k]=-1;
		}
	}
	
	public JniObjManager(int graphicsCount){
		m_GraphicsCount = graphicsCount;
		m_CanvasArray = new Canvas[m_GraphicsCount];
		m_BitmapArray = new Bitmap[m_GraphicsCount];
		for(int i = 0; i < m_GraphicsCount; i++){
			m_CanvasArray[i] = null;
			m_BitmapArray[i] = null;
		}
	}
	
	/**
	 * No bounds check; an index outside 0 to graphicsCount-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Canvas getCanvasByIndex(int index){
		return m_CanvasArray[index]; 
	}
	
	public Bitmap getBitmapByIndex(int index){
		return m_BitmapArray[index];
		
	}

	// Slot 0 is never handed out; returns the index of the new graphics object or -1
	public int CreateGraphicsObjByIndex(int width, int height)
	{
		int ret=-1;
		// First fit from index 1: with graphicsCount 4 and slots 1 and 2 taken, it returns 3; if
		// all are taken it returns -1.
		for(int i = 1; i < m_GraphicsCount; i++){
			if(m_BitmapArray[i] != null)
				continue;
			m_BitmapArray[i]=Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
			m_CanvasArray[i]=new Canvas(m_BitmapArray[i]);
			// Clears the new bitmap to fully transparent pixels.
			m_CanvasArray[i].drawColor(0,PorterDuff.Mode.CLEAR);
			ret = i;
			break;
		}
		return ret;
		
	}

	// iscreat: 2 releases the slot, 1 recreates it, otherwise creates it only if empty
	public void SetCanvasByIndex(int index, Canvas c,int width, int height, int iscreat)
	{
		if(2 == iscreat)
		{
			m_CanvasArray[index]=null;
			// recycle frees the pixel memory, so no Canvas still holding this bitmap may draw
			// afterwards.
			if( null != m_BitmapArray[index])
				m_BitmapArray[index].recycle();
			m_BitmapArray[index]=null;
		}else if(1 == iscreat)
		{
			m_CanvasArray[index]=c;
			if( null != m_BitmapArray[index])
				m_BitmapArray[index].recycle();
			m_BitmapArray[index]=Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
			// Rebinds the passed Canvas to the new bitmap, so c must be non-null in this branch.
			m_CanvasArray[index].setBitmap(m_BitmapArray[index]);
			m_CanvasArray[index].drawColor(0,PorterDuff.Mode.CLEAR);
		}else if(m_CanvasArray[index] == null && m_BitmapArray[index] == null)
		{
			m_CanvasArray[index]=c;
			m_BitmapArray[index]=Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
			m_CanvasArray[index].setBitmap(m_BitmapArray[index]);
			m_CanvasArray[index].drawColor(0,PorterDuff.Mode.CLEAR);
		}
	}
	
	public JniObjManager(Handler handimpl,int taskcount,int downloadcount){
		m_iTaskCount = taskcount;		
		m_taskHandler = handimpl;
		m_taskArray = new TimerTask[m_iTaskCount];
		m_timer = new Timer();
		m_taskID = new int[m_iTaskCount];
		m_taskPeriod = new int[m_iTaskCount];
		int i = 0;
		for(i = 0; i < m_iTaskCount; i++){
			m_taskID[i] = -1;
			m_taskArray[i] = null;
		}
		m_idownloadlistLength=downloadcount;
		m_downloadlist=new int[m_idownloadlistLength];
		for(i = 0; i < m_idownloadlistLength; i++){
			m_downloadlist[i] = -1;
		}
		m_downloadID=new long[m_idownloadlistLength];
		for(i = 0; i < m_idownloadlistLength; i++){
			m_downloadID[i] = -1;
		}
	}
	/**
	 * The message runs on the Handler's thread with what set to MSG_PROCESS and the input in arg1.
	 */
	synchronized public void postMessage(int userinput){
		Message gmsg = new Message();
		gmsg.setTarget(m_taskHandler);
		gmsg.what = UserInput.MSG_TYPE.MSG_PROCESS.getI();
		gmsg.arg1 = userinput;
		gmsg.sendToTarget();		
	}
	// Returns the slot index used for the new task, or -1 when milliseconds <= 0
	public int createTimerTask(int taskid, int milliseconds){
		// Only a delay of zero or less cancels an existing task with this id; a positive delay
		// takes another free slot even when the id is already scheduled.
		for(int i = 0; i < m_iTaskCount; i++){
			if(taskid == m_taskID[i] && milliseconds <=0){
				deleteTimerTask(taskid);
				System.out.println("laaaaaaaaaaaaaaaaaa...........................");
				System.out.println("laaaaaaaaaaaaaaaaaa...........................");
				System.out.println("laaaaaaaaaaaaaaaaaa...........................");
				System.out.println("laaaaaaaaaaaaaaaaaa...........................");
				System.out.println("laaaaaaaaaaaaaaaaaa...........................");
				System.out.println("laaaaaaaaaaaaaaaaaa...........................");
				break;
			}
		}
		if(milliseconds > 0){
			int i;
			for(i = 0; i < m_iTaskCount; i++){
				if(-1 != m_taskID[i])
					continue;
				m_taskID[i] = taskid;
				// run finds its own slot by identity to read the current id; if the slot was
				// cleared or replaced first, the message goes out with what and arg1 left at 0.
				m_taskArray[i] = new TimerTask() {
					@Override
					public void run() {
						Message msg = new Message();
						for(int j = 0; j < m_iTaskCount; j++){
						 if(this == m_taskArray[j]){
							msg.arg1 = m_taskID[j];
							msg.what = UserInput.MSG_TYPE.MSG_TIMER.getI();
						 }
						}
						msg.setTarget(JniObjManager.this.m_taskHandler);
						msg.sendToTarget();
							
					}	
				};
				// Scheduled once, not repeating; the delay is stored so resumeTimerTask can run
				// the task again.
				m_timer.schedule(m_taskArray[i], milliseconds);
				m_taskPeriod[i] = milliseconds;
				break;
			}
			// With no free slot the loop ends at m_iTaskCount, so a full table of 8 returns 8
			// rather than -1.
			return i;
		}
		return -1;
		
	}
	/**
	 * Reschedules the first slot holding this id with its stored delay. The slot's previous task
	 * is not cancelled; if still pending, it finds no slot when it runs.
	 */
	public void resumeTimerTask(long ltaskid){
			for(int i = 0; i < m_iTaskCount; i++){
				if( ltaskid == m_taskID[i]){
					m_taskArray[i] = new TimerTask() {
						@Override
						public void run() {
							Message msg = new Message();
							for(int j = 0; j < m_iTaskCount; j++){
							 if(this == m_taskArray[j]){
								msg.arg1 = m_taskID[j];
								msg.what = UserInput.MSG_TYPE.MSG_TIMER.getI();
							 }
							}
							msg.setTarget(JniObjManager.this.m_taskHandler);
							msg.sendToTarget();
								
						}	
					};
					m_timer.schedule(m_taskArray[i], m_taskPeriod[i]);
					break;
				}
			}
	}
	/**
	 * Clears every slot holding this id; purge removes the cancelled tasks from the timer's queue.
	 */
	public void deleteTimerTask(int taskid){
		for(int i = 0; i < m_iTaskCount; i++){
			if(taskid == m_taskID[i]){
				m_taskID[i] = -1;
				m_taskArray[i].cancel();
				m_taskArray[i] = null;
				m_timer.purge();
			}
		}
	}
}
