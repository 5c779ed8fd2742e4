/*
 * Loads a profile photo in one of three modes chosen by the constructor: a klip owner's photo at
 * 64x64, a user's photo at 128x128, or a user's photo at a given size. The background step fetches
 * from PhotoService and, where the mode's target has a reference to fill, stores the photo there.
 * onPostExecute then hands the klip, the user or the bare photo to the observer through
 * AsyncController, according to the mode.
 */
package com.solbera.controller.async.tasks;

import com.solbera.controller.AsyncController;
import com.solbera.controller.async.AbstractAsyncExecutable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.controller.observer.AsyncOperationCompletedObserver;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.service.PhotoService;

public class UserPhotoRetriever extends AbstractAsyncExecutable<Void, Void, Void> {

	private enum Mode { KLIP_OWNER_PHOTO, USER_PHOTO, SIZED_USER_PHOTO };
	
	private PhotoService photoService;
	private Klip klip;
	private BasicUser user;
	/**
	 * Raw type, so one field can hold observers of Klip, of a BasicUser subtype or of Photo.
	 */
	private AsyncOperationCompletedHandlerableObserver observer;
	private AsyncController asyncController;
	private PhotoSize photoSize;
	/**
	 * Set by the background step and read in onPostExecute; it stays null when no photo is
	 * fetched.
	 */
	private Photo photo;
	private Mode mode;
	
	public UserPhotoRetriever(AsyncController asyncController, PhotoService photoService, Klip klip, AsyncOperationCompletedHandlerableObserver<Klip> observer) {
		this.asyncController = asyncController;
		this.photoService = photoService;
		this.klip = klip;
		this.observer = observer;
		this.photoSize = PhotoSize.SIZE_64X64;
		this.mode = Mode.KLIP_OWNER_PHOTO;
	}

	public UserPhotoRetriever(AsyncController asyncController, PhotoService photoService, BasicUser user, AsyncOperationCompletedHandlerableObserver<? extends BasicUser> observer) {
		this.asyncController = asyncController;
		this.photoService = photoService;
		this.user = user;
		this.observer = observer;
		this.photoSize = PhotoSize.SIZE_128X128;
		this.mode = Mode.USER_PHOTO;
	}
	
	public UserPhotoRetriever(AsyncController asyncController, PhotoService photoService, BasicUser user, PhotoSize photoSize, AsyncOperationCompletedHandlerableObserver<Photo> observer) {
		this.asyncController = asyncController;
		this.photoService = photoService;
		this.user = user;
		this.observer = observer;
		this.photoSize = photoSize;
		this.mode = Mode.SIZED_USER_PHOTO;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		try {
			// Each constructor sets only one of klip and user, so this branch follows the mode.
			if (klip != null) {
				if (klip.isOwnerHavingPicture()) {
					if (klip.getOwnerPhoto().attemptMarkAsLoading()) {
						photo = photoService.getPhoto(klip.getOwnerUid(), photoSize);
						klip.getOwnerPhoto().setReference(photo);
						klip.getOwnerPhoto().markAsLoaded();
					}
				}
			} else if (user != null) {
				if (user.isHavingPicture()) {
					// In both user modes the photo is fetched whatever the loading mark says, and
					// the user's photoUrl is passed along.
					photo = photoService.getPhoto(user.getUserId(), photoSize, user.getPhotoUrl());
					// Only a 128x128 photo goes into the user's reference: always in USER_PHOTO,
					// and in SIZED_USER_PHOTO only when that size was asked for. A 64x64 request,
					// for example, is returned solely through photo.
					if (photoSize == PhotoSize.SIZE_128X128) {
						if (user.getUserPhoto().attemptMarkAsLoading()) {
							user.getUserPhoto().setReference(photo);
							user.getUserPhoto().markAsLoaded();
						}
					} 
				}
			}
		} catch (Exception e) {
			asyncController.handleException(e);
		} finally {
			if (klip != null) {
				klip.getOwnerPhoto().attemptCancelLoading();
			} else if (user != null && user.isHavingPicture()) {
				user.getUserPhoto().attemptCancelLoading();
			}
			
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void result) {
		// In SIZED_USER_PHOTO the observer gets the Photo itself, which is null if the user had no
		// picture or the fetch failed.
		switch (mode) {
		case KLIP_OWNER_PHOTO:
			asyncController.executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, klip);
			break;
			
		case SIZED_USER_PHOTO:
			asyncController.executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, photo);
			break;
			
		case USER_PHOTO:
			asyncController.executeAsyncCallback(observer, AsyncOperationCompletedObserver.class, user);
			break;
		} // end switch
	}
}
