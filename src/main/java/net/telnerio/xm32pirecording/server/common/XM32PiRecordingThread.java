/*
 * Gives each worker a named thread that runs its run method, a running flag for the loop to check,
 * and an optional tree of child workers. Stopping is cooperative: interrupt only clears running
 * and does not call Thread.interrupt, and the withChilds forms walk the children depth first.
 * waitThread and notifyThread use the thread object as a monitor, so a child can wake its parent.
 */
package net.telnerio.xm32pirecording.server.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for <code>Runnable</code> implementations that run in their own thread
 * and may have registered child threads.
 */
public abstract class XM32PiRecordingThread implements Runnable {
	
	public static final String THREAD_PREFIX = "XM32PiRecording-";
	
	/**
	 * the thread actually working with the <code>run()</code>-method
	 */
	protected Thread thread;
	/**
	 * indicates to the thread to keep running
	 */
	protected boolean running;
	
	private XM32PiRecordingThread parentThread;
	private final List<XM32PiRecordingThread> childThreads = new ArrayList<>();
	
	protected XM32PiRecordingThread(String threadName) {
		thread = new Thread(this, THREAD_PREFIX + threadName);
	}
	
	@Override
	public abstract void run();
	
	protected void setThreadName(String threadName) {
		thread.setName(THREAD_PREFIX + threadName);
	}
	
	public void startThread() {
		// running is set before start so that the new thread's loop sees true from its first
		// check.
		running = true;
		thread.start();
	}
	
	protected void registerChildThread(XM32PiRecordingThread childThread) {
		childThread.parentThread = this;
		childThreads.add(childThread);
	}

	public void waitThread() throws InterruptedException {
		synchronized (thread) {
			// wait must be called while holding the monitor it waits on, hence the synchronized
			// block; a notify sent while nobody is waiting is lost.
			thread.wait();
		}
	}
	
	public void notifyThread() {
		synchronized (thread) {
			thread.notify();
		}
	}
	
	public void notifyParentThread() {
		// parentThread is set only by registerChildThread and is null otherwise.
		parentThread.notifyThread();
	}
	
	public boolean isAlive() {
		return thread.isAlive();
	}
	
	public void join() throws InterruptedException {
		join(false);
	}
	
	public void join(boolean withChilds) throws InterruptedException {
		if (withChilds) {
			for (XM32PiRecordingThread child : childThreads) {
				if (child.isAlive()) {
					// Children are joined before this thread, so join(true) returns only when the
					// whole subtree has ended.
					child.join(true);
				}	
			}
		}
		thread.join();
	}

	public void interrupt() {
		interrupt(false);
	}

	public void interrupt(boolean withChilds) {
		running = false;
		if (withChilds) {
			for (XM32PiRecordingThread child : childThreads) {
				if (child.isAlive()) {
					child.interrupt(true);
				}
			}
		}
	}
	
	public void doSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) { /* ignore */}
	}
}
