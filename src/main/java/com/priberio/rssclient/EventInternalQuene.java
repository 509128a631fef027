/*
 * Holds events, each a (what, arg1) pair, in two FIFO queues; poll and peek read the normal queue
 * first and fall back to the low-priority one. start() launches a thread that takes events one by
 * one and sends them to JniObjManager.nativeObj or the surface view until it reads the
 * MSG_STOPQUENE marker that stop() queues. myLoop is a second loop run on the caller's own thread,
 * which keeps polling while input mode or modal mode is on. Both loops poll the same queues, so
 * each event goes to whichever loop takes it first.
 */
package com.priberio.rssclient;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class EventInternalQuene {
	/**
	 * While true, myLoop keeps dispatching; event 77, SELECT_RETURN and stop() clear it.
	 */
	private boolean modalMode = false;
	/**
	 * While true, myLoop sends events to handleInputModeMessage instead of handleMessage.
	 */
	private boolean inputMode = false;
	/**
	 * Loop condition of the event thread, which sets it to true itself when it exits.
	 */
	private boolean bStopped = false;

	private class EventInternal{
		int what;
		int arg1;
	}	
	private Thread eventThread;
	private Queue<EventInternal> queue = new LinkedList<EventInternal>();
	private Queue<EventInternal> low_queue = new LinkedList<EventInternal>();
    
	private RssClientSurfaceView myView;

    public EventInternalQuene(RssClientSurfaceView view)
    {
    	myView = view;
    }

    // Returns true if both the normal and the low priority queue are empty
    public boolean isEmpty()
    {
        // Locks only the queue monitor, not the instance, unlike the other accessors.
        synchronized(queue)
        {
            return queue.isEmpty() && low_queue.isEmpty();
        }
    }
    
    public synchronized void SetInputMode(boolean mode){
    	inputMode = mode;
    }
    
    public synchronized void SetMode(boolean mode){
    	modalMode =  mode;
    }
    
    public synchronized boolean isModalMode(){
    	return modalMode;
    }
    public synchronized boolean isInputMode(){
    	return inputMode;
    }
    
    
    /**
     * bLow true places the event in the low-priority queue.
     */
    public synchronized void offer(int what, int arg1, boolean bLow)
    {
    	synchronized(queue) {
			EventInternal event = new EventInternal();
			event.what = what;
			event.arg1 = arg1;
			if(bLow){
				low_queue.offer(event);
			}else{
				queue.offer(event);
			}
    	}
    }
    
    public synchronized void clear()
    {
    	synchronized(queue)
    	{
    		queue.clear();
    		low_queue.clear();
    	}
    }
    
    /**
     * Returns null only when both queues are empty.
     */
    public synchronized EventInternal poll()
    {
    	synchronized(queue) {
            if(queue.isEmpty())
            	return low_queue.poll();
            else
            	return queue.poll();
		}
    }

    public synchronized EventInternal peek()
    {
    	synchronized(queue) {
    		if(queue.isEmpty())
    			return low_queue.peek();
    		else
    			return queue.peek();
		}
    }
    
    /**
     * Code 24 repaints through onPaint and updateDisplay, 77 leaves modal mode, and 78 clears the
     * screen. Any other code goes to process, and SELECT_RETURN also leaves modal mode first.
     */
    private void handleMessage(EventInternal event){
	    RssClientNative Obj = JniObjManager.nativeObj;
	    
		int iWhat = event.what;
		int iArg = event.arg1;
		if(UserInput.MSG_TYPE.MSG_PROCESS.getI() == iWhat){
			switch (iArg){ 
				case 24:
					JniObjManager.nativeObj.onPaint();
					myView.updateDisplay();
					break;
				case 77:
					SetMode(false); 
					break;
				case 78:
					myView.clearScreen();
					break;
				default:
					if((iArg == UserInput.USR_SELECT.SELECT_RETURN.getI())) {
							SetMode(false);
					}
					Obj.process(iArg);
			}
		}
		else if(UserInput.MSG_TYPE.MSG_TIMER.getI() == iWhat){	
			Obj.onTimer(iArg);
		}
		else if(UserInput.MSG_TYPE.MSG_DOWNLOAD.getI() == iWhat) {
			Obj.onDownloadFinished(iArg);
		}
		else if(UserInput.MSG_TYPE.MSG_STOPQUENE.getI() == iWhat) {
			// the stop marker is put back for the queue's thread; stop() has left modal mode
			offer(iWhat, iArg, false);
		}
    }
    
    /**
     * While in input mode, only key 6 and the stop marker have an effect. Every other event is
     * taken off the queue and dropped.
     */
    private void handleInputModeMessage(EventInternal event){
		int iWhat = event.what;
		int iArg = event.arg1;
		if(UserInput.MSG_TYPE.MSG_PROCESS.getI() == iWhat){
			switch (iArg){ 
			case 6: 
				SetInputMode(false);
				break;
			}
		}
		else if(UserInput.MSG_TYPE.MSG_STOPQUENE.getI() == iWhat) {
			// stopping ends input mode, and the marker is put back for the queue's thread
			SetInputMode(false);
			offer(iWhat, iArg, false);
		}
    }
    
    /**
     * Blocks the calling thread, retrying at once whenever the queue is empty. Input mode is
     * checked before modal mode, so the loop keeps running in input mode even after modal mode is
     * off.
     */
    public void myLoop(String ignoreKeys) {

        EventInternal event;
		while (true) {
			if (isInputMode() == true) {
				event = poll();
				if (event == null) {
					try {
						Thread.sleep(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				handleInputModeMessage(event);
				continue;
			}

			// Returning here hands any remaining events back to the event thread.
			if (isModalMode() == false) {
				return;
			}
			event = poll();
			if (event != null) {
				handleMessage(event);
			} else {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}


    /**
     * Each call creates and starts a new thread and resets bStopped.
     */
    public void start() {
    	bStopped = false;
    	eventThread = new Thread(new Runnable() {
			public void run()
            {      
				RssClientNative Obj = JniObjManager.nativeObj;
    		    while(bStopped == false)
    		    {   	
    		    	EventInternal event = poll();
    		    	if(event == null){
                		try {
    						Thread.sleep(0);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
                		continue;
                	}
    		    	
    				int iWhat = event.what;
    				int iArg = event.arg1;
    				if(UserInput.MSG_TYPE.MSG_PROCESS.getI() == iWhat){
    					switch (iArg){
    					// Unlike handleMessage, code 77 is a no-op here, and SELECT_RETURN has no
    					// special handling.
    					case 77:
    						break;
    					case 24:
    	                	JniObjManager.nativeObj.onPaint();
    	                	myView.updateDisplay();
    	                	break;
    					case 78:
    	                	myView.clearScreen();
    	                	break;
    					default:
    						Obj.process(iArg);
    					}
    				}				
    				else if(UserInput.MSG_TYPE.MSG_TIMER.getI() == iWhat){	
    					Obj.onTimer(iArg);
    				}
    				else if(UserInput.MSG_TYPE.MSG_DOWNLOAD.getI() == iWhat) {
    					Obj.onDownloadFinished(iArg);
    				}
    				else if(UserInput.MSG_TYPE.MSG_STOPQUENE.getI() == iWhat) {
    					Log.i("(rssclient)", "EventInternalQuene stopping---");
    					// Leaves the while loop, so the thread ends without taking any further
    					// events.
    					break;
    				}
    				
    		    }
    		    bStopped = true;
    		    Log.i("(rssclient)", "EventInternalQuene stopping+++");
            }
		});
		eventThread.start();
	}
    
    /**
     * Leaving modal mode first makes a running myLoop return. The marker goes in the normal queue,
     * so it is handled after the normal events already queued but before any low-priority ones.
     */
    public void stop() {
        Log.i("(rssclient)", "+EventInternalQuene stopping+");
    	if(isModalMode() == true)
			SetMode(false);
    	offer(UserInput.MSG_TYPE.MSG_STOPQUENE.getI(), 0, false);
        Log.i("(rssclient)", "+EventInternalQuene stopped+");		
	}    
    
}
