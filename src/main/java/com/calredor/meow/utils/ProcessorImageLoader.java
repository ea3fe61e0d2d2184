/*
 * Volley ImageLoader that adds nothing and passes the queue and cache to the parent.
 */
package com.calredor.meow.utils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class ProcessorImageLoader extends ImageLoader {

    public ProcessorImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
