package com.syvaria.webengine.net;

import java.util.LinkedList;

/**
 * A pool of DownloadWorkers: queued resources go to the next idle worker; results go to the sink.
 */
public class Downloader {
	public interface IDownloadWorkSink {
		void completed(int workerKey);
	}

	public interface IDownloadResSink {
		void succeed(HttpRes res, HttpContent content);

		void failed(HttpRes res, int err);

		void progress(HttpRes res, int total, int done);
	}

	private final LinkedList<HttpRes> mQueue = new LinkedList<HttpRes>();
	private final DownloadWorker[] mWorkers;

	public Downloader(int workerCount, IDownloadResSink sink) {
		IDownloadWorkSink workSink = new IDownloadWorkSink() {
			@Override
			public void completed(int workerKey) {
				dispatch();
			}
		};
		mWorkers = new DownloadWorker[workerCount];
		for (int i = 0; i < workerCount; i++) {
			mWorkers[i] = new DownloadWorker(i, workSink, sink);
		}
	}

	public void download(HttpRes res) {
		synchronized (mQueue) {
			mQueue.add(res);
		}
		dispatch();
	}

	/** Fetches on the calling thread; returns the HTTP status, or -1. */
	public int syncDownload(HttpRes res, HttpContent content) {
		return new HttpFetcher().syncRequest(res, content);
	}

	private void dispatch() {
		synchronized (mQueue) {
			for (DownloadWorker worker : mWorkers) {
				if (!mQueue.isEmpty() && worker.isIdle()) {
					worker.push(mQueue.poll());
				}
			}
		}
	}
}
