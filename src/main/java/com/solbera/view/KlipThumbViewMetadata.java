/*
 * Holds the per-row state for one klip thumbnail in a list. The constructor takes the row position
 * and visibility listener for ViewMetadata, plus the klip, thumbnail view and adapter. The bitmap,
 * the cancellable loader task and the play button stay null until their setters run. The two flags
 * start true and change only through their setters.
 */
package com.solbera.view;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.solbera.cache.CancellableTask;
import com.solbera.model.domain.Klip;

public class KlipThumbViewMetadata extends ViewMetadata {

	/**
	 * Starts true for each new instance.
	 */
	private boolean isFirstImage = true;
	/**
	 * Null until setKlipBitmap is called.
	 */
	private Bitmap klipBitmap;
	/**
	 * Starts true; only setKlipThumbRecyclable changes it.
	 */
	private boolean klipThumbRecyclable = true;
	private ListAdapter listAdapter;
	private Klip klip;
	private ImageView klipThumb;
	/**
	 * Stored so the holder of this metadata can reach the running load and cancel it.
	 */
	private CancellableTask klipAsyncBitampLoaderTask;
	/**
	 * The constructor does not set this, so it stays null until setPlayButton runs.
	 */
	private ImageView playButton;


	public KlipThumbViewMetadata(int position, Klip klip, ImageView klipThumbView, ListAdapter listAdapter, VisibilityChangedListener visibilityChangedListener) {
		super(position, visibilityChangedListener);
		this.klip = klip;
		klipThumb = klipThumbView;
		this.listAdapter = listAdapter;
	}

	public ListAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(ListAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	public ImageView getKlipThumb() {
		return klipThumb;
	}

	public void setKlipThumb(ImageView klipThumb) {
		this.klipThumb = klipThumb;
	}

	public Klip getKlip() {
		return klip;
	}

	public void setKlip(Klip klip) {
		this.klip = klip;
	}

	public boolean isFirstImage() {
		return isFirstImage;
	}
	public void setFirstImage(boolean isFirstImage) {
		this.isFirstImage = isFirstImage;
	}
	public Bitmap getKlipBitmap() {
		return klipBitmap;
	}
	public void setKlipBitmap(Bitmap klipBitmap) {
		this.klipBitmap = klipBitmap;
	}


	public boolean isKlipThumbRecyclable() {
		return klipThumbRecyclable;
	}

	public void setKlipThumbRecyclable(boolean klipThumbRecyclable) {
		this.klipThumbRecyclable = klipThumbRecyclable;
	}

	public void setKlipAsyncBitampLoaderTask(CancellableTask klipAsyncBitampLoaderTask) {
		this.klipAsyncBitampLoaderTask = klipAsyncBitampLoaderTask;
	}

	public CancellableTask getKlipAsyncBitampLoaderTask() {
		return klipAsyncBitampLoaderTask;
	}

	public ImageView getPlayButton() {
		return playButton;
	}

	public void setPlayButton(ImageView imageView) {
		this.playButton = imageView;

	}
}
