package com.solbera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solbera.view.utils.BitmapUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows an image scaled to cover a centered square crop frame, lets the user drag and pinch it,
 * and renders the framed area through getCroppedBitmap.
 */
public class CropFrameView extends View {
	
	private static Logger logger = LoggerFactory.getLogger(CropFrameView.class);
	
	private String imagePath;
	private Rect cropFrameRect;
	private Bitmap bitmap;
	private Rect bitmapRect;
	private float bitmapRatio;
	// used for image movement
	private int lastTouchX;
	private int lastTouchY;
	
	private int lastPinchSize;
	private Point lastPinchPoint;
	
	private Paint clearPaint;
	private Paint paint;

	public CropFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CropFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CropFrameView(Context context) {
		super(context);
	}
	
	public void setImagePath(String imagePath){
		this.imagePath = imagePath;
		bitmap = null;
		bitmapRect = null;
		lastPinchPoint = null;
		// check that the file is a readable image
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opts);
		// Decodes bounds only. A non-positive size means the file is not a decodable image.
		// Clearing the state first makes getBitmap reload for the new path.
		if(opts.outHeight <= 0 || 
			opts.outWidth<=0){
			throw new IllegalArgumentException("Invalid image file path");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(canvas.getClipBounds(), getClearPaint());
		// calculate crop frame rect
		getCropFrameRect();
		// draw image
		drawImage(canvas);
		// draw crop frame
		drawFrame(canvas);
	}
	
	private Paint getClearPaint(){
		if(clearPaint == null){
			clearPaint = new Paint();
			clearPaint.setColor(Color.BLACK);
		}
		return clearPaint;
	}
	
