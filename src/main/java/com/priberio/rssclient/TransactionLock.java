/*
 * Thin wrapper over a ReentrantLock: each getLock must be matched by a freeLock on the same
 * thread, once per time it was taken.
 */
package com.priberio.rssclient;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock around each drawing operation. The engine and the event queue draw from different
 * threads, and one thread may take it again while it holds it.
 */
public class TransactionLock {
	private final ReentrantLock lock = new ReentrantLock();

	public void getLock() {
		lock.lock();
	}

	public void freeLock() {
		// unlock throws IllegalMonitorStateException when the calling thread does not hold the
		// lock.
		lock.unlock();
	}
}
