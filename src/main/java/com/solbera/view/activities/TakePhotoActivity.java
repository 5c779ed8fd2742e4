/*
 * doOnCreate prepares the camera output file, wires the three buttons and loads the image, either
 * from the extra or by starting the camera. The camera result arrives in onActivityResult, which
 * loads cameraFile into the crop frame. showImage and takePhoto close the screen through an error
 * dialog when the image or the file cannot be used. Use compresses the cropped bitmap to a JPEG in
 * the cache directory and hands its path to the controller, whose callback, delivered on the
 * activity's handler, resets the user's photo state before finishing.
 */
package com.solbera.view.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.AsyncLoadableReference;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.domain.User;
import com.solbera.model.service.PhotoService;
import com.solbera.view.CropFrameView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * Sets the user's profile photo. The image is the one given in the "SELECTED_IMAGE_URL" extra
 * or, without it, a photo taken with the camera app. The user moves and scales it in the crop
 * frame; the framed square, scaled down to the largest photo size the server hosts, is uploaded
 * (/addpicture) and the activity finishes with RESULT_OK.
 */
public class TakePhotoActivity extends BaseKlipActivity {

	public static final String SELECTED_IMAGE_URL_EXTRA = "SELECTED_IMAGE_URL";

	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;

	private static Logger logger = LoggerFactory.getLogger(TakePhotoActivity.class);

	@Inject
	private PhotoService photoService;

	@InjectView(R.id.cropFrame)
	private CropFrameView cropFrame;

	@InjectView(R.id.moveAndScaleCancel)
	private View cancelButton;

	@InjectView(R.id.retakePhoto)
	private View retakeButton;

	@InjectView(R.id.usePhoto)
	private View useButton;

	/** The file the camera app writes to. */
	private File cameraFile;

	@Override
	protected void initContentView(int screenWidth) {
		if (screenWidth < 720) {
			setContentView(R.layout.take_photo_480);
		} else {
			setContentView(R.layout.take_photo_720);
		}
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		super.doOnCreate(savedInstanceState);
		// App-specific external pictures directory; it is null when external storage is
		// unavailable, which leaves cameraFile null so takePhoto reports an error.
		File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (picturesDir != null) {
			// Fixed name, so each capture overwrites the previous one.
			cameraFile = new File(picturesDir, "profile_photo_camera.jpg");
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(RESULT_CANCELED);
			}
		});
		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		useButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadCroppedPhoto();
			}
		});

		String selectedImage = getIntent().getStringExtra(SELECTED_IMAGE_URL_EXTRA);
		if (selectedImage != null) {
			showImage(selectedImage);
		} else if (savedInstanceState == null) {
			takePhoto();
		}
	}

	private void takePhoto() {
		if (cameraFile == null) {
			showErrorAndClose(R.string.ERR_SAVING_PHOTO);
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera app writes the full image to this file instead of returning
		// it in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE_CAPTURE) {
			// A cancelled retake keeps the image already in the frame; only a screen with nothing
			// shown yet is closed.
			if (resultCode == RESULT_OK) {
				// The image is read back from the file given as EXTRA_OUTPUT; the result intent is
				// not used.
				showImage(cameraFile.getAbsolutePath());
			} else if (getIntent().getStringExtra(SELECTED_IMAGE_URL_EXTRA) == null
					&& cropFrame.getBitmap() == null) {
				// The camera was left before any image was shown.
				close(RESULT_CANCELED);
			}
		}
	}

	private void showImage(String imagePath) {
		try {
			cropFrame.setImagePath(imagePath);
			cropFrame.invalidate();
		} catch (IllegalArgumentException e) {
			logger.warn("Cannot show image " + imagePath + ": " + e.getMessage());
			showErrorAndClose(R.string.ERR_SAVING_PHOTO);
		}
	}

	private void uploadCroppedPhoto() {
		Bitmap cropped = cropFrame.getCroppedBitmap();
		// Nothing is framed yet, so the tap is ignored.
		if (cropped == null) {
			return;
		}
		int size = PhotoSize.SIZE_128X128.getSize();
		// Only bitmaps wider than the hosted size are scaled, keeping the aspect ratio with
		// integer division; e.g. with a size of 128 a 512x384 crop becomes 128 x (128*384/512) =
		// 128x96.
		if (cropped.getWidth() > size) {
			cropped = Bitmap.createScaledBitmap(cropped, size, size * cropped.getHeight() / cropped.getWidth(), true);
		}

		// Overwritten on every upload; the controller receives only its path.
		File photoFile = new File(getCacheDir(), "profile_photo.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(photoFile);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			showErrorDialog(R.string.ERR_SAVING_PHOTO);
			return;
		} finally {
			// The stream is closed on every path, also after the early return; a failure to close
			// is only logged.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}

		// The buttons stay disabled until the callback, so a second upload cannot be started and
		// Cancel cannot close the screen mid-upload.
		setButtonsEnabled(false);
		klipController.addUserPhoto(photoFile.getAbsolutePath(), new AsyncOperationCompletedHandlerableObserver<Boolean>() {
			@Override
			public Handler getHandler() {
				return TakePhotoActivity.this.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(Boolean success) {
				setButtonsEnabled(true);
				// A null result counts as failure.
				if (success != null && success) {
					// The cached photos of the user are stale now, and so is the loaded user's
					// reference to the old file: the profile's refresh loads the new photo.
					User user = klipController.getKlipModel().getUser();
					// The old photo URL is read as an argument before the user object is changed
					// below, so its cache entry can be cleared.
					photoService.clearUserPhotoFromCache(klipController.getLoggedInUserId(),
							PhotoSize.SIZE_128X128, user != null ? user.getPhotoUrl() : null);
					if (user != null) {
						user.setHavingPicture(true);
						user.setUserPhoto(new AsyncLoadableReference<Photo>());
					}
					close(RESULT_OK);
				} else {
					// The buttons were enabled above, so the user can retry, retake or cancel.
					showErrorDialog(R.string.ERR_PROFILE_PHOTO_UPDATE);
				}
			}
		});
	}

	private void setButtonsEnabled(boolean enabled) {
		cancelButton.setEnabled(enabled);
		retakeButton.setEnabled(enabled);
		useButton.setEnabled(enabled);
	}

	private void showErrorAndClose(int messageId) {
		// The Callable given to the dialog closes the screen with RESULT_CANCELED when it is
		// called.
		showErrorDialog(messageId, new Callable<Void>() {
			@Override
			public Void call() {
				close(RESULT_CANCELED);
				return null;
			}
		});
	}

	private void close(int resultCode) {
		// The result is set before finish so the caller receives it.
		setResult(resultCode);
		finish();
	}
}
