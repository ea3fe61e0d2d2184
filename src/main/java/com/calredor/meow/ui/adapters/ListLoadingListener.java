/*
 * Callbacks for a list load: start, error with the failed request, finish.
 */
package com.calredor.meow.ui.adapters;

import com.calredor.meow.requests.ApiRequest;

public interface ListLoadingListener {
    public void onLoadingStart();

    public void onLoadingError(ApiRequest request);

    public void onLoadingFinish();
}
