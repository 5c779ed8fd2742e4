/*
 * Declares entry points for loading klip thumbnails, a chosen thumbnail of a klip, user photos (by
 * user or by klip) and placeholder bitmaps chosen by an int type. Each load returns a
 * CancellableTask the caller can cancel, and one klip-thumbnail overload adds a boolean flag.
 */
package com.solbera.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Thumbnail;

public interface BitmapLoader {
    public CancellableTask loadKlipThumbnail(Klip klip, Activity activity, BitmapAvalabilityCallback callback);
    public CancellableTask loadKlipOtherThumbnail(Klip klip, Thumbnail thumbnail, Activity activity, BitmapAvalabilityCallback callback);
    public CancellableTask loadUserPhoto(BasicUser user, Activity activity, BitmapAvalabilityCallback callback);
    public CancellableTask loadUserPhoto(Klip klip, Activity activity, BitmapAvalabilityCallback callback);
    public Bitmap getPlaceholderBitmap(Context context, int type);
    public CancellableTask loadKlipThumbnail(Klip klip, Activity activity, BitmapAvalabilityCallback callback, boolean forceDefaultThumbnailImageDownload);

}
