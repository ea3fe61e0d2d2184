/*
 * Static helpers that load round sounds and avatars, backed by lazily created singletons: one
 * Volley request queue, an image loader with its own LRU bitmap cache, and a second LRU cache just
 * for contact photos. loadAvatar sends Facebook users through the image loader. Address-book
 * contacts go to loadContactPhoto, which reads the photo from the contacts provider on a worker
 * thread, rounds it and caches it under the contact id. getCacheDir picks a cache directory once
 * and keeps it for later calls.
 */
package com.calredor.meow.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.calredor.meow.App;
import com.calredor.meow.Data;
import com.calredor.meow.data.Friend;
import com.calredor.meow.ui.views.AvatarFrame;
import com.calredor.meow.utils.contacts.Android.Contact;
import com.calredor.meow.utils.contacts.Facebook.FacebookUser;
import com.calredor.meow.utils.contacts.IContactUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileManager {
    private static ImageLoader mImageLoader;
    private static RequestQueue mRequestQueue;
    private static File mCacheDir;

    public static void loadSound(Friend data, Response.Listener<File> listener, Response.ErrorListener errorListener) {
        // The sound URL is the API base followed by the friend's round_link; the SoundRequest
        // hands the listener the result as a File.
        getRequestQueue().add(new SoundRequest(Data.API_URL + data.round_link, listener, errorListener));
    }

    /**
     * The old image is cleared first, so a reused view shows no stale avatar while loading. User
     * types other than FacebookUser and Contact are left blank. The view is tagged with its user,
     * so a contact photo that arrives after the view was reused is dropped.
     */
    public static void loadAvatar(Context context, IContactUser user, AvatarFrame view) {
        view.setImageBitmap(null);
        view.setTag(user);
        if(user instanceof FacebookUser) {
            view.setImageUrl(user.getPhoto(), getImageLoader());
        } else if(user instanceof Contact) {
            // Cancels a picture that the view still loads for an earlier Facebook user
            view.setImageUrl(null, getImageLoader());
            loadContactPhoto(context, user, view);
        }
    }

    private static void loadContactPhoto(final Context context, final IContactUser user, final AvatarFrame view) {
        // This runs on a new thread because the contacts read and the rounding can block.
        // setImageBitmap is always posted back to the view's thread, if the view still shows user.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //пытаемся взять аватар из кэша
                final Bitmap bm = getContactAvatarsCache().getBitmap(String.valueOf(user.getId()));

                if(bm != null)
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reference comparison against the tag drops the bitmap if the view
                            // has since been given another user.
                            if (view.getTag() == user) view.setImageBitmap(bm);
                        }
                    });
                else {
                    //задаем размеры аватарки и грузим из базы
                    int width = view.width;
                    int height = view.height;
                    try {
                        Bitmap contactBitmap = getBitmapFromContact(context, (Contact)user);
                        // Contact photos are always rounded with the OUT frame shape;
                        // AvatarFrame.setImageBitmap then rounds once more with the view's own
                        // type and size.
                        final Bitmap pic = Utils.getRoundedBitmap(contactBitmap, width, height, AvatarFrame.OUT);
                        // Later loads of the same contact are served from the cache and skip the
                        // provider and rounding.
                        getContactAvatarsCache().putBitmap(String.valueOf(user.getId()), pic);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                if (view.getTag() == user) view.setImageBitmap(pic);
                            }
                        });
                    } catch(Exception e) {
                        Debug.error(e);
                    }
                }
            }
        }).start();
    }

    private static LruBitmapCache mContactAvatarsCache;
    /**
     * Kept apart from the image loader's cache, so contact photos and network images do not evict
     * each other.
     */
    private static LruBitmapCache getContactAvatarsCache() {
        if(mContactAvatarsCache == null)
            mContactAvatarsCache = new LruBitmapCache(5 * 1024 * 1024);
        return mContactAvatarsCache;
    }

    public static Bitmap getBitmapFromContact(Context context, Contact user) throws IOException {
        Bitmap photo = null;
        // The ContactsContract API exists from Eclair on; older devices go through the
        // Contacts.People API.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, user.getId());
            // The stream is null when the contact has no photo; decodeStream then returns null,
            // and so does this method.
            InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri);
            photo = BitmapFactory.decodeStream(photoDataStream);
            if(photoDataStream != null) photoDataStream.close();
        } else {
            Uri photoUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, user.getId());
            photo = Contacts.People.loadContactPhoto(context, photoUri, 0, null);
        }
        return photo;
    }

    public static ImageLoader getImageLoader() {
        if(mImageLoader == null) {
            // The loader shares the single request queue, so image and sound requests run on the
            // same queue.
            mImageLoader = new ImageLoader(getRequestQueue(), new LruBitmapCache( 5 * 1024 * 1024));
        }
        return mImageLoader;
    }

    private static RequestQueue getRequestQueue() {
        if(mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(App.getContext());
        return mRequestQueue;
    }

    public static File getCacheDir() {
        if(mCacheDir == null) {
            Context context = App.getContext();
            // getExternalCacheDir returns null when external storage is unavailable, so the
            // internal cache directory is used instead.
            mCacheDir = context.getExternalCacheDir();
            if(mCacheDir == null) mCacheDir = context.getCacheDir();
        }
        return mCacheDir;
    }
}
