package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback (no registry serves the runtime): invoke hands a
 * result to JS once; invokeAndKeepAlive keeps the callback usable for later results.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
