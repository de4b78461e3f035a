package app.task;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds the requests a presenter started; clear() disposes them all.
 */
public class TaskManager {

    private final CompositeDisposable tasks = new CompositeDisposable();

    public void add(Disposable disposable) {
        tasks.add(disposable);
    }

    public void clear() {
        tasks.clear();
    }
}
