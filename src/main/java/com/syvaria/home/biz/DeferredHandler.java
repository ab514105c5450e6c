package com.syvaria.home.biz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.LinkedList;

/**
 * Runs queued runnables on the main thread one per message, so input is handled between them.
 * A runnable given to postIdle waits until the main thread has nothing else to do.
 */
public class DeferredHandler {

	private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
	private final MessageQueue mMessageQueue = Looper.getMainLooper().getQueue();
	private final Impl mHandler = new Impl();

	private class Impl extends Handler implements MessageQueue.IdleHandler {
		Impl() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Runnable r;
			synchronized (mQueue) {
				if (mQueue.isEmpty()) {
					return;
				}
				r = mQueue.removeFirst();
			}
			r.run();
			synchronized (mQueue) {
				scheduleNextLocked();
			}
		}

		@Override
		public boolean queueIdle() {
			handleMessage(null);
			return false;
		}
	}

	private static class IdleRunnable implements Runnable {
		private final Runnable mRunnable;

		IdleRunnable(Runnable r) {
			mRunnable = r;
		}

		@Override
		public void run() {
			mRunnable.run();
		}
	}

	public void post(Runnable r) {
		synchronized (mQueue) {
			mQueue.add(r);
			if (mQueue.size() == 1) {
				scheduleNextLocked();
			}
		}
	}

	public void postIdle(Runnable r) {
		post(new IdleRunnable(r));
	}

	/** Drops every runnable not yet run. */
	public void cancel() {
		synchronized (mQueue) {
			mQueue.clear();
		}
	}

	private void scheduleNextLocked() {
		if (!mQueue.isEmpty()) {
			if (mQueue.getFirst() instanceof IdleRunnable) {
				mMessageQueue.addIdleHandler(mHandler);
			} else {
				mHandler.sendEmptyMessage(1);
			}
		}
	}
}
