/*
 * Static helpers that decode images scaled to a target width, mask a bitmap to rounded corners,
 * draw one bitmap over another, and crop to a 4:3 or 3:4 frame. Paints and decode options are
 * built once in the static initializer and shared by every call. Several helpers recycle the
 * bitmap passed in when they return a different one, so callers must switch to the returned bitmap
 * and leave the input alone. The rounding and cropping helpers pass null through, while the
 * overlay helpers dereference their inputs directly.
 */
package com.solbera.view.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Misc. bitmap convenience functions
 * 
 * 
 */
public class BitmapUtils {

    private static Logger logger = LoggerFactory.getLogger(BitmapUtils.class);

    /**
     * Draws overlays on top of existing pixels, blended by the overlay's alpha.
     */
    private static Paint paintSrcOver = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * SRC_IN keeps the source only where the destination already has alpha, turning a previously
     * drawn shape into a mask for the next bitmap.
     */
    private static Paint paintSrcIn;
    private static Paint roundRectHelperPaint;
    private static Options options;

    static {
        paintSrcOver.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        paintSrcIn = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paintSrcIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Only this colour's alpha matters: under SRC_IN the bitmap's own colours replace it, and
        // full opacity keeps the masked area fully visible.
        roundRectHelperPaint = new Paint(Paint.DITHER_FLAG);
        roundRectHelperPaint.setAntiAlias(true);
        roundRectHelperPaint.setColor(0xff424242);

        // Used by decodeFile: RGB_565 has no alpha channel and takes two bytes per pixel, with
        // dithering to soften banding.
        options = new BitmapFactory.Options();
        options.inDither = true;
        options.inPreferredConfig = Config.RGB_565;

    }

    /**
     * Scales bitmap to given width
     * 
     * @param path
     * @param width
     * @return
     */
    public static Bitmap decodeFileToWidth(String path, int width) {

        Bitmap bitmap = null;

        if (width <= 0 || path == null) {
            return null;
        }

        Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Bounds-only pass: no pixels are allocated, only outWidth is filled in.
        BitmapFactory.decodeFile(path, opts);

        final int bWidth = opts.outWidth;
        // Density scaling by width / bWidth makes the decoder produce the requested width, e.g. a
        // 2000 px wide file with width 500 is scaled by 0.25.
        opts.inDensity = bWidth;
        opts.inTargetDensity = width;
        opts.inScaled = true;
        opts.inDither = true;
        opts.inJustDecodeBounds = false;

        int scale = 1;
        // The local options is the ratio of source to target width, the sample size at which a
        // failing RGB_565 decode is rethrown; a target wider than the source gives 0, so the first
        // failure is rethrown.
        int options = bWidth / width;
        boolean use565 = true;
        while (true) {
            try {
                opts.inSampleSize = scale;
                if (use565) {
                    opts.inPreferredConfig = Config.RGB_565;
                } else {
                    opts.inPreferredConfig = Config.ARGB_8888;
                }
                bitmap = BitmapFactory.decodeFile(path, opts);
                break;
            }
            catch (OutOfMemoryError e) {
                // Attempts run (1, 565), (2, 8888), (2, 565), (3, 8888), and so on: a failed
                // RGB_565 try raises the sample size and switches to ARGB_8888, and a failed
                // ARGB_8888 try repeats that size in RGB_565. With a ratio of 4 the error escapes
                // after (4, 565) fails.
                if (scale >= options && use565) {
                    throw e;
                }
                logger.error(e.getMessage(), e);
                if (!use565) {
                    use565 = true;
                }
                else {
                    use565 = false;
                    scale++;
                }
            }
        }

        return bitmap;
    }

    /**
     * Scales bitmap to given width
     * 
     * @param res
     * @param resId
     * @param width
     * @return
     */
    public static Bitmap decodeResourceToWidth(Resources res, int resId, int width) {

        Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Same bounds pass and density scaling as decodeFileToWidth, but one attempt with no
        // OutOfMemoryError retry and no null or width check.
        BitmapFactory.decodeResource(res, resId, opts);
        final int bWidth = opts.outWidth;
        opts.inDensity = bWidth;
        opts.inTargetDensity = width;
        opts.inScaled = true;
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        return BitmapFactory.decodeResource(res, resId, opts);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output;
        if (bitmap == null) {
            output = null;
        } else {
            // ARGB_8888 so the area outside the rounded mask can be transparent; the source is
            // recycled after drawing and must not be reused.
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            // clear canvas to transparent color
            canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

            // draw round-corner rectangle mask
            canvas.drawRoundRect(rectF, roundPx, roundPx, roundRectHelperPaint);

            // copy every pixel of the old bitmap
            canvas.drawBitmap(bitmap, rect, rect, paintSrcIn);

            // recycle the source bitmap
            bitmap.recycle();
        }

        return output;
    }

    /**
     * Adds centered overlay to bitmap
     * 
     * @param bitmap
     * @param overlayBitmap
     * @return
     */
    public static Bitmap addCenteredOverlay(Bitmap bitmap, Bitmap overlayBitmap) {
        Bitmap output;

        // A Canvas needs a mutable bitmap, so an immutable input is copied and then recycled; a
        // mutable one is drawn on in place and returned as is.
        if (!bitmap.isMutable()) {
            output = bitmap.copy(bitmap.getConfig(), true);
            bitmap.recycle();
        } else {
            output = bitmap;
        }

        Canvas canvas = new Canvas(output);

        int w = overlayBitmap.getWidth();
        // Centre offset: a 100x100 base with a 40x30 overlay gives x 30, y 35; a larger overlay
        // gives negative offsets and is clipped.
        int x = (output.getWidth() - w) / 2;

        int h = overlayBitmap.getHeight();
        int y = (output.getHeight() - h) / 2;

        Rect rectDst = new Rect(x, y, x + w, y + h);
        canvas.drawBitmap(overlayBitmap, null, rectDst, paintSrcOver);

        return output;
    }

