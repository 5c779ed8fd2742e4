/*
 * Supplies bitmaps for user photos and klip thumbnails. When a local path is already known it
 * loads from that path; otherwise it first fetches the photo or thumbnail reference through
 * PhotoService or FrameService and then loads it. Load-only tasks go to asyncBitmapLoader, while
 * fetch-then-load tasks, chained in a ChainableCancellableTask, go to
 * asyncBitmapRetrieverAndLoader. runLoaderTask and runLoaderAndRetrieverTask tell the callback
 * that the bitmap is pending before they post, and they return the posted task so it can be
 * cancelled. A synchronous run executes on the caller's thread and returns null.
 */
package com.solbera.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.domain.Thumbnail;
import com.solbera.model.service.FrameService;
import com.solbera.model.service.PhotoService;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class CachedBitmapLoader implements BitmapLoader {

	/**
	 * Read and written from several threads, hence the concurrent map. Entries are never removed,
	 * so each decoded placeholder lives as long as this singleton.
	 */
	private Map<Integer, Bitmap> placeholderBitmaps = new ConcurrentHashMap<Integer, Bitmap>();
	
	private String photoStorageDirectory;
	
	@Inject
	public void setPhotoStorageDirectory(@Named("photo.storage.directory") String storageDirectoryPath) {
		this.photoStorageDirectory = storageDirectoryPath;
		// Creates the directory and any missing parents at injection time, so files can be stored
		// under this path later.
		File storageDirectory = new File(photoStorageDirectory);
		if (!storageDirectory.exists()) {
			storageDirectory.mkdirs();
		}
	}

	private String frameStorageDirectory;
	
	@Inject
	public void setFrameStorageDirectory(@Named("frame.storage.directory") String storageDirectoryPath) {
		this.frameStorageDirectory = storageDirectoryPath;
		// Same as the photo directory: the directory and its parents are created up front.
		File storageDirectory = new File(frameStorageDirectory);
		if (!storageDirectory.exists()) {
			storageDirectory.mkdirs();
		}
	}
	
	@Inject
	protected PhotoService photoService;
	@Inject
	protected FrameService frameService;
	/**
	 * Runs tasks whose source path is already known.
	 */
	private AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
	/**
	 * Runs chained fetch-then-load tasks, kept apart from asyncBitmapLoader.
	 */
	private AsyncBitmapLoader asyncBitmapRetrieverAndLoader = new AsyncBitmapLoader();
	
	@Override
	public Bitmap getPlaceholderBitmap(Context context, int placeholderDrawableId) {
		Bitmap placeholder = placeholderBitmaps.get(placeholderDrawableId);
		// If two threads miss at the same time, both may decode the resource; the later put simply
		// replaces the earlier bitmap.
		if (placeholder == null) {
			placeholder = BitmapFactory.decodeResource(context.getResources(), placeholderDrawableId);
			placeholderBitmaps.put(placeholderDrawableId, placeholder);
		}
		return placeholder;
	}

	@Override
	public CancellableTask loadUserPhoto(final Klip klip, Activity context, final BitmapAvalabilityCallback callback) {
		// A reklipped klip shows the reklipper's photo; otherwise it shows the owner's.
		final BasicUser reklipper = klip.getReklipper() != null ? klip.getReklipper()
				: klip.getOwner();
		return loadUserPhoto(reklipper, context, callback);
	}

	@Override
	public CancellableTask loadUserPhoto(final BasicUser reklipper, Activity context, final BitmapAvalabilityCallback callback) {
		// Stays null when the user has no picture, so the caller gets null and the callback is
		// never notified.
		CancellableTask task = null;
		if (reklipper.isHavingPicture()) {
			Photo photo = reklipper.getUserPhoto().getReference();
			// There is no usable local path yet, so the reference is fetched first and the load
			// runs after it.
			if (photo == null || photo.getPath() == null) {
				CancellableTask load = new AsyncUserPhotoBitmapLoaderTask(reklipper, callback, context);
				CancellableTask retrieveTask = new CancellableTask() {
					
					private volatile boolean cancelled;
					private volatile Thread thread;

					@Override
					public void run() {
						// Recorded so that cancel can interrupt a blocking fetch on this thread.
						this.thread = Thread.currentThread();
						// check local cache first
						if (!cancelled) {
							// Local cache lookup for the 128x128 size; a hit skips the service
							// call entirely.
							Photo photo = photoService.getCachedPhoto(reklipper.getUserId(), PhotoSize.SIZE_128X128, reklipper.getPhotoUrl());
							if (photo != null) {
								reklipper.getUserPhoto().setReference(photo);
							} else if (!cancelled) {
								try {
									// Only a caller for which attemptMarkAsLoading returns true
									// does the fetch. Any other caller skips it and goes straight
									// on to the chained load. attemptCancelLoading runs in finally
									// even when the service throws.
									if (reklipper.getUserPhoto().attemptMarkAsLoading()) {
										reklipper.getUserPhoto().setReference(photoService.getPhoto(reklipper.getUserId(), PhotoSize.SIZE_128X128, reklipper.getPhotoUrl()));
										reklipper.getUserPhoto().markAsLoaded();
									}
								} catch (Exception e) {
									// perhaps the service could not be reached or not available. not much we can do now
								} finally {
									// cancel anyhow, in case an exception is thrown
									reklipper.getUserPhoto().attemptCancelLoading();
								}
							}
						}
						// Synchronized with cancel. Either cancel ran first and its interrupt is
						// cleared here, or it runs afterwards and finds thread null. Either way,
						// no interrupt flag carries over to whatever this thread runs next.
						synchronized (this) {
							this.thread = null;
							Thread.interrupted();
						}
					}
					
					@Override
					public synchronized void cancel(boolean mayInterruptIfRunning) {
						cancelled = true;
						if (thread != null) {
							thread.interrupt();
						}
					}
				};
				// Retrieval and then load run in order as one posted task, and cancelling the
				// chain cancels both.
				task = runLoaderAndRetrieverTask(callback, false, new ChainableCancellableTask(retrieveTask, load));
			} else {
				// The path is known, so the bitmap is loaded straight from it.
				final CancellableTask load = new AsyncUserPhotoBitmapLoaderTask(photo, callback, context);
				task = runLoaderTask(callback, false, load);
			}
		}
		return task;
	}
	
	@Override
	public CancellableTask loadKlipOtherThumbnail(final Klip klip, final Thumbnail other, Activity context, final BitmapAvalabilityCallback callback) {
		CancellableTask syncTask = null;
		// Without a path, this branch only fetches the other thumbnails into the klip's reference.
		// No bitmap load is chained and the callback is not notified.
		if (other == null || other.getPath() == null) {
			syncTask = asyncBitmapRetrieverAndLoader.postCancellableTask(new CancellableTask() {
				private volatile boolean cancelled;
				private volatile Thread thread;
				
				@Override
				public void run() {
					this.thread = Thread.currentThread();
					if (!cancelled) {
						try {
							// no local cache
							if (klip.getOtherThumbnails().attemptMarkAsLoading()) {
								// Runs only when attemptMarkAsLoading succeeds;
								// attemptCancelLoading in finally runs even if the service throws.
								klip.getOtherThumbnails().setReference(frameService.getOtherThumbnails(klip.getKlipId()));
							}
						} catch (Exception e) {
							// perhaps the service could not be reached or not available. not much we can do now
						} finally {
							// cancel anyhow, in case an exception is thrown
							klip.getOtherThumbnails().attemptCancelLoading();
						}
					}
					synchronized (this) {
						this.thread = null;
						Thread.interrupted();
					}
				}
				
				@Override
				public synchronized void cancel(boolean mayInterruptIfRunning) {
					cancelled = true;
					if (thread != null) {
						thread.interrupt();
					}
				}
			});
		} else {
			final CancellableTask load = new AsyncOtherThumbnailBitmapLoaderTask(klip, other, callback, context);
			// Passes true, so the load runs inline on the caller's thread and null is returned.
			syncTask = runLoaderTask(callback, true, load);
		}
		return syncTask;
	}

	@Override
	public CancellableTask loadKlipThumbnail(final Klip klip, Activity context, final BitmapAvalabilityCallback callback) {
		// Defaults to asynchronous loading.
		return loadKlipThumbnail(klip, context, callback, false);
	}

	@Override
	public CancellableTask loadKlipThumbnail(final Klip klip, Activity context, final BitmapAvalabilityCallback callback, boolean synchronous) {
		final Thumbnail first = klip.getFirstThumbnail().getReference();
		CancellableTask syncTask = null;
		if (first != null && first.getPath() != null) {
			final CancellableTask load = new AsyncThumbnailBitmapLoaderTask(klip, first, callback, context);
			// Only this branch honours synchronous; the fetch branch below always passes false.
			syncTask = runLoaderTask(callback, synchronous, load);
		} else {
			CancellableTask retrieveTask = new CancellableTask() {
				
				private volatile boolean cancelled;
				private volatile Thread thread;
				
				@Override
				public void run() {
					this.thread = Thread.currentThread();
					// check local cache first
					if (!cancelled) {
						// Local cache is checked before the service is called.
						Thumbnail thumb = frameService.getCachedFirstThumbnail(klip.getKlipId());
						if (thumb != null) {
							klip.getFirstThumbnail().setReference(thumb);
						} else if (!cancelled) {
							try {
								// no local cache
								if (klip.getFirstThumbnail().attemptMarkAsLoading()) {
									klip.getFirstThumbnail().setReference(frameService.getFirstThumbnail(klip.getKlipId()));
								}
							} catch (Exception e) {
								// perhaps the service could not be reached or not available. not much we can do now
							} finally {
								// cancel anyhow, in case an exception is thrown
								klip.getFirstThumbnail().attemptCancelLoading();
							}
						}
					}
					synchronized (this) {
						this.thread = null;
						Thread.interrupted();
					}
				}
				
				@Override
				public synchronized void cancel(boolean mayInterruptIfRunning) {
					cancelled = true;
					if (thread != null) {
						thread.interrupt();
					}
				}
			};
			final CancellableTask load = new AsyncThumbnailBitmapLoaderTask(klip, first, callback, context);
			syncTask = runLoaderAndRetrieverTask(callback, false, new ChainableCancellableTask(retrieveTask, load));
		}
		return syncTask;
	}
	
	/**
	 * When synchronous, it runs the task inline, returns null and does not notify the callback.
	 * Otherwise it marks the bitmap pending, posts the task to asyncBitmapLoader and returns the
	 * posted handle.
	 */
	private CancellableTask runLoaderTask(BitmapAvalabilityCallback callback, boolean synchronous, CancellableTask task) {
		CancellableTask syncTask = null;
		if (synchronous) {
			task.run();
		} else {
			callback.bitmapNotYetAvailable();
			syncTask = asyncBitmapLoader.postCancellableTask(task);
		}
		return syncTask;
	}
	
	/**
	 * Same as runLoaderTask, but posts to asyncBitmapRetrieverAndLoader.
	 */
	private CancellableTask runLoaderAndRetrieverTask(BitmapAvalabilityCallback callback, boolean synchronous, CancellableTask task) {
		CancellableTask syncTask = null;
		if (synchronous) {
			task.run();
		} else {
			callback.bitmapNotYetAvailable();
			syncTask = asyncBitmapRetrieverAndLoader.postCancellableTask(task);
		}
		return syncTask;
	}
}
