/*
 * Loads small profile pictures into ImageViews off the UI thread. A setXProfileImage call tags the
 * view with its key and calls displayImage. displayImage shows a soft-referenced in-memory bitmap
 * if one survives, or else pushes a request onto a shared stack. A single DownloadThread pops
 * requests and gets each bitmap from the disk cache, the network or PhotoService. It caches the
 * bitmap in memory and posts a BitmapDisplayer to the UI thread. The view tag is compared with the
 * request key so a recycled view only shows the image last asked for. The stack is shared state
 * and is guarded by synchronizing on it.
 */
package com.solbera.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.service.PhotoService;
import com.solbera.view.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilePhotoFetcher {
	private static Logger 							logger 						= LoggerFactory.getLogger(ProfilePhotoFetcher.class);
	/**
	 * Soft references let the system reclaim bitmaps under memory pressure. A cleared reference
	 * counts as a miss, and displayImage queues the request again.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> 	drawableMap 				= new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	private DownloadThread 							imageLoaderThread 			= new DownloadThread();
	/**
	 * Milliseconds; the default 86,400,000 is one day, but the constructor always replaces it.
	 */
	private long 									cacheDuration 				= 24 * 3600 * 1000;
	private File 									cacheDir;
	/**
	 * Side length in pixels of downloaded pictures and target width for PhotoService ones; the
	 * constructor always replaces the default.
	 */
	private int 									profilePictureResizeFactor 	= 48;
	private DownloadQueue 							downloadQueue 				= new DownloadQueue();
	private PhotoService							photoService;
	private PhotoSize								klipProfilePhotoSize		= PhotoSize.SIZE_48X48;

	public enum ProfileType { TWITTER, KLIP, FACEBOOK }


	public ProfilePhotoFetcher(Context context, int profilePictureResizeFactor, 
							   PhotoService photoService, long _cacheDuration)
	{
		this.photoService = photoService;
		this.profilePictureResizeFactor = profilePictureResizeFactor;
		this.cacheDuration = _cacheDuration;
		
		cacheDir = new File(context.getFilesDir().getAbsolutePath() + File.separatorChar + "profiles");
		
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public void displayImage(String url, ImageView imageView, ProfileType profileType, int defaultDrawableId) {
		// Only an existing key with a live reference is shown at once. Otherwise the view keeps
		// its current image until the worker posts, because defaultDrawableId is used only by
		// BitmapDisplayer.
		if (drawableMap.containsKey(url)) {
			Bitmap profilePhoto = drawableMap.get(url).get();
						
			if( profilePhoto != null )
				imageView.setImageBitmap(drawableMap.get(url).get());
			else
				queueImage(url, imageView, profileType, defaultDrawableId);
		} else {
			queueImage(url, imageView, profileType, defaultDrawableId);
		}
	}

	private void queueImage(String url, ImageView imageView, ProfileType profileType, int defaultDrawableId) {
		/* This ImageView might have been used for other images, so we
		 * clear the queue of old tasks before starting.
		 */
		synchronized (downloadQueue.downloads) {
			downloadQueue.clean(imageView);
		}

		UpdatePhotoStruct p = new UpdatePhotoStruct();
		p.requestedUrl = url;
		p.profileType = profileType;
		p.targetView = imageView;
		p.defaultResourceId = defaultDrawableId;

		synchronized (downloadQueue.downloads) {
			// Stack order means the newest request is loaded first, and notifyAll wakes a worker
			// waiting on an empty stack. The worker starts with the first request, and a thread
			// can run only once, so after stopDownloads ends it this instance processes no more
			// requests.
			downloadQueue.downloads.push(p);
			downloadQueue.downloads.notifyAll();
		}

		// Start thread if it's not started yet
		if (imageLoaderThread.getState() == Thread.State.NEW)
			imageLoaderThread.start();
	}
	

	private Bitmap getBitmapDrawable(String url, ProfileType profileType) {
		try {
			Bitmap bitmap = null;
			
			if (profileType != ProfileType.KLIP) {
				// Non-KLIP images are stored under the decimal hashCode of the URL, so a repeat
				// request for the same URL finds the same file.
				String filename = String.valueOf(url.hashCode());
				
				File bitmapFile = new File(cacheDir, filename);
	
				if (bitmapFile.exists()) {
					long currentTimeMillis = System.currentTimeMillis();					
					long bitmapTimeMillis = bitmapFile.lastModified();
	
					// Example: with cacheDuration 86,400,000, a file written an hour ago (age
					// 3,600,000) is decoded from disk without network access. One two days old
					// falls through to a fresh download.
					if ((currentTimeMillis - bitmapTimeMillis) < cacheDuration) {						
						bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
						
						return bitmap;
					}
				}
	
				bitmap = fetchDrawable(url);
				
				// Rewriting the file updates its modification time, which restarts the cache
				// window. A failed download writes nothing, so the next request tries again.
				if (bitmap != null)
					writeFile(bitmap, bitmapFile);
			} else {
				// KLIP requests carry a user id rather than a URL, so they skip the disk cache and
				// go through PhotoService.
				bitmap = downloadKlipPhotoAsDrawable(url);
			}
			
			return bitmap;
			
		} catch (Exception e) {
			e.printStackTrace();
			
			return null;
		}
	}
	

	private void writeFile(Bitmap bitmap, File f) {
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(f);
			
			// PNG is lossless, so the quality argument is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if( fos != null )
					fos.close();
			} catch (Exception e2) { }
		}
	}

	/**
	 * A request already being fetched still finishes and is cached, but it is not posted to the UI
	 * because running is now false.
	 */
	public void stopDownloads() {
		synchronized (downloadQueue.downloads) {
			downloadQueue.downloads.clear();
			
			imageLoaderThread.running = false;
			
			downloadQueue.downloads.notifyAll();
		}
	}
	
	private class DownloadQueue {
		private final Stack<UpdatePhotoStruct> downloads = new Stack<UpdatePhotoStruct>();
		
		/**
		 * queueImage runs this before each push, so pushes from one thread leave at most one entry
		 * per view, and stopping at the first match is enough.
		 */
		public void clean(ImageView view) {
			synchronized( downloads ) {				
				Iterator<UpdatePhotoStruct> it = downloads.iterator();
				
				while (it.hasNext()) {
					UpdatePhotoStruct download = it.next();
					
					if (download.targetView == view) {
						it.remove();
						
						break;
					}
				}
			}
		}
	}
	
	private class DownloadThread extends Thread {
		private boolean running = false; // flag for the thread's life
		
		public void run() {
			try {
				running = true;
				
				while( true ) {
					if( !running )
						return;
					
					// Check for queue
					synchronized( downloadQueue.downloads ) {
						if( downloadQueue.downloads.size() == 0 ) {
							// Woken by notifyAll from queueImage or stopDownloads. After a stop,
							// the stack is empty and the running check on the next pass returns.
							downloadQueue.downloads.wait();
						}
					}
					
					// Queue object
					if( downloadQueue.downloads.size() != 0 ) {						
						UpdatePhotoStruct imageToLoad;
						
						// Pop from queue (stack)
						synchronized( downloadQueue.downloads ) {
							imageToLoad = downloadQueue.downloads.pop();
						}
						
						// Try to get bitmap from cache or network
						Bitmap bmp = getBitmapDrawable( imageToLoad.requestedUrl, imageToLoad.profileType );
						
						// Check if we returned valid bmp
						if( bmp != null ) {
							// (Re)populate hashmap (soft ref)
							drawableMap.put( imageToLoad.requestedUrl, new SoftReference<Bitmap>(bmp) );

							// Check if we're still tracking correct view
							Object tag = imageToLoad.targetView.getTag();
							
							// The bitmap was cached above even if the view has since been
							// recycled, so a later request for the same key is served from memory.
							if( tag != null && tag.equals( imageToLoad.requestedUrl ) ) {
								// And then send off to UI thread
								if( running ) {
									// Populate with current bmp
									imageToLoad.drawable = bmp;
									
									// Display bitmap
									BitmapDisplayer bmpDisplayer = new BitmapDisplayer( imageToLoad );
									// The view's context must be an Activity, since it is cast to
									// reach runOnUiThread.
									Activity a = (Activity) imageToLoad.targetView.getContext();
									a.runOnUiThread(bmpDisplayer);
								}
							}
						}
					}
					
					// An interrupt ends the loop here, or during wait through the silently caught
					// InterruptedException.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Scales the decoded body to a square of profilePictureResizeFactor pixels regardless of
	 * aspect ratio, then rounds the corners with radius 4. Density 0 is Bitmap.DENSITY_NONE, which
	 * stops density rescaling when drawn. Only URL and I/O errors are caught here; the rest reach
	 * getBitmapDrawable.
	 */
	public Bitmap fetchDrawable( String urlString ) {
		Bitmap returnBitmap = null;
		
		try {
			Drawable drawable = Drawable.createFromStream( fetch(urlString), "src" );
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmap.setDensity(0);
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, profilePictureResizeFactor, profilePictureResizeFactor, true);
			returnBitmap = BitmapUtils.getRoundedCornerBitmap(resizedBitmap, 4);
		} catch (MalformedURLException e) {
			logger.error("Fetching profile photo failed: " + e.getMessage());
		} catch (IOException e) {
			logger.error("Fetching profile photo failed: " + e.getMessage());
		}
		
		return returnBitmap;
	}
	
	/**
	 * A new client is made per call, and the returned stream is the live response body that
	 * Drawable.createFromStream reads.
	 */
	private InputStream fetch( String urlString ) throws MalformedURLException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		
		return response.getEntity().getContent();
	}
	
	private String getTwitterProfileUri(String twitterScreenName) {
		return "http://api.twitter.com/1/users/profile_image/" + twitterScreenName + "?size=normal";
	}
	
	/*
	 * The view is tagged with the requested uri so that recycled views
	 * only get the image that was last requested for them.
	 */
	public void setTwitterProfileImage(String twitterScreenName, ImageView imageView, int defaultResourceId) {
		String profilePhotoUri = getTwitterProfileUri( twitterScreenName );

		imageView.setTag(profilePhotoUri);

		displayImage( profilePhotoUri, imageView, ProfileType.TWITTER, defaultResourceId );
	}
	
	/**
	 * The uid serves as tag and memory-cache key, and the KLIP type routes it to PhotoService.
	 */
	public void setKlipProfileImage(String uid, ImageView imageView, int defaultResourceId) {
		String profilePhotoUri = uid;

		imageView.setTag(profilePhotoUri);

		displayImage( profilePhotoUri, imageView, ProfileType.KLIP, defaultResourceId );
	}

    public void setFacebookProfileImage(String imageUrl, ImageView imageView, int defaultResourceId) {
    	String profilePhotoUri = imageUrl;
    	
    	imageView.setTag(profilePhotoUri);
    	
    	displayImage( profilePhotoUri, imageView, ProfileType.FACEBOOK, defaultResourceId );
    }

	/**
	 * The worker fills drawable just before posting; defaultResourceId is shown instead if the
	 * view was reused meanwhile.
	 */
	protected class UpdatePhotoStruct {
		public int defaultResourceId;
		String requestedUrl;
		ImageView targetView;
		Bitmap drawable;
		ProfileType profileType;
	}
	
	private class BitmapDisplayer implements Runnable {
        UpdatePhotoStruct struct;

        public BitmapDisplayer( UpdatePhotoStruct struct ) {
        	this.struct = struct;
        }

        public void run() {
        	if( struct == null || struct.requestedUrl == null || struct.targetView == null )
        		return;
        	
		    // Check the tag after fetching the image, as some ImageViews
		    // might be reused (i.e in ListViews) while image is fetched
		    if( struct.requestedUrl.equals((String) struct.targetView.getTag()) )
		    	struct.targetView.setImageBitmap(struct.drawable);
		    else
		    	struct.targetView.setImageResource( struct.defaultResourceId );
 		}
    }
	
	/**
	 * This function is used to get profile photo of a Klip once it has been uploaded
	 * on the server.
	 */
	private Bitmap downloadKlipPhotoAsDrawable( String uid ) {
		// Retrieve profile photo path
		String photoPath = null;
		// A missing photo record yields null, so nothing is posted and the view keeps its current
		// image.
		Photo profilePhoto = photoService.getPhoto(uid, klipProfilePhotoSize);
		
		if( profilePhoto == null )
			return null;
		
		photoPath = profilePhoto.getPath();

		// Use file decoder
		Bitmap resizedBitmap = BitmapUtils.decodeFileToWidth( photoPath, profilePictureResizeFactor );
		
		if( resizedBitmap == null)
			return null;
		
		// Transform to rounded image
		Bitmap returnBitmap = BitmapUtils.getRoundedCornerBitmap(resizedBitmap, 4);
		returnBitmap.setDensity(0);
		
		return returnBitmap;
	}
}
