/*
 * Runs one background thread per worker. The thread waits for an HttpRes pushed into a one-request
 * slot, passes it to its own HttpFetcher, and forwards completion, error and progress to the
 * download sink. The slot doubles as the busy flag: isIdle is true only while it is empty.
 * completed clears it and reports this worker's id to the work sink. push fills the slot and wakes
 * the waiting thread.
 */
package com.syvaria.webengine.net;

import android.os.SystemClock;

public class DownloadWorker {
	private Object resLocker = new Object();
	private Thread worker = null;
	private HttpRes res = null;
	private int identifier = -1;
	private Downloader.IDownloadWorkSink sink = null;
	private Downloader.IDownloadResSink downloadSink = null;
	private HttpFetcher fetcher ;
	
	DownloadWorker(int key, Downloader.IDownloadWorkSink sink, Downloader.IDownloadResSink dlSink) {
		this.identifier = key;
		this.sink = sink;
		this.downloadSink = dlSink;
		
		fetcher = new HttpFetcher();
		
		// The loop this thread runs has no exit condition.
		worker = new Thread(downloadTask, "download-worker-" + key);
		worker.start();
	}
	
	public void push(HttpRes res) {
		synchronized (resLocker) {
			this.res = res;
			resLocker.notify();
		}
	}
	
	public boolean isIdle() {
		synchronized (resLocker) {
			return (res == null);
		}
	}
	
	private void completed() {
		synchronized (resLocker) {
			res = null;
		}
		if (null != sink) {
			sink.completed(identifier);
		}
	}
	
	private Runnable downloadTask = new Runnable() {
		@Override
		public void run() {
			int sleepTime = 0;
			while (true) {
				try {
					if (sleepTime > 0) {
						SystemClock.sleep(sleepTime);
						sleepTime = 0;
					}
					
					final HttpRes tRes;
					synchronized (resLocker) {
						// Waiting in a loop stops a spurious wakeup from going ahead with an empty
						// slot; res is copied but left set, so isIdle stays false until completed
						// runs.
						while (res == null) {
							resLocker.wait();
						}
						tRes = res;
					}
					
					HttpFetcher.IHttpCallback callback = new HttpFetcher.IHttpCallback() {
						public void completed(HttpContent content) {
							downloadSink.succeed(tRes, content);
						}

						public void error(Exception e) {
							// The exception is not passed on, so every failure reaches the sink as
							// code -1.
							int errorCode = -1;
							downloadSink.failed(tRes, errorCode);
						}

						public void progress(int totalContentSize,
								int downloadSize) {
							downloadSink.progress(tRes, totalContentSize, downloadSize);
						}
					};
					fetcher.request(tRes, callback);
				} catch (Exception e) {
					// After any exception the next pass sleeps 1000 ms before waiting for more
					// work.
					sleepTime = 1000;
				} finally {
					// Because this runs in finally, the slot is cleared and the sink notified on
					// every pass, whether it succeeded or failed.
					completed();
				}
			}
		}
	};
}
