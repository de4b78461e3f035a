package keyops;

import android.content.Context;

/**
 * Whatever hands the key operations the context they run in (the key service).
 */
public interface ContextProvider {

    Context getContext();
}