    public static Bitmap addBottomRightOverlay(Bitmap bitmap, Bitmap overlayBitmap) {
        Bitmap output;

        if (!bitmap.isMutable()) {
            output = bitmap.copy(bitmap.getConfig(), true);
            bitmap.recycle();
        } else {
            output = bitmap;
        }

        Canvas canvas = new Canvas(output);

        int w = overlayBitmap.getWidth();
        // The overlay's bottom-right corner meets the base's: 100x100 with 40x30 draws into
        // (60,70,100,100).
        int x = output.getWidth() - w;

        int h = overlayBitmap.getHeight();
        int y = output.getHeight() - h;

        Rect rectDst = new Rect(x, y, x + w, y + h);
        canvas.drawBitmap(overlayBitmap, null, rectDst, paintSrcOver);

        return output;
    }

    public static Bitmap decodeFile(String pathName) {
        // Decodes at full size with the shared RGB_565 options, so any alpha in the file is lost.
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static Bitmap cropToStandardAspectRatio(Bitmap src) {
        Bitmap dst;
        if (src == null) {
            dst = null;
        } else {
            int sW = src.getWidth();
            int sH = src.getHeight();
            // Landscape first tries a 4:3 frame of full height: 1920x1080 gives width 1440 from
            // (240,0,1680,1080). If the source is narrower than 4:3, e.g. 1000x900, it keeps full
            // width and crops the height to 750, centred.
            if (sW > sH) {
                int cropHeight = sH;
                int cropWidth = cropHeight * 4 / 3;
                int cropWidthPortrait = sW;
                int cropHeightPortrait = cropWidthPortrait * 3 / 4;
                dst = src;
                if (cropWidth < sW) {
                    Bitmap bitmap = Bitmap.createBitmap(cropWidth, cropHeight, src.getConfig());
                    Canvas canvas = new Canvas(bitmap);
                    Rect srcRect = new Rect((sW - cropWidth) / 2, 0, (sW + cropWidth) / 2, sH);
                    Rect dstRect = new Rect(0, 0, cropWidth, cropHeight);
                    canvas.drawBitmap(src, srcRect, dstRect, null);
                    src.recycle();
                    dst = bitmap;
                } else if (cropHeightPortrait < sH) {
                    Bitmap bitmap = Bitmap
                            .createBitmap(cropWidthPortrait, cropHeightPortrait, src.getConfig());
                    Canvas canvas = new Canvas(bitmap);
                    Rect srcRect = new Rect(0, (sH - cropHeightPortrait) / 2, cropWidthPortrait,
                            (sH + cropHeightPortrait) / 2);
                    Rect dstRect = new Rect(0, 0, cropWidthPortrait, cropHeightPortrait);
                    canvas.drawBitmap(src, srcRect, dstRect, null);
                    src.recycle();
                    dst = bitmap;
                }
            } else {
                // Portrait and square aim for 3:4: 1080x1920 gives height 1440 from
                // (0,240,1080,1680); a 900x900 square fails that test and becomes 675x900.
                int cropHeight = sW * 4 / 3;
                int cropWidth = sW;
                int cropWidthLandscape = sH * 3 / 4;
                int cropHeightLandscape = sH;
                // An image already in the exact ratio matches neither branch and is returned
                // unchanged and not recycled.
                dst = src;
                if (cropHeight < sH) {
                    Bitmap bitmap = Bitmap.createBitmap(cropWidth, cropHeight, src.getConfig());
                    Canvas canvas = new Canvas(bitmap);
                    Rect srcRect = new Rect(0, (sH - cropHeight) / 2, cropWidth, (sH + cropHeight) / 2);
                    Rect dstRect = new Rect(0, 0, cropWidth, cropHeight);
                    canvas.drawBitmap(src, srcRect, dstRect, null);
                    src.recycle();
                    dst = bitmap;
                } else if (cropWidthLandscape < sW) {
                    Bitmap bitmap = Bitmap
                            .createBitmap(cropWidthLandscape, cropHeightLandscape, src.getConfig());
                    Canvas canvas = new Canvas(bitmap);
                    Rect srcRect = new Rect((sW - cropWidthLandscape) / 2, 0,
                            (sW + cropWidthLandscape) / 2, cropHeightLandscape);
                    Rect dstRect = new Rect(0, 0, cropWidthLandscape, cropHeightLandscape);
                    canvas.drawBitmap(src, srcRect, dstRect, null);
                    src.recycle();
                    dst = bitmap;
                }
            }
        }

        return dst;
    }

    // Lazy approach - for simple avatars
    public static Bitmap roundCorners(String pathName) {
        // Decodes with default options; a failed decode yields null, which roundCorners returns as
        // is.
        Bitmap bitmap = BitmapFactory.decodeFile(pathName);
        return roundCorners(bitmap);
    }

    public static Bitmap roundCorners(Context context, int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
        return roundCorners(bitmap);
    }

    public static Bitmap roundCorners(Bitmap bitmap) {
        if (null != bitmap) {
            // A radius of half the width turns a square bitmap into a circle.
            int radius = bitmap.getWidth() / 2;
            bitmap = getRoundedCornerBitmap(bitmap, radius);
        }

        return bitmap;
    }
}
