package com.calredor.meow.requests;

import android.os.Handler;
import android.os.Message;

/**
 * Receives an ApiResponse on the thread that created the handler: code -1 goes to success, any
 * other code to fail.
 */
public abstract class ApiHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        ApiResponse response = (ApiResponse) msg.obj;
        // -1 is also what ApiResponse gives a body with no code, so such a body counts as success.
        if (response.code == -1) {
            success(response);
        } else {
            fail(response.code, response);
        }
    }

    public abstract void success(ApiResponse response);

    public abstract void fail(int codeError, ApiResponse response);
}
