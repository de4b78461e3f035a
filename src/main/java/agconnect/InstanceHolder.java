/*
 * Abstract holder that creates one DefaultInstanceHolder when the class loads and declares a
 * no-argument Callback interface.
 */
package agconnect;

import provider.DefaultInstanceHolder;

public abstract class InstanceHolder {

    private static final InstanceHolder instance = new DefaultInstanceHolder();

    public interface Callback{

        void run();
    }

}
