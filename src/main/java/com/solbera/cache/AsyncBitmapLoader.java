/*
 * Runs loading tasks on a fixed thread pool and keeps static per-size pools of reusable ARGB_8888
 * bitmaps. A size's pool is made and prefilled on first request. getBitmap takes a bitmap from it,
 * or creates one when it is empty, and releaseBitmap returns a bitmap to the pool matching its own
 * width and height.
 */
package com.solbera.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncBitmapLoader {
	public static final int NUMBER_OF_THREADS;

	private static int MAX_BITMAP_POOL_COUNT = 0;

	static {
		// A heap limit of at most 32 MiB keeps 5 bitmaps per size; any larger limit keeps 10.
		if (Runtime.getRuntime().maxMemory() <= 33554432L) {  // 32meg
			MAX_BITMAP_POOL_COUNT = 5;
		} else {
			MAX_BITMAP_POOL_COUNT = 10;
		}
		// Uses one thread fewer than the processor count, with a minimum of one: 4 cores give 3
		// threads, and 1 core gives 1.
		int numberOfProcessors = Runtime.getRuntime().availableProcessors() - 1;
		if (numberOfProcessors < 1) {
			numberOfProcessors = 1;
		}
		NUMBER_OF_THREADS = numberOfProcessors;
	}

	private ExecutorService executor;
	private static Map<BitmapType, Queue<Bitmap>> bitmapPool = new HashMap<BitmapType, Queue<Bitmap>>();

	public AsyncBitmapLoader() {
		super();
		executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
	}

	public CancellableTask postCancellableTask(CancellableTask task) {
		executor.execute(task);
		return task;
	}

	public static Bitmap getBitmap(BitmapType bitmapType) {
		Queue<Bitmap> pool = getPool(bitmapType);
		synchronized (pool) {
			Bitmap bitmap = pool.poll();
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(bitmapType.width, bitmapType.height, Bitmap.Config.ARGB_8888);
			}
			return bitmap;
		}
	}

	private static Queue<Bitmap> getPool(BitmapType bitmapType) {
		synchronized (bitmapPool) {
			Queue<Bitmap> pool = bitmapPool.get(bitmapType);
			if (pool == null) {
				pool = new ObjectPool<Bitmap>(MAX_BITMAP_POOL_COUNT);
				// Each prefilled bitmap costs width*height*4 bytes; for 288x384 that is 442,368
				// bytes, or about 4.4 MB at 10 per pool.
				for (int i=0; i < MAX_BITMAP_POOL_COUNT; i++) {
					Bitmap bitmap = Bitmap.createBitmap(bitmapType.width, bitmapType.height, Bitmap.Config.ARGB_8888);
					pool.add(bitmap);
				}
				bitmapPool.put(bitmapType, pool);
			} 
			return pool;
		}
	}
	
	public static void releaseBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// The key comes from the bitmap's real size, so releasing a bitmap of a size never
			// requested makes and prefills a new pool.
			BitmapType bitmapType = new BitmapType(bitmap.getWidth(), bitmap.getHeight());
			Queue<Bitmap> pool = getPool(bitmapType);			
			synchronized (pool) {
				pool.add(bitmap);
				pool.notify();
			}	
		}
	}
}
