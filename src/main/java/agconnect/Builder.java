/*
 * Collects settings and hands them to OptionsImpl when build is called.
 */
package agconnect;

import android.content.Context;

import config.OptionsImpl;
import interceptor.Interceptor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Builder {
    private Region region = Region.DEFAULT;
    private String appId;
    private InputStream inputStream;
    private final Map<String, String> customConfig = new HashMap<>();
    private final List<Interceptor> interceptors = new ArrayList<>();

    public Options build(Context context) {
        // Field values are read when build runs, so setInputStream must be called before build to
        // take effect. Region stays DEFAULT and the map and list stay empty, because nothing in
        // this class changes them.
        return new OptionsImpl(context, this.appId, this.region, this.inputStream, this.customConfig, this.interceptors, null);
    }

    public Builder setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }


}
