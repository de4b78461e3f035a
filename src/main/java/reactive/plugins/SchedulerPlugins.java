/*
 * Produces RxJava schedulers through optional hooks. initScheduler builds a scheduler from a
 * Callable, either directly or through an init handler. wrapScheduler passes an existing scheduler
 * through a second handler. Both handler fields are volatile, and this class never assigns them,
 * so here they stay null and each call takes the direct route. Each public method reads the field
 * into a local once, so a concurrent change cannot make the null check and the call see different
 * handlers.
 */
package reactive.plugins;

import io.reactivex.Scheduler;

import java.util.concurrent.Callable;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.functions.Function;

public final class SchedulerPlugins {

    private static volatile Function<Callable<Scheduler>, Scheduler> schedulerInitHandler;
    private static volatile Function<Scheduler, Scheduler> schedulerHandler;

    /**
     * Exceptions.propagate rethrows runtime exceptions and errors unchanged and wraps checked
     * exceptions in a RuntimeException, so callers never see a checked exception.
     */
    static <T, R> R applyHandler(Function<T, R> handler, T value) {
        try {
            return handler.apply(value);
        } catch (Throwable ex) {
            throw Exceptions.propagate(ex);
        }
    }

    static Scheduler applySchedulerHandler(Function<Callable<Scheduler>, Scheduler> handler, Callable<Scheduler> scheduler) {
        Scheduler v = applyHandler(handler, scheduler);
        // A handler that yields null fails immediately here rather than later when the scheduler
        // is used.
        if (v == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return v;
    }

    static Scheduler callScheduler(Callable<Scheduler> scheduler) {
        try {
            Scheduler v = scheduler.call();
            if (v == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return v;
        } catch (Throwable ex) {
            throw Exceptions.propagate(ex);
        }
    }

    public static Scheduler initScheduler(Callable<Scheduler> schedulerCallable) {
        if (schedulerCallable == null) {
            throw new NullPointerException("scheduler == null");
        }
        Function<Callable<Scheduler>, Scheduler> f = schedulerInitHandler;
        if (f == null) {
            return callScheduler(schedulerCallable);
        }
        return applySchedulerHandler(f, schedulerCallable);
    }

    public static Scheduler wrapScheduler(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        Function<Scheduler, Scheduler> f = schedulerHandler;
        if (f == null) {
            // With no handler set, the very same scheduler object comes back.
            return scheduler;
        }
        return applyHandler(f, scheduler);
    }
}
