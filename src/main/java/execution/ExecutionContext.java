package execution;

import java.util.concurrent.CancellationException;

/**
 * The context a piece of work runs in; cancelling it stops the work it carries, with the given
 * exception as the reason.
 */
public interface ExecutionContext {

    void cancel(CancellationException cause);
}
