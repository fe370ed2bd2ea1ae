package com.garrorel.android.internal;

import java.util.Map;

/**
 * The caller's parameters of an ad request, sent with the form body by
 * {@link AdLoader#createRequestParams}.
 */
public abstract class RequestParams {
    /** May be null. */
    final Map<String, String> params;

    /**
     * Keys here replace device values of the same name in the form body.
     */
    RequestParams(Map<String, String> params) {
        this.params = params;
    }
}
