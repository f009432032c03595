/*
 * Runs requests one at a time on a single background thread and delivers each outcome on the main
 * thread. add records a request in current and queues it in waiting. The worker takes requests in
 * arrival order, skips canceled ones, runs the rest against the shared ApiConnection and posts
 * their delivery. A request leaves current only when its delivery runs or it is skipped, so cancel
 * can still reach a request that is executing.
 */
package cn.com.lorvatix.sdk.hke;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.com.lorvatix.sdk.hke.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 请求队列：在一个工作线程中依次执行请求，在主线程把结果或错误交给请求的监听
 */
class RequestQueue {

    private final ApiConnection connection;
    /**
     * Bound to the main looper, so the deliveries posted here run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<Request<?>> waiting = new LinkedBlockingQueue<>();
    /** 已加入、尚未交付结果的请求 */
    private final List<Request<?>> current = new ArrayList<>();
    /**
     * Names the one live worker; a dispatch loop that finds another thread here stops.
     */
    private volatile Thread dispatcher;

    RequestQueue(ApiConnection connection) {
        this.connection = connection;
    }

    /**
     * 启动工作线程；已启动时先停止
     */
    synchronized void start() {
        // Stopping first leaves only one worker taking from waiting. The old thread quits after
        // its current request, because dispatcher no longer names it.
        stop();
        dispatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        }, "HKERequestQueue");
        dispatcher.start();
    }

    /**
     * 停止工作线程，未执行的请求留在队列中
     */
    synchronized void stop() {
        if (dispatcher != null) {
            // The interrupt wakes a worker that is blocked in take so it can exit.
            dispatcher.interrupt();
            dispatcher = null;
        }
    }

    /**
     * 加入请求
     *
     * @param request 请求
     * @return 该请求
     */
    <T> Request<T> add(Request<T> request) {
        synchronized (current) {
            current.add(request);
        }
        waiting.add(request);
        return request;
    }

    /**
     * 取消标记为tag的请求
     *
     * @param tag 标记
     */
    void cancel(Object tag) {
        // tag must not be null, because equals is called on it; requests whose tag was never set
        // never match.
        synchronized (current) {
            for (Request<?> request : current) {
                if (tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * 取消全部请求
     */
    void cancelAll() {
        synchronized (current) {
            for (Request<?> request : current) {
                request.cancel();
            }
        }
    }

    private void dispatch() {
        while (dispatcher == Thread.currentThread()) {
            Request<?> request;
            try {
                request = waiting.take();
            } catch (InterruptedException e) {
                return;
            }
            // A request canceled before its turn is dropped without calling perform, and neither
            // listener is called.
            if (request.isCanceled()) {
                finish(request);
            } else {
                execute(request);
            }
        }
    }

    private <T> void execute(final Request<T> request) {
        long start = SystemClock.elapsedRealtime();
        try {
            final T response = request.perform(connection);
            post(request, new Runnable() {
                @Override
                public void run() {
                    request.deliverResponse(response);
                }
            });
        } catch (HKEException | RuntimeException e) {
            // Runtime exceptions are wrapped as ERROR_INTERNAL so they also reach the error
            // listener; the elapsed time covers the whole perform call.
            final HKEException error = e instanceof HKEException ? (HKEException) e
                    : new HKEException(Constants.ERROR_INTERNAL, e);
            error.setNetworkTimeMs(SystemClock.elapsedRealtime() - start);
            post(request, new Runnable() {
                @Override
                public void run() {
                    request.deliverError(error);
                }
            });
        }
    }

    /**
     * 在主线程交付，请求此前被取消时不交付
     */
    private void post(final Request<?> request, final Runnable delivery) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // finish comes before the cancel check, so canceled requests still leave current.
                finish(request);
                if (!request.isCanceled()) {
                    delivery.run();
                }
            }
        });
    }

    private void finish(Request<?> request) {
        synchronized (current) {
            current.remove(request);
        }
    }
}
