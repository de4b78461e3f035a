/*
 * A screen as its presenter needs it: the Context it runs in.
 */
package app.base;

import android.content.Context;

public interface BaseView {

    Context getContext();
}
