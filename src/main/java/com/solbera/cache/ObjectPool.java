/*
 * A LinkedList whose add is capped at maxCount. Nulls are refused; once the list is full, an extra
 * Bitmap is recycled and dropped, and add returns false. poll decrements the count.
 */
package com.solbera.cache;

import android.graphics.Bitmap;

import java.util.LinkedList;

public class ObjectPool<T> extends LinkedList<T> {

	private static final long serialVersionUID = 1L;

	private final int maxCount;
	private int poolCount = 0;
	
	public ObjectPool(int maxCount) {
		this.maxCount = maxCount;
	}

	@Override
	public boolean add(T object) {
		boolean added = false;
		if (object != null) {
			// With maxCount 2, a third add before any poll is refused.
			if (poolCount < maxCount) {
				poolCount++;
				added = super.add(object);
			} else if (object instanceof Bitmap) {
				// recycle the bitmap and lose the reference to it
				((Bitmap) object).recycle();
			}
		}
		return added;
	}

	@Override
	public T poll() {
		T poll = super.poll();
		if (poll != null) {
			poolCount--;
		}
		return poll;
	}
	
	
}
