/*
 * End-to-end tests of the record-and-post flow in VideoRecordingFlowActivity, run under
 * Robolectric against the in-process KlipStore. Two shadows, Recorder and Cam, keep the
 * MediaRecorder that started and the last opened Camera, so tests can read the output path, max
 * duration and zoom the app set. A recording is simulated in steps: surfaceCreated fires the
 * preview callbacks, the record button starts the recorder, videoFile writes a small file at the
 * recorder's path and registers its metadata, and a second tap stops. Pages are reached through
 * the flow controller, and settle advances the main looper after each tap. Posting queues a
 * KlipUploadInfo, which runService hands to QueuedUploadService to upload to the store.
 */
package com.solbera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.solbera.view.activities.VideoRecordingFlowActivity;
import com.solbera.view.activities.FlowHostActivity;
import com.solbera.page.Page;
import com.solbera.page.recordvideo.RecordVideoPage;
import com.tokaracamara.android.verticalslidevar.VerticalSeekBar;
import android.media.MediaRecorder;

import localserver.KlipStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.media.MediaMetadataRetriever;
import com.solbera.page.previewvideo.PreviewVideoPage;
import java.io.FileOutputStream;
import java.io.File;
import java.util.List;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.solbera.model.dao.impl.KlipUploadInfoDaoImpl;
import com.solbera.model.domain.KlipUploadInfo;
import com.solbera.model.domain.Message;
import com.solbera.page.VideoRecordingAlertMessage;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.SharingPrefs;
import com.solbera.utils.video.VideoSafeStore;
import com.solbera.view.activities.ChoosePlaceActivity;
import com.solbera.view.activities.IncreaseRecordLimitActivity;
import com.solbera.view.activities.MessagingActivity;
import org.robolectric.android.controller.ActivityController;
import android.database.Cursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowContentResolver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.app.Service;
import android.view.View;
import java.time.Duration;
import com.solbera.page.flow.BasePageFlowController;
import android.widget.EditText;
import org.robolectric.Robolectric;
import com.solbera.page.postvideo.PostVideoPage;
import com.solbera.model.service.impl.QueuedUploadService;
import org.robolectric.shadows.ShadowSurfaceView;
import android.view.SurfaceView;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Record and post a video. */
@Config(shadows = { RecordAndPostJobsTest.Recorder.class, RecordAndPostJobsTest.Cam.class })
public class RecordAndPostJobsTest extends KlipTestCase {

    // The signed-in user, set by signedIn(). Tests read its uid for limits, ownership and
    // messages.
    private KlipStore.UserRec ann;