	private void drawImage(Canvas canvas){
		Bitmap bitmap = getBitmap();
		if(bitmap != null){
			bitmap.setDensity(canvas.getDensity());
			// adjust bitmap rect bottom in case bitmap is not a square. 
			bitmapRect.bottom = (int)(bitmapRect.top+(float)(bitmapRect.width()*bitmap.getHeight())/(float)bitmap.getWidth());
			canvas.drawBitmap(bitmap, 
					new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), 
					bitmapRect, getPaint());
		}
	}
	
	private Paint getPaint(){
		if(paint == null){
			paint = new Paint();
			paint.setDither(true);
		}
		return paint;
	}
	
	private void drawFrame(Canvas canvas){
		Paint framePaint = new Paint();
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(Color.GRAY);
		shadowPaint.setAlpha(128);
		shadowPaint.setStyle(Paint.Style.FILL);
		// shadow top and bottom borders
		if(getHeight()>getWidth()){
			// portrait mode
			canvas.drawRect(0, 0, cropFrameRect.right, cropFrameRect.top, shadowPaint);
			canvas.drawRect(0, cropFrameRect.bottom, cropFrameRect.right, getHeight(), shadowPaint);
		}
		// shadow side borders
		else if(getHeight()<getWidth()){
			// landscape mode
			canvas.drawRect(0, 0, cropFrameRect.left, cropFrameRect.bottom, shadowPaint);
			canvas.drawRect(cropFrameRect.right, 0, getWidth(), cropFrameRect.bottom, shadowPaint);
		}
		// draw crop frame
		canvas.drawRect(cropFrameRect.left, cropFrameRect.top, cropFrameRect.right-1, cropFrameRect.bottom-1, framePaint);
	}
	
	private Rect getCropFrameRect(){
		if(cropFrameRect == null){
			int width = getWidth();
			int height = getHeight();
			int left=0, top=0, right=width, bottom=height;
			// The frame is a square of the shorter side, centered. A 480x800 view gives top 160
			// and bottom 640. It is computed once, from the size at the first draw.
			if(height > width){
				// portrait mode
				top = (height-width)/2;
				bottom = top+width;
			}
			else if(height < width){
				// landscape mode
				left = (width-height)/2;
				right = left + height;
			}
			cropFrameRect = new Rect(left, top, right, bottom);
		}
		return cropFrameRect;
	}
	
	/**
	 * Loads bitmap taking its EXIF orientation into account.
	 */
	public Bitmap getBitmap(){
		// load bitmap if needed
		if(bitmap == null && 
				imagePath != null){
			// get orientation information (check image file EXIF meta information for first) 
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			try {
				ExifInterface exif = new ExifInterface(imagePath);
				String orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				if(orientationString != null){
					orientation = Integer.parseInt(orientationString);
				}
			} catch (IOException e) {
				logger.warn("Error reading exif data from the file.", e);
			} catch (NumberFormatException e) {
				logger.warn("Invalid orientation information in exif data of the file.", e);
			}
			// calculate bitmapRatio
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, opts);
			if(opts.outHeight > 0 && 
					opts.outWidth>0){
				// initialize rect
				bitmapRatio = (float)opts.outHeight/(float)opts.outWidth;
				// invoke bitmapRect initialization
				bitmapRect = new Rect();
				// bitmapRect starts empty, so adjustBitmapRectSize always grows it to cover the
				// crop frame. This needs cropFrameRect, which is why onDraw computes the frame
				// before drawing the image.
				adjustBitmapRectSize();
				// adjust position
				int height = bitmapRect.height();
				bitmapRect.top = (getHeight()-height)/2;
				bitmapRect.bottom = bitmapRect.top+height;
				int width = bitmapRect.width();
				bitmapRect.left = (getWidth()-width)/2;
				bitmapRect.right = bitmapRect.left+width;
				// create bitmap
				bitmap = BitmapUtils.decodeFileToWidth(imagePath, bitmapRect.width());
				// rotate bitmap if necessary
				if(orientation != ExifInterface.ORIENTATION_NORMAL){
					// create matrix used to rotate image
					Matrix matrix = new Matrix();
					switch(orientation){
						case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
							matrix.setScale(-1, 1);
					        matrix.postTranslate(bitmap.getWidth(), 0);
					        break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.postRotate(180);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270: 
							rotateBitmapRect();
					        matrix.postRotate(270);
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							// 90 and 270 degree turns swap the rect's width and height about its
							// center.
							rotateBitmapRect();
							matrix.postRotate(90);
							break;
						case ExifInterface.ORIENTATION_FLIP_VERTICAL:
							matrix.setScale(1, -1);
					        matrix.postTranslate(0, bitmap.getHeight());
							break;
						case ExifInterface.ORIENTATION_TRANSPOSE:
							rotateBitmapRect();
							matrix.postRotate(90);
					        matrix.postScale(-1, 1);
					        matrix.postTranslate(0, bitmap.getWidth());
							break;
						case ExifInterface.ORIENTATION_TRANSVERSE:
							rotateBitmapRect();
							matrix.postRotate(270);
					        matrix.postScale(-1, 1);
					        matrix.postTranslate(0, bitmap.getWidth());
							break;
						default:
							break;
					}
					// rotate bitmap
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				}
				// adjust bitmap ratio after actual bitmap is loaded
				bitmapRatio = (float)bitmap.getHeight()/(float)bitmap.getWidth();
			}
		}
		return bitmap;
	}
	
	/**
	 * Method is used to switch width and height of the bitmap rect in case 
	 * we need to rotate bitmap
	 */
	private void rotateBitmapRect(){
		// find center point
		int centerX = (bitmapRect.left+bitmapRect.right)/2;
		int centerY = (bitmapRect.top+bitmapRect.bottom)/2;
		// adjust
		bitmapRect = new Rect(centerX-bitmapRect.height()/2, 
				centerY-bitmapRect.width()/2, 
				bitmapRect.height()/2+centerX, 
				bitmapRect.width()/2+centerY);
	}
	
	private void adjustBitmapRectSize(){
		if(bitmapRect != null){
			// check if size of the rect needs adjustment (if the crop frame es larger than 
			// image rectangle then we need rescale the rect to fill the crop frame)
			if(bitmapRect.width()<cropFrameRect.width() ||
				bitmapRect.height()<cropFrameRect.height()){
				// adjust rect size accordingly to the bitmap ratio
				int width, height;
				// Taller images (ratio > 1) get the frame width and a larger height, others get
				// the frame height. Example: frame 480, ratio 0.75 gives height 480 and width 640.
				if(this.bitmapRatio>1){
					width = cropFrameRect.width();
					height = (int)(width*bitmapRatio);
				}
				else{
					height = cropFrameRect.height();
					width = (int)(height/bitmapRatio);
				}
				// adjust
				bitmapRect.right = bitmapRect.left+width;
				bitmapRect.bottom = bitmapRect.top+height;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isEnabled() && 
				bitmapRect != null){
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// remember down touch coordinates
					lastTouchX = (int)event.getX();
					lastTouchY = (int)event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// check pointers count, one or two pointers are supported
					if(event.getPointerCount()>1){
						// handle pinch events
						// calculate the distance between pointers
						int pinchSize = getPinchSize(event);
						// use first pointer as center of scaling
						Point pinchPoint = new Point((int)event.getX(0), (int)event.getY(0));
						if(lastPinchPoint != null){
							// scale image
							float scaleRatio = (float)pinchSize/(float)lastPinchSize;
							// correct scale ratio a bit in order to make zoom out operation slower
							if(pinchSize<lastPinchSize){
								// Damps zooming out: a raw ratio of 0.5 becomes 0.75.
								scaleRatio = (1+scaleRatio)/2;
							}
							// calculate shift
							int shiftX = (int)((pinchPoint.x-bitmapRect.left)*scaleRatio);
							int shiftY = (int)((pinchPoint.y-bitmapRect.top)*scaleRatio);
							Rect rect = new Rect();
							rect.left = pinchPoint.x-shiftX;
							rect.top = pinchPoint.y-shiftY;
							rect.right = (int)(rect.left+(bitmapRect.right-bitmapRect.left)*scaleRatio);
							rect.bottom = (int)(rect.top+(bitmapRect.bottom-bitmapRect.top)*scaleRatio);
							// check that the rect is not too big and not too small (crop frame size is used as criteria)
							if((rect.width()>cropFrameRect.width()/2 || 
									rect.height()>cropFrameRect.height()/2) &&
									(rect.width()<4*cropFrameRect.width() || 
									rect.height()<4*cropFrameRect.height())){
								// set scaled bitmapRect
								bitmapRect = rect;
							}
						}
						// memorize
						lastPinchSize = pinchSize;
						lastPinchPoint = pinchPoint;
					}
					else{
						// handle single touch events
						int currentX = (int)event.getX();
						int currentY = (int)event.getY();
						// adjust rect coordinates according to touch movement information
						bitmapRect.left+=currentX-lastTouchX;
						bitmapRect.top+=currentY-lastTouchY;
						bitmapRect.right+=currentX-lastTouchX;
						bitmapRect.bottom+=currentY-lastTouchY;
						// remember current touch coordinates
						lastTouchX = currentX;
						lastTouchY = currentY;
					}
					// refresh view
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					// check if rectangle has proper size and adjust it position in order to fill crop frame st all time
					adjustBitmapRectSize();
					adjustBitmapRectPosition();
					lastPinchPoint = null;
					break;
				// handle two pointers touch actions
				case MotionEvent.ACTION_POINTER_DOWN:
					// remember last pinch size and position
					lastPinchSize = getPinchSize(event);
					lastPinchPoint = new Point((int)event.getX(0), (int)event.getY(0));
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// continue dragging from a pointer that stays down
					int remaining = event.getActionIndex()==0 ? 1 : 0;
					lastTouchX = (int)event.getX(remaining);
					lastTouchY = (int)event.getY(remaining);
					lastPinchPoint = null;
					break;
				default:
					break;
			}
		}
		// Always consumes the event, even when disabled, so later events of the gesture still
		// arrive.
		return true;
	}
	
	/**
	 * Euclidean distance between the first two pointers. It is 0 with a single pointer.
	 */
	private int getPinchSize(MotionEvent event){
		int pinchSize = 0;
		if(event.getPointerCount()>1){
			pinchSize = (int)Math.sqrt(Math.pow(event.getX(0)-event.getX(1), 2)+Math.pow(event.getY(0)-event.getY(1), 2));
		}
		return pinchSize;
	}

	/**
	 * Method is used to avoid situations when image is scaled or 
	 * shifted so that crop frame is outside of the image. <br/>
	 * Image must always occupy crop frame area. 
	 */
	private void adjustBitmapRectPosition(){
		// Each clamp shifts both edges by the same amount, so the rect keeps its size.
		if(bitmapRect.left>cropFrameRect.left){
			bitmapRect.right+=cropFrameRect.left-bitmapRect.left;
			bitmapRect.left = cropFrameRect.left;
			invalidate();
		}
		if(bitmapRect.right<cropFrameRect.right){
			bitmapRect.left+=cropFrameRect.right-bitmapRect.right;
			bitmapRect.right = cropFrameRect.right;
			invalidate();
		}
		if(bitmapRect.top>cropFrameRect.top){
			bitmapRect.bottom+=cropFrameRect.top-bitmapRect.top;
			bitmapRect.top = cropFrameRect.top;
			invalidate();
		}
		if(bitmapRect.bottom<cropFrameRect.bottom){
			bitmapRect.top+=cropFrameRect.bottom-bitmapRect.bottom;
			bitmapRect.bottom = cropFrameRect.bottom;
			invalidate();
		}
	}
	
	/**
	 * Converts view data to Bitmap object to be saved.
	 * 
	 * @return bitmap
	 */
	public Bitmap getCroppedBitmap(){
		Bitmap bitmap = null;
		// bitmap will be scaled once it drawn to the canvas. 
		Bitmap cBitmap = getBitmap();
		if(cBitmap != null){
			// The output has the frame's size. The image rect is shifted into frame coordinates,
			// and whatever falls outside is clipped.
			bitmap = Bitmap.createBitmap(cropFrameRect.width(), cropFrameRect.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			cBitmap.setDensity(canvas.getDensity());
			// adjust bitmap rect bottom in case bitmap is not a square.
			bitmapRect.bottom = (int)(bitmapRect.top+(float)(bitmapRect.width()*cBitmap.getHeight())/(float)cBitmap.getWidth());
			canvas.drawBitmap(cBitmap, 
					new Rect(0, 0, cBitmap.getWidth(), cBitmap.getHeight()), 
					// adjust bitmap rect coordinates so that they reflect crop frame rect coordinates
					new Rect(bitmapRect.left-cropFrameRect.left, 
							bitmapRect.top-cropFrameRect.top, 
							bitmapRect.right-cropFrameRect.left, 
							bitmapRect.bottom-cropFrameRect.top), 
					null);
		}
		return bitmap;
	}
}
