/*
 * Robolectric tests of the event queue between the activity and the native engine. Setup waits for
 * the engine and stops the queue's thread, so each test offers events first and then decides
 * whether to start it. The lines in RssClientHost.ENGINE show which native call each event reached
 * and in what order.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventInternalQueneTest {
	private RssClientHost host;
	private EventInternalQuene queue;

	@Before
	public void start() {
		host = new RssClientHost();
		// Waits until the engine has run InitApplication before the queue is taken and stopped.
		assertTrue(host.awaitEngine("InitApplication"));
		queue = JniObjManager.eventInternalQueue;
		assertTrue(host.stopQueue());
	}

	@After
	public void destroy() {
		host.destroy();
	}

	private static int index(String call) {
		// Position of the call's line in the engine log, or -1 if it never came.
		return RssClientHost.ENGINE.indexOf("rssclientcore: " + call);
	}

	@Test
	public void normalEventsRunBeforeLowPriorityOnesAndEachKindReachesItsCall() {
		RssClientHost.ENGINE.clear();
		// The timer event is offered first but marked true, so it runs after both normal events:
		// process 8, then download 7, then timer 42.
		queue.offer(UserInput.MSG_TYPE.MSG_TIMER.getI(), 42, true);
		queue.offer(UserInput.MSG_TYPE.MSG_PROCESS.getI(), 8, false);
		queue.offer(UserInput.MSG_TYPE.MSG_DOWNLOAD.getI(), 7, false);
		queue.start();
		assertTrue(host.awaitEngine("onTimer 42"));
		assertTrue(index("process 8 depth 0") < index("onDownloadFinished 7"));
		assertTrue(index("onDownloadFinished 7") < index("onTimer 42"));
	}

	@Test
	public void paintAndClearAreHandledHere() {
		queue.start();
		RssClientHost.ENGINE.clear();
		// Codes 78 and 24 are handled inside the queue: clear makes pixel 1,1 transparent, paint
		// draws it again and calls onPaint, and neither reaches process.
		queue.offer(0, UserInput.USR_SELECT.MESSAGE_CLEAR_SCREEN.getI(), false);
		assertTrue(host.runUntil(5000, () -> 0 == host.screen().getPixel(1, 1)));
		queue.offer(0, UserInput.USR_SELECT.SELECT_ONPAINT.getI(), false);
		assertTrue(host.runUntil(5000, () -> 0 != host.screen().getPixel(1, 1)));
		assertTrue(host.awaitEngine("onPaint"));
		assertFalse(RssClientHost.engineSaid("process"));
	}

	@Test
	public void stoppingWhileTheEngineWaitsForTextEndsTheWait() {
		// getInputString blocks this thread in input mode until something ends the wait.
		Thread engine = new Thread(() -> host.activity.getInputString("", 16, ""));
		engine.start();
		assertTrue(host.runUntil(5000, queue::isInputMode));
		queue.stop();
		assertTrue(host.runUntil(5000, () -> !engine.isAlive()));
		// the marker is left for the queue's thread
		assertFalse(queue.isEmpty());
	}

	@Test
	public void theStopMarkerEndsTheThread() {
		// With the queue's thread stopped in setup, the offered event stays queued and is never
		// processed.
		queue.offer(0, 8, false);
		host.runUntil(500, () -> false);
		assertFalse(queue.isEmpty());
		assertFalse(RssClientHost.engineSaid("process 8"));
	}
}
