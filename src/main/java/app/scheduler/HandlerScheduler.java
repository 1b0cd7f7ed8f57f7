/*
 * An RxJava Scheduler that runs work on the thread of an Android Handler. scheduleDirect posts
 * tasks straight to the handler. Each worker sends Messages tagged with itself, so that disposing
 * the worker removes all of its pending tasks in one call. Every task is wrapped in a
 * ScheduledRunnable, which is also the Disposable handed back and removes itself from the queue
 * when disposed. Exceptions thrown by a task go to RxJavaPlugins and then to the running thread's
 * uncaught-exception handler.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Message;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Scheduler;

final class HandlerScheduler extends Scheduler {

    private final Handler handler;

    HandlerScheduler(Handler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new HandlerWorker(handler);
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        if (run == null) throw new NullPointerException("run == null");
        if (unit == null) throw new NullPointerException("unit == null");

        // Lets any registered RxJava hook wrap the task before it is queued.
        run = RxJavaPlugins.onSchedule(run);

        final ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
        // Negative delays are clamped to zero, so a delay of -5 seconds runs as soon as possible.
        handler.postDelayed(scheduled, Math.max(0L, unit.toMillis(delay)));
        return scheduled;
    }

    private static final class HandlerWorker extends Scheduler.Worker {
        private final Handler handler;

        /**
         * Volatile so that a dispose on another thread is seen by schedule.
         */
        private volatile boolean disposed;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public Disposable schedule(Runnable runnable, long delay, TimeUnit unit) {
            if (runnable == null) throw new NullPointerException("run == null");
            if (unit == null) throw new NullPointerException("unit == null");

            // Once disposed, the worker queues nothing and returns an already-disposed handle.
            if (disposed) {
                return Disposables.disposed();
            }

            runnable = RxJavaPlugins.onSchedule(runnable);

            final ScheduledRunnable scheduled = new ScheduledRunnable(handler, runnable);

            final Message message = Message.obtain(handler, scheduled);
            // The worker is the message token that removeCallbacksAndMessages(this) in dispose
            // matches.
            message.obj = this;
            handler.sendMessageDelayed(message, Math.max(0L, unit.toMillis(delay)));

            // Re-check disposed state for removing in case we were racing a call to dispose().
            if (disposed) {
                // Covers a dispose that ran between the first check and the send, which could
                // otherwise miss this message.
                handler.removeCallbacks(scheduled);
                return Disposables.disposed();
            }

            return scheduled;
        }

        @Override
        public void dispose() {
            disposed = true;
            // Removes every pending message whose token is this worker.
            handler.removeCallbacksAndMessages(this);
        }
    }

    private static final class ScheduledRunnable implements Runnable, Disposable {

        private final Handler handler;

        private final Runnable delegate;

        private volatile boolean disposed;

        ScheduledRunnable(Handler handler, Runnable delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void dispose() {
            disposed = true;
            // Drops the task if it is still queued; a task that is already running is not
            // interrupted.
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            try {
                delegate.run();
            } catch (Throwable t) {
                // Failures are reported to the global RxJava handler and then to the thread's
                // handler, which on the main thread normally ends the process.
                IllegalStateException ex = new IllegalStateException("Fatal Exception thrown on Scheduler.", t);
                RxJavaPlugins.onError(ex);
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, ex);
            }
        }
    }
}
