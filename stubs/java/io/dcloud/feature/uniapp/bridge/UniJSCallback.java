// Stand-in for the uni-app runtime's JS callback: hands a value back to the calling JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
