/*
 * Renders a bitmap as a tilted snapshot: a gray card with a soft shadow holding the scaled image,
 * rotated 3 degrees, centered in the view, with a paperclip drawable on top. setImageBitmap stores
 * the bitmap and marks the composite stale. onMeasure sets the height from the bitmap's aspect
 * ratio plus headroom, and onDraw builds the composite at the measured size through
 * getBitmapToDraw, then reuses it until another bitmap is set. If memory runs out during the
 * build, the plain bitmap is drawn instead.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solbera.R;

public class VideoThumbnailImageView extends ImageView {
	/**
	 * Tilt of the card, converted back to degrees for Matrix.setRotate.
	 */
	private static final double ROTATION_RADIANS = Math.toRadians(3);
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private Paint paint = new Paint();
	private Paint rotatePaint = new Paint();
	private Bitmap thumbnail;
	/**
	 * Set by setImageBitmap and cleared only after a composite is built without error, so a failed
	 * build is retried on the next draw.
	 */
	private boolean bitmapChanged = true;
	/**
	 * Composite at the measured size; after an OutOfMemoryError it is the thumbnail itself.
	 */
	private Bitmap bitmapToDraw = null;
	
    public VideoThumbnailImageView(Context context) {
        super(context);
    }

    public VideoThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoThumbnailImageView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
    	// A null argument still gets a framed image, the launcher icon, so thumbnail is not left
    	// null by this call.
    	if (bm == null) {
    		bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_icon);
    	}
    	super.setImageBitmap(bm);
    	thumbnail = bm;
    	bitmapChanged = true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	if (thumbnail == null) {
    		super.onDraw(canvas);
    		return;
    	}
    	canvas.drawBitmap(getBitmapToDraw(), 0, 0, null);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if (thumbnail == null) {
    		return;
    	}
    	int width = getMeasuredWidth();
    	// Example: measured width 300 and a 160x90 bitmap give height 300*90/160 = 168, and the
    	// landscape factor then makes it 168*124/100 = 208.
    	int height = getMeasuredWidth() * thumbnail.getHeight() / thumbnail.getWidth();
    	// The 7% (portrait) or 24% (landscape) headroom must match the factor getBitmapToDraw
    	// divides by, or the card is sized wrongly.
    	setMeasuredDimension(width, height * (isPortrait() ? 107 : 124) / 100);
    }
    
    private boolean isPortrait() {
    	return thumbnail != null && thumbnail.getHeight() > thumbnail.getWidth();
    }
    
    private Bitmap getBitmapToDraw() {
    	if (bitmapChanged || bitmapToDraw == null) {
    		try {
    			// the thumbnail itself may be in use as fallback, so it is never recycled here
    			if (bitmapToDraw != null && bitmapToDraw != thumbnail) {
    				bitmapToDraw.recycle();
    			}
    			// The composite takes the measured size, so it can only be built after
    			// measurement; createBitmap throws IllegalArgumentException for a zero width or
    			// height.
    			int realWidth = getMeasuredWidth();
    			int realHeight = getMeasuredHeight();
    			bitmapToDraw = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
    			Canvas canvas = new Canvas(bitmapToDraw);
    			
    			int uprightWidth = realWidth * 90 / 100;
    			// Removes onMeasure's headroom and then keeps 90%: 208*100/124 = 167, then 150
    			// high; a width of 300 gives 270.
    			int uprightHeight = (realHeight * 100 / (isPortrait() ? 107 : 124)) * 90 / 100;
    			Bitmap uprightBitmap = Bitmap.createBitmap(uprightWidth, uprightHeight, Bitmap.Config.ARGB_8888);
    			Canvas uprightCanvas = new Canvas(uprightBitmap);
    			// With a 270x150 card the offsets are 18 and 10; the shadow is offset by the
    			// smaller (10), and the card shrinks by the larger (18) to leave room for it.
    			int thumbXOffset = (uprightWidth / 15);
    			int thumbYOffset = (uprightHeight / 15);
    					
    			paint.setColor(Color.GRAY);
    	        paint.setShadowLayer(Math.min(uprightWidth, uprightHeight)/25f, Math.min(thumbXOffset, thumbYOffset), Math.min(thumbXOffset, thumbYOffset), Color.parseColor("#d9d9d9"));
    	        dstRect.set(0, 0, uprightWidth - Math.max(thumbXOffset, thumbYOffset), uprightHeight - Math.max(thumbXOffset, thumbYOffset));
    	        uprightCanvas.drawRect(dstRect, paint);
    	        // The image is inset one pixel so a thin gray border stays around it.
    	        dstRect.set(1, 1, uprightWidth - Math.max(thumbXOffset, thumbYOffset) -1, uprightHeight - Math.max(thumbXOffset, thumbYOffset) -1);
    	        
    	        srcRect.set(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
    	        uprightCanvas.drawBitmap(thumbnail, srcRect, dstRect, null);
    	        
    	        Matrix originalMatrix = new Matrix();
    	        // Rotation is about the card's center.
    	        originalMatrix.setRotate((float) Math.toDegrees(ROTATION_RADIANS), uprightWidth/2f, uprightHeight/2f);

    	        RectF rectf = new RectF(0,0,uprightWidth,uprightHeight);
    	        // mapRect turns the rect into the bounding box of the rotated card, and
    	        // postTranslate shifts the drawing so that box starts at the new bitmap's origin.
    	        originalMatrix.mapRect(rectf);
    	        Bitmap rotatedBitmap = Bitmap.createBitmap((int)rectf.width(), (int)rectf.height(), Bitmap.Config.ARGB_8888);
    	        originalMatrix.postTranslate(-rectf.left,-rectf.top);
    	        
    	        Canvas canvas1= new Canvas(rotatedBitmap);
    	        rotatePaint.setAntiAlias(true);
    	        rotatePaint.setFilterBitmap(true);
    	        rotatePaint.setDither(true);
    	        canvas1.drawBitmap(uprightBitmap, originalMatrix, rotatePaint);
    	        uprightBitmap.recycle();
    	        
    	        srcRect.set(0, 0, (int)rectf.width(), (int)rectf.height());
    	        // The rotated box is centered in the view.
    	        int left = (realWidth - srcRect.width()) / 2;
    	        int top = (realHeight - srcRect.height()) / 2;
    	        dstRect.set(left, top, left + srcRect.width(), top + srcRect.height());
    	        canvas.drawBitmap(rotatedBitmap, srcRect, dstRect, null);
    	        
    	        rotatedBitmap.recycle();
    	        
    	        Drawable paperClip = getResources().getDrawable(R.drawable.paperclip);
    	        // Paperclip width is 20% of the view, its left edge is at 15%, it touches the top,
    	        // and its height is 60/25 of its width: a 300 px view gives a 60x144 clip at x =
    	        // 45.
    	        int w = realWidth * 20 / 100;
    	        int left2 = realWidth * 15 / 100;
    	        paperClip.setBounds(left2, 0, left2+w, w*60/25);
    	        paperClip.draw(canvas);
        		bitmapChanged = false;	
    		} catch (OutOfMemoryError e) {
    			// The thumbnail is drawn raw; the recycle guard above keeps it from being freed on
    			// the retry.
    			bitmapToDraw = thumbnail;
    		}
    	}

    	return bitmapToDraw;
    }
}
