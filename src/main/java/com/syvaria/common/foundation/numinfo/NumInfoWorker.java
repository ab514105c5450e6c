/*
 * Looks up information for phone numbers through NumBiz. It first makes a direct lookup with the
 * last argument false, and when that returns the NON_ALREADY marker it repeats the lookup with
 * true on a background thread started on demand. Queued Wanted entries are polled by the worker,
 * filled in and posted back to the main thread, where they update a MyTextView or call a geocode
 * callback. The queue also serves as the lock for the worker field, so add, stop and the worker's
 * idle exit agree on whether a thread is running.
 */
package com.syvaria.common.foundation.numinfo;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.syvaria.common.foundation.numinfo.provider.NumBiz;
import com.syvaria.common.util.PhoneLocaleFinder;
import com.syvaria.common.widget.MyTextView;
import com.syvaria.home.SyvariaApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class NumInfoWorker {

    /**
     * How long the worker waits on an empty queue before it tries to exit: 30000 ms, that is 30
     * seconds.
     */
    public static final int IDLE_TIME_IN_MILLISECONDS = 30000;

    private static NumInfoWorker instance;

    private static Object instanceLocker = new Object();

    private Context mContext;

    public static void fill(Context context, String number, TextView infoView) {
        NumInfoWorker n = getInstance(context);
        String tried = n.tryGetLocation(number);
        // The NON_ALREADY marker means there is no result yet: the view is cleared, tagged with
        // the number, and a background lookup is queued.
        if (tried == "NON_ALREADY") {
            infoView.setText(null);

            // The cast requires infoView to be a MyTextView. The attached number lets the later
            // result check that the view has not since been attached to another number.
            MyTextView tmp = (MyTextView) infoView;
            tmp.setAttach(number);

            n.add(new Wanted(number, tmp));
        } else {
            infoView.setText(tried);
        }
    }

    public static void fill(Context context, String number,
            PhoneLocaleFinder.IGeocodeCallback callback) {
        NumInfoWorker n = getInstance(context);
        String tried = n.tryGetLocation(number);
        if (tried == "NON_ALREADY") {
            n.add(new WantedNew(number, callback));
        } else {
            // When a result is already available, the callback runs synchronously on the caller's
            // thread instead of on the main thread.
            callback.onCompleted(number, tried);
        }
    }

    private NumInfoWorker(Context context) {
        this.mContext = context;
    }

    public String tryGetLocation(String number) {
        return NumBiz.getInstance(this.mContext).getInfoByNumber(1, number,
                false);
    }

    /**
     * Double-checked lazy creation; only the first caller's context is kept, and later contexts
     * are ignored.
     */
    public static NumInfoWorker getInstance(Context context) {
        if (NumInfoWorker.instance == null) {
            synchronized (NumInfoWorker.instanceLocker) {
                if (NumInfoWorker.instance == null) {
                    NumInfoWorker.instance = new NumInfoWorker(context);
                }
            }
        }
        return NumInfoWorker.instance;
    }

    /**
     * Queues the STOP sentinel under the queue lock and waits for the running worker to exit, or
     * returns at once if no worker exists. Entries queued before STOP are still processed first.
     */
    public void stop() throws InterruptedException {
        Thread running;
        synchronized (this.queue) {
            running = this.worker;
            if (running == null) {
                return;
            }
            this.queue.add(this.STOP);
        }
        running.join();
    }

    private final BlockingQueue<Wanted> queue = new LinkedBlockingQueue<Wanted>();

    /**
     * The entry is queued before the lock is taken. LOAD's idle check holds the same lock, so it
     * either sees the new entry and keeps running, or it has already cleared worker and a new
     * thread is started here.
     */
    private void add(Wanted wanted) {
        this.queue.add(wanted);
        synchronized (this.queue) {
            if (this.worker == null) {
                // Thread names get an increasing suffix that starts at 1024, so the first thread
                // is numinfoworker-1024 and the next is numinfoworker-1025.
                this.worker = new Thread(this.LOAD, "numinfoworker-"
                        + (this.idMaker++));
                this.worker.start();
            }
        }
    }

    private Thread worker;
    private int idMaker = 1024;
    /**
     * Sentinel that LOAD compares by identity; its null number and null view are never used.
     */
    private final Wanted STOP = new Wanted(null, null);

    // Worker loop: looks up queued numbers and exits once idle with an empty queue
    private final Runnable LOAD = new Runnable() {
        public void run() {
            Thread current = Thread.currentThread();
            while (true) {
                try {
                    LOOPER_SECTION: while (true) {
                        Wanted wanted = null;
                        try {
                            // Waits up to 30 seconds. An interrupt is swallowed and handled like a
                            // timeout that returned no entry.
                            wanted = NumInfoWorker.this.queue.poll(
                                    IDLE_TIME_IN_MILLISECONDS,
                                    TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ex) {
                        }
                        if (wanted != null) {
                            if (NumInfoWorker.this.STOP == wanted) {
                                return;
                            }

                            // info may stay null. A null result leaves a MyTextView unchanged, but
                            // a geocode callback receives it as it is.
                            wanted.info = NumBiz
                                    .getInstance(NumInfoWorker.this.mContext)
                                    .getInfoByNumber(1, wanted.number, true);

                            SyvariaApplication.getInstance().runOnMainThread(
                                    wanted);

                            continue LOOPER_SECTION;
                        }
                        // The thread exits only if the queue is still empty while it holds the
                        // lock that add uses, and it clears worker only if worker still refers to
                        // this thread.
                        synchronized (NumInfoWorker.this.queue) {
                            if (NumInfoWorker.this.queue.size() == 0) {
                                if (NumInfoWorker.this.worker == current) {
                                    NumInfoWorker.this.worker = null;
                                }
                                return;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // Any error, including one from a lookup, is logged and the outer loop resumes
                    // polling, so one bad entry does not end the thread.
                    Log.d("NumInfoWorker", "getter error", ex);
                }
            }
        }
    };

    /**
     * A queued entry that also acts as the main-thread Runnable; the worker writes info before
     * posting it.
     */
    static class Wanted implements Runnable {
        protected String info = null;
        public final String number;
        private final MyTextView infoView;

        Wanted(String number, MyTextView infoView) {
            this.number = number;
            this.infoView = infoView;
        }

        @Override
        public void run() {
            // The view is updated only if its attached number is the same String instance this
            // entry was created with, so a view reattached to another number keeps that number's
            // text.
            if (this.info != null
                    && this.infoView.getAttach() == this.number) {
                this.infoView.setText(this.info);
            }
        }
    }

    static final class WantedNew extends Wanted {

        private PhoneLocaleFinder.IGeocodeCallback callback;

        WantedNew(String number, PhoneLocaleFinder.IGeocodeCallback callback) {
            super(number, null);
            this.callback = callback;
        }

        /**
         * Replaces the view update with the callback, which runs on the main thread and receives
         * info even when the lookup returned null.
         */
        public void run() {
            if (callback != null) {
                callback.onCompleted(number, info);
            }
        }
    }
}
