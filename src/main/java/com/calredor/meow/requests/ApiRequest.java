/*
 * Sends API requests whose JSON body each subclass builds in toString(), and hands the reply to a
 * registered ApiHandler. exec runs on a new daemon thread and first copies App.SSID into ssid, so
 * the body always carries the session current at send time. An AddRequest goes through upload,
 * which sends its file as Base64 beside the JSON; any other request is a gzip-accepting POST to
 * Data.API_URL. If the reply has code 3, reAuth logs in again with the stored social token, saves
 * the new session and repeats the request once. The handler then gets the retried reply, or the
 * failed auth reply, as the obj of a message with what 0.
 */
package com.calredor.meow.requests;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Message;

import com.calredor.meow.App;
import com.calredor.meow.Data;
import com.calredor.meow.data.Auth;
import com.calredor.meow.ui.social.AuthToken;
import com.calredor.meow.utils.Base64;
import com.calredor.meow.utils.Debug;
import com.calredor.meow.utils.FlushedInputStream;
import com.calredor.meow.utils.Http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Базовый класс запроса
 */
public abstract class ApiRequest {
    /**
     * Идентификатор сессии пользователя
     */
    public String ssid = "";
    /**
     * If no handler is set, exec still sends the request but drops the reply, and no reAuth
     * happens.
     */
    private ApiHandler mHandler = null;
    /**
     * Kept only for reAuth, which needs it to build the auth request and to save the values the
     * login returns.
     */
    private Context mContext;

    public ApiRequest(Context context) {
        mContext = context;
    }

    /**
     * Returns this so calls chain, as in request.callback(handler).exec(). Set it before exec,
     * since the worker thread reads mHandler only after the reply arrives.
     */
    public ApiRequest callback(ApiHandler handler) {
        mHandler = handler;
        return this;
    }

    /**
     * Выполняет запрос, не блокирует вызывающий поток
     */
    public void exec() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The body is logged before ssid is refreshed on the next lines, so the logged
                // ssid can differ from the one sent.
                Debug.logJson("Meow", "REQUEST >> ", ApiRequest.this.toString());
                String response = null;
                ApiRequest.this.ssid = App.SSID;

                AndroidHttpClient client = null;
                HttpPost method = null;
                try {
                    // Upload errors are only logged, which leaves response null; the handler still
                    // receives an ApiResponse built from null.
                    if (ApiRequest.this instanceof AddRequest) {
                        try {
                            response = upload();
                        } catch (Exception e) {
                            Debug.log("ApiRequest.class", "file not found:" + e);
                        }
                    } else {
                        // A fresh client is made for each request, and the finally block closes it
                        // on success and on failure.
                        client = AndroidHttpClient.newInstance("Android");
                        method = new HttpPost(Data.API_URL);
                        method.addHeader("Accept-Encoding", "gzip");
                        method.addHeader("Content-Type", "application/json");
                        method.setHeader("Content-Type", "application/json");
                        HttpEntity entity;

                        // The body is the subclass's JSON, sent as UTF-8 bytes.
                        method.setEntity(new ByteArrayEntity(ApiRequest.this.toString().getBytes("UTF8")));
                        HttpResponse res = client.execute(method);
                        entity = res.getEntity();

                        if (entity != null) {
                            StringBuilder sb = new StringBuilder();
                            InputStream instream;
                            // Because the request sent Accept-Encoding gzip, the reply may be
                            // compressed; this call unwraps it when the entity is gzip-encoded.
                            instream = AndroidHttpClient.getUngzippedContent(entity);
                            InputStream in = new FlushedInputStream(instream);
                            in = new BufferedInputStream(in, 8 * 1024);

                            BufferedReader r = new BufferedReader(
                                    new InputStreamReader(in));

                            // readLine drops line breaks, so a multi-line body is joined into one
                            // string. For JSON this is harmless, because line breaks between
                            // tokens are only whitespace.
                            String line = r.readLine();
                            while (line != null) {
                                sb.append(line);
                                line = r.readLine();
                            }
                            response = sb.toString();
                            instream.close();
                            entity.consumeContent();
                        }
                        Debug.logJson("Meow", "RESPONSE << ", response);
                    }
                } catch (Exception e) {
                    // response is assigned only after the whole body is read, so any failure
                    // leaves it null. Aborting the POST releases its connection.
                    Debug.log("Meow", "server request:" + e.getMessage());
                    if (method != null) {
                        method.abort();
                    }
                } finally {
                    if (client != null) {
                        client.close();
                    }
                }

                if (mHandler != null) {
                    ApiResponse resp = new ApiResponse(response);
                    // код 3 - сессия устарела, нужна повторная авторизация
                    if (resp.code == 3) {
                        // Only one retry is made: the reply from reAuth is not checked for code 3
                        // again.
                        resp = reAuth();
                    }
                    // The message is created without a target; sendMessage on the handler delivers
                    // it on that handler's own thread.
                    mHandler.sendMessage(Message.obtain(null, 0, resp));
                }
            }
        });
        // As a daemon thread, it does not keep the JVM from exiting while a request is still
        // pending.
        t.setDaemon(true);
        t.start();

    }

    /**
     * Перелогинивает пользователя и при успехе повторяет текущий запрос
     *
     * @return ответ повторного запроса либо ответ авторизации
     */
    private ApiResponse reAuth() {
        Debug.log(this, "reAuth");
        // This runs on the worker thread started by exec, so the blocking Http calls below do not
        // stall the caller. The login credentials come from the AuthToken singleton.
        AuthToken token = AuthToken.getInstance();
        AuthRequest auth = new AuthRequest(mContext);
        auth.platform = token.getSocialNet();
        auth.sid = token.getUserId();
        auth.token = token.getTokenKey();
        auth.locale = Data.LOCALE;
        auth.clienttype = Data.CLIENT_TYPE;
        auth.clientversion = Data.CLIENT_VERSION;
        auth.clientdevice = Data.CLIENT_DEVICE;
        auth.clientid = Data.CLIENT_ID;
        // Unlike exec, this call is synchronous and returns the raw reply string.
        ApiResponse response = new ApiResponse(Http.httpTPRequest(Data.API_URL,
                auth.toString()));
        // код -1 - ошибки нет
        if (response.code == -1) {
            // Each value is saved through App with mContext, so it persists for later requests as
            // well as for this retry.
            Auth data = Auth.parse(response);
            App.saveInvitesTimeout(mContext, data.invite_timeout);
            App.saveNeedPost(mContext, data.post);
            App.saveSSID(mContext, data.ssid);
            // The new session is saved before the retry, so toString() on the next line already
            // carries it. An upload is sent again with its file, as exec sends it.
            ssid = data.ssid;
            try {
                response = new ApiResponse(this instanceof AddRequest ? upload() : Http.httpTPRequest(Data.API_URL, toString()));
            } catch (Exception e) {
                Debug.log("ApiRequest.class", "file not found:" + e);
                // A failed retry gives the handler an ApiResponse built from null, the same as a
                // failed request in exec.
                response = new ApiResponse(null);
            }
        }
        // If the login did not return code -1, the handler receives the auth reply itself rather
        // than the reply to the original request.
        return response;
    }

    /**
     * Sends an AddRequest with its sound file as Base64 beside it.
     */
    private String upload() throws IOException {
        // The cast is valid only for an AddRequest; both callers check instanceof before calling.
        return Http.httpPostDataRequest(Data.API_URL, toString(), Base64.encodeFromFile(((AddRequest) this).fileName));
    }

}
