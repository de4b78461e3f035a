/*
 * Read-only view of configuration: region, Context, package name, and string values looked up by
 * key.
 */
package agconnect;

import android.content.Context;

public interface Options {

    Region getRegion();

    Context getContext();

    String getPackageName();

    String getString(String key);
}
