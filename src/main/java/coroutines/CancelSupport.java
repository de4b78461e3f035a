/*
 * Static-only helper; cancel hands the cause straight to the context's own cancel method.
 */
package coroutines;

import java.util.concurrent.CancellationException;

import execution.ExecutionContext;

/**
 * Cancels the work of a context.
 */
final class CancelSupport {

    private CancelSupport() {
    }

    static void cancel(ExecutionContext context, CancellationException cause) {
        context.cancel(cause);
    }
}
