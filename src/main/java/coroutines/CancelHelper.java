/*
 * Forwards a cancellation of the given execution context, with its exception, directly to
 * CancelSupport.cancel.
 */
package coroutines;

import java.util.concurrent.CancellationException;

import execution.ExecutionContext;

public final class CancelHelper {
    public static final void cancelContinuation(ExecutionContext context, CancellationException cancellationException) {
        CancelSupport.cancel(context, cancellationException);
    }
}
