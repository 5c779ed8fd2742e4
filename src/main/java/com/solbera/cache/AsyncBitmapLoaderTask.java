/*
 * Loads one JPEG file into a pooled bitmap on an executor thread and posts the result to the UI
 * thread. Subclasses supply the path, the target size and a lock object, so tasks sharing that
 * object decode one at a time. Under the lock, the task takes a bitmap and a per-size buffer pair
 * from pools, reads the file, decodes it with TurboJPEG to RGBA and copies the pixels into the
 * bitmap. Cancellation and callback.isStillNeeded() are checked before starting, after reading and
 * before delivery. A bitmap not handed to the callback goes back to its pool.
 */
package com.solbera.cache;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJDecompressor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncBitmapLoaderTask implements CancellableTask {

	private static final Map<BitmapType, ObjectPool<BufferWrapper>> BUFFERS = new HashMap<BitmapType, ObjectPool<BufferWrapper>>();

	private static Logger logger = LoggerFactory.getLogger(AsyncBitmapLoaderTask.class);
	private BitmapAvalabilityCallback callback;
	private Activity activity;

	private volatile boolean cancelled;

	/**
	 * This is the thread running run, kept so cancel can interrupt it; it is read and cleared
	 * under threadLock.
	 */
	private volatile Thread thread;

	private final Object threadLock = new Object();

	public AsyncBitmapLoaderTask(BitmapAvalabilityCallback callback, Activity activity) {
		super();
		this.callback = callback;
		this.activity = activity;
	}

	protected abstract Object getSynchronizationObject();

	protected abstract String getOriginalFilePath();

	protected abstract BitmapType getBitmapType();

	@Override
	public void run() {
		thread = Thread.currentThread();
		// This check comes before taking the lock, so a task cancelled while it waited in the
		// queue does no work.
		if (!isCancelled() && callback.isStillNeeded()) {
			synchronized (getSynchronizationObject()) {
				Bitmap image = null;
				String sourcePath = getOriginalFilePath();
				if (sourcePath != null) {
					File compressedImageFile = new File(sourcePath);

					if (compressedImageFile.exists()) {
						FileInputStream fis = null;
						BufferWrapper bw = null;
						BitmapType bitmapType = getBitmapType();
						try {
							image = AsyncBitmapLoader.getBitmap(bitmapType);
							bw = getBuffer();
							fis = new FileInputStream(compressedImageFile);
							if (bw != null) {
								synchronized (bw) {
									// The JPEG array only grows: the initial 0-byte array becomes
									// exactly the file's length, and a larger array is reused as
									// is.
									int compressedLength = (int) compressedImageFile.length();
									if (bw.jpegBuffer.length < compressedLength) {
										bw.jpegBuffer = new byte[compressedLength];
									}
									fis.read(bw.jpegBuffer);
									// This second check comes after the read, so a task cancelled
									// or no longer needed by now skips the decode.
									if (!isCancelled() && callback.isStillNeeded()) {
										TJDecompressor decompressor = new TJDecompressor(bw.jpegBuffer);
				                        // The output buffer holds width*height*4 bytes, matching
				                        // 4-byte RGBA pixels and the ARGB_8888 bitmap; a pitch of
				                        // 0 lets TurboJPEG derive the row length from the width.
				                        decompressor.decompress(bw.byteBuffer.array(), bitmapType.width, 0, bitmapType.height, TJ.PF_RGBA, 0);
				                        
				            			if (image != null) {
				            				// copyPixelsFromBuffer reads from the buffer's
				            				// position and advances it; clear() resets the
				            				// position to 0 so a reused buffer copies from the
				            				// start.
				            				bw.byteBuffer.clear();
				            				image.copyPixelsFromBuffer(bw.byteBuffer);
				            			}
									}
								}
								// This is reached even when the recheck failed; returnBitmap then
								// sees the cancellation or the lost need and puts the bitmap back
								// in the pool.
								returnBitmap(image);
							} else {
								AsyncBitmapLoader.releaseBitmap(image);
							}
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							// On any failure the bitmap goes back to the pool and the callback is
							// told it is not available.
							AsyncBitmapLoader.releaseBitmap(image);
							returnBitmap(null);
						} finally {
							if (bw != null) {
								releaseBuffer(bw);
							}				
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
									logger.warn(e.getMessage(), e);
								}
							}
						}
					}
				
					
				} else {
					// A null path or a failed decode reports bitmapNotAvailable; a path to a
					// missing file reports nothing.
					returnBitmap(null);
				}
			}			

		}
		// Clearing thread under threadLock stops a later cancel from interrupting this pooled
		// thread during another task. Thread.interrupted() then clears any interrupt that already
		// arrived, so it does not carry over.
		synchronized (threadLock) {
			thread = null;
			Thread.interrupted();
		}
	}

	/**
	 * This never waits: an empty pool yields a freshly created buffer pair.
	 */
	private BufferWrapper getBuffer() {
		ObjectPool<BufferWrapper> pool = getPool();
		synchronized (pool) {
			BufferWrapper bufferWrapper = pool.poll();
			if (bufferWrapper == null) {
				bufferWrapper = createBuffer(getBitmapType());
			}
			return bufferWrapper;
		}
	}

	private ObjectPool<BufferWrapper> getPool() {
		// we expect to only do this once for each unique bitmap type
		synchronized (BUFFERS) {
			BitmapType bitmapType = getBitmapType();
			ObjectPool<BufferWrapper> pool = BUFFERS.get(bitmapType);
			if (pool == null) {
				// Each pool is prefilled with one buffer pair per executor thread, e.g. 3 threads
				// times 442,368 bytes for 288x384.
				pool = new ObjectPool<BufferWrapper>(AsyncBitmapLoader.NUMBER_OF_THREADS);
				for (int i=0; i < AsyncBitmapLoader.NUMBER_OF_THREADS; i++) {
					BufferWrapper bufferWrapper = createBuffer(bitmapType);
					pool.add(bufferWrapper);
				}
				BUFFERS.put(bitmapType, pool);
			}
			return pool; 
		}
	}

	private BufferWrapper createBuffer(BitmapType bitmapType) {
		BufferWrapper bufferWrapper = new BufferWrapper();
		// Uses 4 bytes per pixel, so a 128x128 profile needs 65,536 bytes.
		final int bufferSize = bitmapType.width * bitmapType.height * 4;
		bufferWrapper.byteBuffer = ByteBuffer.allocate(bufferSize);
		// we need 'some' jpeg array, it will be re-allocated if needed
		bufferWrapper.jpegBuffer = new byte[0];
		return bufferWrapper;		
	}

	private void releaseBuffer(BufferWrapper bw) {
		if (bw != null) {
			// getPool keys on getBitmapType(), so the type must stay the same for the task's life,
			// or the buffer joins another size's pool.
			Queue<BufferWrapper> pool = getPool();
			synchronized (pool) {
				pool.add(bw);
				pool.notify();
			}
		}
	}

	/**
	 * A bitmap reaches the callback on the UI thread only if it is still needed and the task is
	 * not cancelled. The posted Runnable checks isStillNeeded again, since it can change before
	 * the Runnable runs, and pools the bitmap otherwise. A null bitmap posts bitmapNotAvailable,
	 * also only while still needed.
	 */
	private void returnBitmap(final Bitmap bitmap) {
		if (bitmap != null) {
			if (callback.isStillNeeded() && (!isCancelled())) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (callback.isStillNeeded()) {
							callback.bitmapAvailable(bitmap);
						} else {
							AsyncBitmapLoader.releaseBitmap(bitmap);
						}
					}
				});			
			} else {
				AsyncBitmapLoader.releaseBitmap(bitmap);
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (callback.isStillNeeded()) {
						callback.bitmapNotAvailable();
					}
				}
			});	
		}
	}

	@Override
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		synchronized (threadLock) {
			Thread t = thread;
			if (t != null) {
				t.interrupt();
			}
		}
	}

	private boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Pairs the fixed-size RGBA output buffer with the JPEG input array, which grows to the
	 * largest file read.
	 */
	private static class BufferWrapper {
		ByteBuffer byteBuffer;
		byte[] jpegBuffer;
	}
}
