// Stand-in for the uni-app runtime's page instance: the host activity's context, and global events
// handed to whoever plays the JS side.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> js;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> js) {
        this.context = context;
        this.js = js;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> data) {
        js.accept(eventName, data);
    }
}