    // Runs before each test. It registers camera 0 (back, orientation 90) and camera 1 (front,
    // orientation 270) with ShadowCamera.
    @Before
    public void setUpCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Gives both cameras zoom support with max-zoom 30; the zoom bar's maximum of 30 checked
        // below comes from here. Each camera is released after its parameters are set.
        for (int id = 0; id < 2; id++) {
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 30);
            parameters.set("zoom", 0);
            camera.setParameters(parameters);
            camera.release();
        }
    }

    /** Record — preview opens, zoom and camera switch work, start/stop records with the 60 s limit and opens the preview. */
    @Test
    public void recordWithZoomAndCameraSwitch() throws Exception {
        signedIn();
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        assertTrue(page(flow) instanceof RecordVideoPage);
        // The preview only starts once the surface callbacks have fired.
        surfaceCreated(flow);
        assertTrue(shadowOf(Cam.last).isPreviewing());

        VerticalSeekBar zoom = (VerticalSeekBar) view(flow, R.id.zoomBar);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(30, zoom.getMax());
        // Progress maps one-to-one onto camera zoom because the bar's max equals max-zoom: 12 on
        // the bar is zoom 12.
        zoom.setProgress(12);
        assertEquals(12, Cam.last.getParameters().getZoom());

        // Each tap opens the other camera: first id 1 (front), then back to id 0.
        click(flow, R.id.switchCameraButton);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(flow, R.id.switchCameraButton);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Fires the surface callbacks again after the camera switches, before recording starts.
        surfaceCreated(flow);
        click(flow, R.id.record_button);
        assertTrue(((RecordVideoPage) page(flow)).isRecording());
        // Without a stored per-user limit the recorder gets 60 seconds, i.e. 60000 ms.
        assertEquals(60000, Recorder.current.getMaxDuration());
        assertSame(Cam.last, Recorder.current.getCamera());
        // The file is written while the recorder runs, so the stop tap finds a readable video at
        // the output path.
        String path = videoFile(Recorder.current.getOutputPath());
        click(flow, R.id.record_button);

        PreviewVideoPage preview = (PreviewVideoPage) page(flow);
        assertEquals(path, preview.getVideoFilePath());
        assertTrue(preview.isVideoFileValid());
        // A normal stop leaves no alert pending.
        assertNull(preview.getPendingAlertMessage());
    }

    /** The user's limit bounds the recording; reaching it opens the preview with the limit alert. */
    @Test
    public void recordingStopsAtTheUsersLimit() throws Exception {
        signedIn();
        // 180 seconds stored for this user becomes a max duration of 180 × 1000 = 180000 ms.
        SharingPrefs.instance().setSecondsToRecord(ann.uid, 180);
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        surfaceCreated(flow);
        click(flow, R.id.record_button);
        assertEquals(180000, Recorder.current.getMaxDuration());
        String path = videoFile(Recorder.current.getOutputPath());
        // Calls the app's info listener the way MediaRecorder would when the max duration is
        // reached. The recorder argument is null and extra is 0.
        Recorder.current.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        settle();

        PreviewVideoPage preview = (PreviewVideoPage) page(flow);
        assertEquals(path, preview.getVideoFilePath());
        assertTrue(preview.isVideoFileValid());
        assertEquals(VideoRecordingAlertMessage.RECORD_LIMIT_REACHED, preview.getPendingAlertMessage());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** An interruption while recording keeps the file: it goes to the media store and VideoSafeStore. */
    @Test
    public void interruptedRecordingIsKept() throws Exception {
        signedIn();
        // Built with an ActivityController so the test can pause the activity in the middle of
        // recording.
        ActivityController<VideoRecordingFlowActivity> controller = Robolectric.buildActivity(VideoRecordingFlowActivity.class,
                new Intent(app(), VideoRecordingFlowActivity.class)).setup();
        Activity flow = controller.get();
        surfaceCreated(flow);
        click(flow, R.id.record_button);
        String path = videoFile(Recorder.current.getOutputPath());
        // Pausing while the recorder runs is the interruption.
        controller.pause();

        // The safe store lists file names only, and exactly this one.
        assertEquals(java.util.Arrays.asList(new File(path).getName()), java.util.Arrays.asList(VideoSafeStore.getSafeStoreList()));
        // The media store, unlike the safe store, gets the full path.
        assertEquals(path, mediaStoreInsert());
    }

    /** A video picked from the gallery opens in the preview. */
    @Test
    public void importFromGallery() throws Exception {
        signedIn();
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        click(flow, R.id.videoCameraRollButton);
        ShadowActivity.IntentForResult chooser = shadowOf(flow).getNextStartedActivityForResult();
        // The started intent is a chooser; the actual pick request is inside EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        ContentValues gallery = new ContentValues();
        gallery.put(MediaStore.Video.Media.DISPLAY_NAME, "holiday.mp4");
        gallery.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // Inserts a gallery row and reads back the DATA path it got, so the picked URI resolves to
        // a file the test then creates.
        Uri picked = app().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, gallery);
        String path;
        try (Cursor c = app().getContentResolver().query(picked, new String[] { MediaStore.Video.Media.DATA }, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        // The directory of the stored path may not exist yet, and FileOutputStream would fail
        // without it.
        new File(path).getParentFile().mkdirs();
        videoFile(path);
        shadowOf(flow).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        settle();

        PreviewVideoPage preview = (PreviewVideoPage) page(flow);
        assertEquals(path, preview.getVideoFilePath());
        assertTrue(preview.isFromCameraRoll());
        assertTrue(preview.isVideoFileValid());
    }

    /** A pick that can't be read shows the app's alert in place of a preview, and the app stays up. */
    @Test
    public void unreadablePick() throws Exception {
        signedIn();
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        click(flow, R.id.videoCameraRollButton);
        ShadowActivity.IntentForResult chooser = shadowOf(flow).getNextStartedActivityForResult();
        // The file in the cache dir is never created, so the picked URI cannot be read.
        Uri gone = Uri.fromFile(new File(app().getCacheDir(), "gone.mp4"));
        shadowOf(flow).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(gone));
        settle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app().getString(R.string.VIDEO_RECORDING_ERROR_ACCESSING_VIDEO_FILE), shadowOf(alert).getMessage().toString());
    }

    /** The preview plays the video; back offers keep (media store) or delete; continue opens the post page. */
    @Test
    public void previewKeepDiscardContinue() throws Exception {
        signedIn();
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        // This first recording is later kept, so its path is checked against the media store.
        String kept = record(flow);
        View video = view(flow, R.id.videoPreview);
        // A tap (down at time 0 and up at 10 ms, same point) starts playback, which hides the play
        // button.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, view(flow, R.id.playButton).getVisibility());

        // Back on the preview opens the keep/delete context menu; the test picks the item
        // directly.
        flow.onBackPressed();
        flow.onContextItemSelected(new RoboMenuItem(R.id.keep_recorded_video));
        settle();
        // Keep adds the file to the media store and returns to the record page.
        assertEquals(kept, mediaStoreInsert());
        assertTrue(page(flow) instanceof RecordVideoPage);

        String discarded = record(flow);
        flow.onBackPressed();
        flow.onContextItemSelected(new RoboMenuItem(R.id.delete_recorded_video));
        settle();
        // Delete removes only the file just recorded; the kept file stays.
        assertFalse(new File(discarded).exists());
        assertTrue(new File(kept).exists());
        assertTrue(page(flow) instanceof RecordVideoPage);

        record(flow);
        click(flow, R.id.videoContinue);
        assertTrue(page(flow) instanceof PostVideoPage);
    }

    /** The limit alert's "longer klips" opens IncreaseRecordLimitActivity; its inviteAll link raises the limit to 180 s, sends the invites, and the limit stays at the next start. */
    @Test
    public void longerKlips() throws Exception {
        signedIn();
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        surfaceCreated(flow);
        // Hits the default limit, which brings up the limit alert.
        click(flow, R.id.record_button);
        videoFile(Recorder.current.getOutputPath());
        Recorder.current.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's positive button is the "longer klips" action.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        Intent next = shadowOf(flow).getNextStartedActivity();
        assertEquals(IncreaseRecordLimitActivity.class.getName(), next.getComponent().getClassName());
        Activity limit = launch(next);
        WebView web = findWebView(limit.getWindow().getDecorView());
        // The limits page is loaded in a WebView, by a URL ending in limits/ plus the user's uid.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("limits/" + ann.uid));
        // True means the app handles the klipaction: link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "klipaction:inviteAll"));
        // The local limit is raised right away, before the server answers.
        assertEquals(180, SharingPrefs.instance().getSecondsToRecord(ann.uid));
        await(limit::isFinishing);
        // The store recorded a single invite request, and it names inviteall.
        assertEquals(1, store.invites.size());
        assertTrue(store.invites.get(0).contains("inviteall"));

        // the next start copies the server's limit, which the invite raised
        SharingPrefs.instance().setSecondsToRecord(ann.uid, 1);
        // Sets 1 first, so only the server's value can bring it back to 180.
        launchApp();
        await(() -> SharingPrefs.instance().getSecondsToRecord(ann.uid) != 1);
        assertEquals(180, SharingPrefs.instance().getSecondsToRecord(ann.uid));
    }

    /** The caption page suggests #tags from /gettags and @users from /getusers; a tap completes the word. */
    @Test
    public void captionAutocomplete() throws Exception {
        signedIn();
        // A second user whose handle starts with "bob" and a klip tagged #beach give the server
        // one tag and one handle to suggest.
        store.addKlip(store.addUser("bobby", "Bob", "Ray", "bob@example.com", "pw").uid, "At the #beach", null);
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        record(flow);
        click(flow, R.id.videoContinue);
        // Tapping the caption row opens the caption editor page.
        click(flow, R.id.commentEditor);
        EditText caption = (EditText) view(flow, R.id.commentEditor);
        ListView suggestions = (ListView) view(flow, R.id.suggestions);

        // The partial word after # triggers a tag lookup.
        caption.setText("Sunset #bea");
        await(() -> suggestions.getAdapter().getCount() == 1);
        assertEquals("#beach", suggestions.getAdapter().getItem(0));
        suggestions.performItemClick(null, 0, 0);
        // Completion replaces the partial word and adds a trailing space.
        assertEquals("Sunset #beach ", caption.getText().toString());

        // Appended after that space, so "@bob" is the word being typed and triggers a user lookup.
        caption.append("with @bob");
        await(() -> suggestions.getAdapter().getCount() == 1);
        assertEquals("@bobby", suggestions.getAdapter().getItem(0));
        suggestions.performItemClick(null, 0, 0);
        click(flow, R.id.commentNextButton);
        // The stored comment keeps the trailing space the last completion added.
        assertEquals("Sunset #beach with @bobby ", ((PostVideoPage) page(flow)).getComment());
    }

    /** The location row lists places near the device's location; ChoosePlaceActivity picks one, types one or turns location off; the upload carries it. */
    @Test
    public void placeIsChosenAndUploaded() throws Exception {
        signedIn();
        // Two places lie within a few tens of metres of the simulated fix and one is far away;
        // only the near two are listed.
        store.addPlace("Blue Cafe", "4sq1", 52.5200, 13.4050);
        store.addPlace("Park Bench", "4sq2", 52.5203, 13.4052);
        store.addPlace("Far Tower", "4sq3", 48.8584, 2.2945);
        // Permissions and GPS are set before launch so the post page can ask for location updates.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        record(flow);
        click(flow, R.id.videoContinue);
        // The fix is simulated after the post page opens, so it is already listening.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5201);
        here.setLongitude(13.4051);
        // The current time keeps the fix from counting as stale.
        here.setTime(System.currentTimeMillis());
        locations.simulateLocation(here);
        PostVideoPage post = (PostVideoPage) page(flow);
        await(() -> post.getPlaces() != null);
        assertEquals(2, post.getPlaces().size());
        // The first, and nearest, place becomes the current place.
        assertEquals("Blue Cafe", post.getCurrentPlace().getName());
        assertTrue(((TextView) view(flow, R.id.locationLabel)).getText().toString().startsWith("Blue Cafe"));

        Activity chooser = choosePlace(flow);
        ListView places = chooser.findViewById(R.id.places_list);
        // Three rows for two places: the last row turns location off and is picked below.
        assertEquals(3, places.getAdapter().getCount());
        places.performItemClick(null, 1, 1);
        returnResult(chooser, flow);
        assertEquals("Park Bench", post.getCurrentPlace().getName());

        chooser = choosePlace(flow);
        ((EditText) chooser.findViewById(R.id.search_place)).setText("My Garden");
        ((ListView) chooser.findViewById(R.id.places_list)).performItemClick(null, 0, 0);
        returnResult(chooser, flow);
        assertEquals("My Garden", post.getCurrentPlace().getName());

        chooser = choosePlace(flow);
        places = chooser.findViewById(R.id.places_list);
        // The last row turns location off.
        places.performItemClick(null, places.getAdapter().getCount() - 1, 0);
        returnResult(chooser, flow);
        assertTrue(post.isLocationTurnedOff());
        assertEquals(getString(R.string.COMPOSE_LOCATION_OFF), ((TextView) view(flow, R.id.locationLabel)).getText().toString());

        chooser = choosePlace(flow);
        ((ListView) chooser.findViewById(R.id.places_list)).performItemClick(null, 0, 0);
        returnResult(chooser, flow);
        click(flow, R.id.postVideoPostButton);
        KlipUploadInfo info = inject(KlipUploadInfoDaoImpl.class).getQueuedUploads().get(0);
        assertEquals("4sq1", info.getLocationId());
        runService(QueuedUploadService.class);
        // The post has no caption, so the klip is found by an empty comment.
        await(() -> findKlip("") != null && findKlip("").finished);
        assertEquals("Blue Cafe", findKlip("").locationName);
        assertEquals("4sq1", findKlip("").foursquareId);
        // The latitude comes from the device fix (52.5201), not from the place's coordinates; it
        // is compared within 1e-6.
        assertEquals(52.5201, findKlip("").latitude, 1e-6);
    }

    /** The share toggles start from the stored choice and the linked accounts; turning on an unlinked one starts its connect flow. */
    @Test
    public void shareToggles() throws Exception {
        signedIn();
        // The stored choice is on, but the user has no linked account, so that toggle still starts
        // unchecked.
        SharingPrefs.instance().setUseFacebookSharingOption(true);
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        record(flow);
        click(flow, R.id.videoContinue);
        ToggleButton facebook = (ToggleButton) view(flow, R.id.shareOptionFacebookButton);
        ToggleButton twitter = (ToggleButton) view(flow, R.id.shareOptionTwitterButton);
        // Toggle state depends on the loaded user's linked accounts, so nothing is checked until
        // the user is there.
        await(() -> ((PostVideoPage) page(flow)).getUser() != null);
        assertFalse(facebook.isChecked());
        assertFalse(twitter.isChecked());

        // Turning on an unlinked channel stores the preference and starts that channel's login
        // activity.
        twitter.performClick();
        assertTrue(SharingPrefs.instance().getUseTwitterSharingOption());
        Intent connect = shadowOf(flow).getNextStartedActivity();
        assertEquals(IntentUtils.buildTwitterLoginIntent(flow).getComponent(), connect.getComponent());
        facebook.performClick();
        assertEquals(IntentUtils.buildFacebookLoginIntent(flow, "", "", null, null).getComponent(), shadowOf(flow).getNextStartedActivity().getComponent());
        // Both channels the toggles turned on are listed, comma-separated.
        assertEquals("twitter,facebook", ((PostVideoPage) page(flow)).getSharingChannels());
    }

    /** Post — the upload is queued in KlipUploadsProvider and QueuedUploadService sends it; the klip reaches the server with caption and tags. */
    @Test
    public void postQueuesAndUploadsKlip() throws Exception {
        signedIn();
        Activity flow = launch(new Intent(app(), VideoRecordingFlowActivity.class));
        String path = record(flow);
        click(flow, R.id.videoContinue);
        click(flow, R.id.commentEditor);
        ((EditText) view(flow, R.id.commentEditor)).setText("Sunset #beach");
        click(flow, R.id.commentNextButton);
        // Posting finishes the flow activity; the upload only happens later, through the queue.
        click(flow, R.id.postVideoPostButton);
        assertTrue(flow.isFinishing());

        KlipUploadInfo info = inject(KlipUploadInfoDaoImpl.class).getQueuedUploads().get(0);
        assertEquals(path, info.getFilePath());
        assertEquals("Sunset #beach", info.getComment());
        assertEquals(ann.uid, info.getOwnerUid());
        // 5 seconds comes from the 5000 ms duration that videoFile registers.
        assertEquals(5, info.getDuration());
        // No recipient means a public post, not a message.
        assertNull(info.getRecipientId());
        runService(QueuedUploadService.class);
        await(() -> findKlip("Sunset #beach") != null && findKlip("Sunset #beach").finished);
        KlipStore.KlipRec klip = findKlip("Sunset #beach");
        assertEquals(ann.uid, klip.owner);
        // Tags are taken from the caption without the # sign.
        assertEquals(java.util.Arrays.asList("beach"), klip.tags);
        // The server received every byte of the recorded file.
        assertEquals(new File(path).length(), klip.video.size());
        // The queue entry is removed only after the upload succeeds.
        await(() -> inject(KlipUploadInfoDaoImpl.class).getQueuedUploads().isEmpty());
    }

    /** A video message from a conversation: no share options, a reserved klip id, pending in the thread, then sent to the recipient. */
    @Test
    public void videoMessage() throws Exception {
        signedIn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        store.follow(bob.uid, ann.uid);
        Activity thread = launch(new Intent(app(), MessagingActivity.class).putExtra(MessagingActivity.SENDER_ID, bob.uid));
        // The record button gets its listener only after the thread has loaded; a click before
        // that would do nothing.
        await(() -> thread.findViewById(R.id.recordMessage).hasOnClickListeners());
        thread.findViewById(R.id.recordMessage).performClick();
        ShadowActivity.IntentForResult start = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(bob.uid, start.intent.getStringExtra("recipient_id"));
        Activity flow = launch(start.intent);
        // Messages cannot use a gallery video.
        assertEquals(View.GONE, view(flow, R.id.videoCameraRollButton).getVisibility());
        String path = record(flow);
        click(flow, R.id.videoContinue);
        // Messages have no share options.
        assertEquals(View.GONE, view(flow, R.id.shareOptionsLayout).getVisibility());
        click(flow, R.id.postVideoPostButton);
        await(flow::isFinishing);

        Intent result = shadowOf(flow).getResultIntent();
        String klipId = result.getStringExtra("klipid");
        // The klip already exists on the server but is unfinished, so its id was reserved before
        // the upload.
        assertFalse(store.klip(klipId).finished);
        // The result is handed back to the thread the way the system returns it from
        // startActivityForResult.
        shadowOf(thread).receiveResult(start.intent, shadowOf(flow).getResultCode(), result);
        ListView messages = thread.findViewById(R.id.messagesList);
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        // The message stays pending until its upload finishes.
        assertEquals(Message.Status.PENDING, ((Message) messages.getAdapter().getItem(0)).getStatus());

        runService(QueuedUploadService.class);
        await(() -> store.klip(klipId).finished);
        // The uploaded klip belongs to the conversation with the recipient.
        assertEquals(bob.uid, store.klip(klipId).conv);
        KlipStore.MessageRec sent = store.messages.get(0);
        assertEquals(ann.uid, sent.from);
        assertEquals(bob.uid, sent.to);
        assertEquals(klipId, sent.klipId);
    }

    /** When the ping asks for whole-file uploads (segment size -1), a video message still goes to its recipient's conversation. */
    @Test
    public void videoMessageSentWholeGoesToTheRecipient() throws Exception {
        signedIn();
        KlipStore.UserRec bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "pw");
        store.follow(bob.uid, ann.uid);
        Activity thread = launch(new Intent(app(), MessagingActivity.class).putExtra(MessagingActivity.SENDER_ID, bob.uid));
        await(() -> thread.findViewById(R.id.recordMessage).hasOnClickListeners());
        thread.findViewById(R.id.recordMessage).performClick();
        Activity flow = launch(shadowOf(thread).getNextStartedActivityForResult().intent);
        record(flow);
        click(flow, R.id.videoContinue);
        click(flow, R.id.postVideoPostButton);
        await(flow::isFinishing);
        String klipId = shadowOf(flow).getResultIntent().getStringExtra("klipid");

        // the ping has stored the server's sizes; this server asks for whole-file uploads on every network
        await(() -> SharingPrefs.instance().getUploadSegmentSize("3G") != 0);
        // -1 is stored for both network keys, so every network uploads whole files.
        SharingPrefs.instance().setUploadSegmentSize("3G", -1);
        SharingPrefs.instance().setUploadSegmentSize("wifi", -1);
        runService(QueuedUploadService.class);
        await(() -> store.klip(klipId).finished);
        assertEquals(bob.uid, store.klip(klipId).conv);
    }

    // Searches the view tree depth-first and returns the first WebView found, or null if there is
    // none.
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The file of the last video the app asked the media store to add. */
    private String mediaStoreInsert() {
        String file = null;
        // Scans every insert and keeps the last one into the external video table, so the most
        // recent insert wins.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app().getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(Uri.parse("content://media/external/video/media"))) {
                file = insert.getContentValues().getAsString(MediaStore.Video.Media.DATA);
            }
        }
        return file;
    }

    /** Taps the location row: the post page opens ChoosePlaceActivity. */
    private Activity choosePlace(Activity flow) throws Exception {
        click(flow, R.id.locationDetailsLayout);
        // The location row starts ChoosePlaceActivity for a result; launch builds it from that
        // request.
        return launch(shadowOf(flow).getNextStartedActivityForResult().intent);
    }

    /** Hands the chooser's result back to the flow, as the system does when it finishes. */
    private static void returnResult(Activity chooser, Activity flow) {
        // The chooser finishes itself after a pick.
        assertTrue(chooser.isFinishing());
        // receiveResult matches the pending request by its intent, so an intent naming the same
        // component matches the page's request.
        shadowOf(flow).receiveResult(new Intent(flow, ChoosePlaceActivity.class), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        settle();
    }

    private String getString(int id) {
        return app().getString(id);
    }

    /** The view of that id on the page the flow shows. */
    private static View view(Activity flow, int id) {
        // Looks only in the current page's view, so ids on other pages or elsewhere in the
        // activity are not found.
        return ((BasePageFlowController<?, ?>) ((FlowHostActivity<?, ?>) flow).getFlowController()).getCurrentPageController().getPageView().findViewById(id);
    }

    /** Taps a view of the shown page and lets page transitions end. */
    private static void click(Activity flow, int id) {
        // performClick returns false when the view has no click listener, so taps that do nothing
        // fail here.
        assertTrue(view(flow, id).performClick());
        settle();
    }

    private static void settle() {
        // One second of main-looper time lets posted page transitions and delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the service the app started last with an intent for that class, as the system would. */
    private void runService(Class<? extends Service> type) {
        Intent intent;
        do {
            // Takes service starts off the queue in order and runs the first one for that class;
            // starts taken before it are dropped.
            intent = shadowOf(app()).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Nothing waits here; callers poll the store for the upload's result.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private KlipStore.KlipRec findKlip(String caption) {
        // Iterates while holding the store's monitor, for consistency with code that locks the
        // store while changing klips.
        synchronized (store) {
            for (KlipStore.KlipRec k : store.klips.values()) {
                // Returns the first match. An empty caption matches klips whose comment is empty;
                // a null comment never matches.
                if (caption.equals(k.comment)) {
                    return k;
                }
            }
        }
        return null;
    }

    /** Records a video on the record page; returns the file the recorder was told to write. */
    private String record(Activity flow) throws Exception {
        surfaceCreated(flow);
        click(flow, R.id.record_button);
        // The file has to exist before the stop tap so the preview finds a valid video.
        String path = videoFile(Recorder.current.getOutputPath());
        click(flow, R.id.record_button);
        return path;
    }

    /** The recorder as the app drives it: remembers the one that started, to find where it was told to write. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Static, so tests can reach it after a tap. It is replaced at each start and stays set
         * after the recorder stops.
         */
        static Recorder current;

        @Override
        @Implementation
        protected void start() {
            super.start();
            current = this;
        }
    }

    /** The camera as the app opens it: remembers the last one opened. */
    @Implements(Camera.class)
    public static class Cam extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open(int id) {
            // Delegates to ShadowCamera.open and records the result for every camera id.
            return last = ShadowCamera.open(id);
        }
    }

    /** The host creates the preview surface: the callbacks the app added hear of it. */
    private static void surfaceCreated(Activity flow) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) flow.findViewById(R.id.videoPreview)).getFakeSurfaceHolder();
        // Iterates a copy, so callbacks that add or remove callbacks cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** What the host's recorder or gallery would hold: a small video file at the path, readable by the host's media classes. */
    private static String videoFile(String path) throws Exception {
        // Only a few bytes go to disk; the shadow retriever and player answer from the metadata
        // registered below.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 1, 2, 3, 4, 5, 6, 7, 8 });
        }
        // Registers video presence, a 320×240 size and a 5000 ms duration for this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // A frame at 2500000 µs (2.5 s) is the middle of the 5-second clip.
        ShadowMediaMetadataRetriever.addFrame(path, 2500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // The player also reports 5000 ms for this path, so playback in the preview works.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return path;
    }

    private void signedIn() {
        ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
        signIn("ann@example.com", "secret99");
    }

    private static Page page(Activity flow) {
        // The page the flow controller currently shows; the type checks on it show which step of
        // the flow is current.
        return ((FlowHostActivity<?, ?>) flow).getFlowController().getCurrentPage();
    }
}
