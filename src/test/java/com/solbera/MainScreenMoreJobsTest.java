package com.solbera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solbera.controller.KlipController;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Klip;
import com.solbera.view.MosaicListView;
import com.solbera.view.activities.FindFriendsActivityEx;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.SettingsActivity;
import com.solbera.view.activities.SignupActivity;
import com.solbera.view.activities.SocialModeActivity;
import com.solbera.view.activities.TakePhotoActivity;
import com.solbera.view.activities.UserProfileActivity;

import localserver.KlipStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More of the main screen and the rules it rests on. */
public class MainScreenMoreJobsTest extends KlipTestCase {

    private KlipStore.UserRec ann;
    private KlipStore.UserRec bob;

    /** Thumbnails and avatars load from the frame and photo URLs through the bitmap cache; a drag across a thumbnail scrubs its other frames. */
    @Test
    public void thumbnailsAvatarsAndScrub() throws Exception {
        ann();
        bob.photo = jpeg(0x2060c0);
        KlipStore.KlipRec k = store.addKlip(bob.uid, "beach", null);
        MainActivity main = signedInMain();
        MosaicListView mosaic = main.findViewById(R.id.mosaicView);
        await(() -> shown(mosaic) == 1);
        View row = row(mosaic, 0);
        ImageView thumb = row.findViewById(R.id.klipThumb);
        ImageView avatar = row.findViewById(R.id.userThumb);
        int first = color(inject(String.class, "frameApiUrl") + "/thumbs/" + k.id + "_4.jpg");
        await(() -> near(rgb(thumb), first) && near(rgb(avatar), 0x2060c0));
        assertTrue(new File(app().getFilesDir(), "frames/" + k.id + "_0_Thumbnail.jpg").exists());

        // the first move fetches the other frames; then the finger over the second slot shows one,
        // and reaching the last slot ends the scrub with the first thumbnail back
        Klip klip = (Klip) mosaic.getListAdapter().getItem(0);
        int y = (thumb.getTop() + thumb.getBottom()) / 2;
        long down = SystemClock.uptimeMillis();
        touch(mosaic, row, down, MotionEvent.ACTION_DOWN, 2, y);
        touch(mosaic, row, down, MotionEvent.ACTION_MOVE, 30, y);
        await(() -> klip.getOtherThumbnails().getReference() != null);
        touch(mosaic, row, down, MotionEvent.ACTION_MOVE, thumb.getWidth() * 3 / 8, y);
        await(() -> !near(rgb(thumb), first));
        touch(mosaic, row, down, MotionEvent.ACTION_MOVE, thumb.getWidth() - 2, y);
        touch(mosaic, row, down, MotionEvent.ACTION_UP, thumb.getWidth() - 2, y);
        assertEquals(1, mosaic.getScrubCount());
        await(() -> near(rgb(thumb), first));
    }

    /** The profile button shows my klips, followers and following; the add-followee placeholder and the friends button lead to Find Friends. */
    @Test
    public void myProfileTab() throws Exception {
        ann();
        KlipStore.UserRec carl = store.addUser("carl", "Carl", "Moe", "carl@example.com", "secret99");
        store.addKlip(ann.uid, "mine 1", null);
        store.addKlip(ann.uid, "mine 2", null);
        store.follow(ann.uid, bob.uid);
        store.follow(carl.uid, ann.uid);
        MainActivity main = signedInMain();
        main.findViewById(R.id.profileButton).performClick();
        MosaicListView mosaic = main.findViewById(R.id.mosaicProfileView);
        await(() -> shown(mosaic) == 2 && ann.uid.equals(((Klip) mosaic.getListAdapter().getItem(0)).getOwnerUid()));
        assertTrue(mosaic.isShown());

        tab(main, R.id.profileFollowersCount);
        await(() -> shown(mosaic) == 1 && carl.uid.equals(user(mosaic, 0).getUserId()));
        tab(main, R.id.profileFollowingCount);
        await(() -> shown(mosaic) == 2 && user(mosaic, 0).isPlaceholder());
        assertEquals(bob.uid, user(mosaic, 1).getUserId());

        View placeholder = row(mosaic, 0);
        View photo = placeholder.findViewById(R.id.userThumb);
        tap(mosaic, placeholder, photo.getLeft() + photo.getWidth() / 2, photo.getTop() + photo.getHeight() / 2);
        assertNotNull(started(main, FindFriendsActivityEx.class));
        main.findViewById(R.id.profile_friends_button).performClick();
        assertNotNull(started(main, FindFriendsActivityEx.class));
    }

    /** My photo's menu → Choose photo; the picked image goes to TakePhotoActivity, which uploads it (/addpicture); the new photo shows as my avatar. */
    @Test
    public void changeProfilePhoto() throws Exception {
        ann().photo = jpeg(0x2060c0);
        MainActivity main = signedInMain();
        main.findViewById(R.id.profileButton).performClick();
        android.widget.TextView name = main.findViewById(R.id.profile_title_text);
        await(() -> "Ann Lee".equals(name.getText().toString()));
        ImageView avatar = main.findViewById(R.id.profileImage);
        byte[] old = ann.photo;
        await(() -> shows(avatar, old));
        Bitmap before = bitmap(avatar);
        avatar.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // the gallery hands back one of its images
        Intent choose = started(main, null);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) choose.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(app().getCacheDir(), "gallery_1.jpg");
        java.nio.file.Files.write(picked.toPath(), jpeg(0xc04020));
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = picked.getAbsolutePath();
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        Intent take = started(main, TakePhotoActivity.class);
        assertEquals(picked.getAbsolutePath(), take.getStringExtra(TakePhotoActivity.SELECTED_IMAGE_URL_EXTRA));
        TakePhotoActivity photo = (TakePhotoActivity) launch(take);
        drawn(photo);
        photo.findViewById(R.id.usePhoto).performClick();
        await(photo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        assertFalse(java.util.Arrays.equals(old, ann.photo));
        shadowOf(main).receiveResult(take, Activity.RESULT_OK, null);
        await(() -> bitmap(avatar) != before && shows(avatar, ann.photo));
    }

    /** The device's media store, as far as the gallery's pick needs it: the file path (DATA) of the picked image. */
    public static class Gallery extends android.content.ContentProvider {
        static String path;

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Logged out, the record button asks to sign up; its sign-up button opens sign-up. */
    @Test
    public void recordButtonLoggedOut() throws Exception {
        MainActivity main = (MainActivity) launchApp();
        started(main, SignupActivity.class);
        main.findViewById(R.id.record_button).performClick();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.BTN_SIGNUP_LABEL), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent signup = started(main, SignupActivity.class);
        assertEquals("recordKlip", signup.getStringExtra("source_action"));
    }

    /** The menu panel opens Settings, shows the version under its About entry, and signs out to the hardwall. */
    @Test
    public void overflowMenu() throws Exception {
        MainActivity main = signedInMain();
        main.findViewById(R.id.menu_settings_button).performClick();
        assertNotNull(started(main, SettingsActivity.class));

        android.widget.TextView aboutEntry = main.findViewById(R.id.menu_about_button);
        assertEquals(main.getString(R.string.SETTINGS_ABOUT_TITLE), aboutEntry.getText().toString());
        aboutEntry.performClick();
        AlertDialog about = latestDialog();
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        assertTrue(dialogText(about).contains(version));
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(about.isShowing());

        main.findViewById(R.id.menu_signout_button).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(controller().isUserLoggedIn());
        await(() -> ann.devices.isEmpty());
        assertTrue(started(main, SignupActivity.class).getBooleanExtra(SignupActivity.HARDWALLED, false));
        assertEquals(View.GONE, main.findViewById(R.id.menu_signout_button).getVisibility());
    }

    /** With Facebook connected and every Open-Graph action off, each irfrequency-th foreground (5, from /ping) asks for social mode again. */
    @Test
    public void socialModeReprompt() throws Exception {
        ann().fbId = "fb1";
        ann.fbToken = "tok";
        for (String action : new String[] { "likes", "comments", "uploads", "watches", "reklips" }) {
            ann.fbActions.put(action, false);
        }
        signIn(ann.email, "secret99");
        com.solbera.utils.SharingPrefs prefs = com.solbera.utils.SharingPrefs.instance();
        prefs.setFbForegroundCount(ann.uid, 1);
        org.robolectric.android.controller.ActivityController<MainActivity> app = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        MainActivity main = app.get();
        await(() -> prefs.getFbIrFrequency() == 5 && controller().getKlipModel().getUser() != null);
        for (int foreground = 2; foreground <= 5; foreground++) {
            assertNull(started(main, SocialModeActivity.class));
            home(app);
        }
        await(() -> prefs.getFbCurrentNumRuns(ann.uid) == 1);
        assertNotNull(started(main, SocialModeActivity.class));
        assertEquals(6, prefs.getFbForegroundCount(ann.uid));
    }

    /** After a new Facebook sign-up the Open-Graph alert waits on the main screen (it opens Find Friends first) and shows once on Find Friends. */
    @Test
    public void openGraphAlertAfterFacebookSignup() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> app = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        MainActivity main = app.get();
        Activity signup = launch(started(main, SignupActivity.class));
        com.facebook.android.Facebook.setLocalIdentity("fb77", "Carl Fox", "carl@example.com");
        try {
            signup.findViewById(R.id.tableRowFacebook).performClick();
            await(signup::isFinishing);
        } finally {
            com.facebook.android.Facebook.setLocalIdentity(null, null, null);
        }
        ShadowDialog.reset();
        app.pause().stop().restart().start().resume();
        await(() -> {
            idle(100);
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        assertNull(ShadowDialog.getLatestDialog());
        Intent findFriends = started(main, FindFriendsActivityEx.class);
        assertNotNull(findFriends);

        org.robolectric.android.controller.ActivityController<FindFriendsActivityEx> friends = org.robolectric.Robolectric.buildActivity(FindFriendsActivityEx.class, findFriends).setup();
        AlertDialog alert = latestDialog();
        assertTrue(alert.isShowing());
        assertTrue(dialogText(alert).contains(app().getString(R.string.SINGUP_OPENGRAPH_ALERT)));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.reset();
        friends.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A tap on a thumbnail opens the klip in place (KLIP_VIEW); a tap on its owner's avatar opens the profile. */
    @Test
    public void thumbnailOpensKlipAvatarOpensProfile() throws Exception {
        ann();
        KlipStore.KlipRec k = store.addKlip(bob.uid, "beach", null);
        MainActivity main = signedInMain();
        MosaicListView mosaic = main.findViewById(R.id.mosaicView);
        await(() -> shown(mosaic) == 1);
        View row = row(mosaic, 0);
        View thumb = row.findViewById(R.id.klipThumb);
        View avatar = row.findViewById(R.id.userThumb);

        tap(mosaic, row, avatar.getWidth() / 2, thumb.getBottom() + avatar.getHeight() / 2);
        Intent profile = started(main, UserProfileActivity.class);
        assertEquals(bob.uid, profile.getData().getQueryParameter("userId"));

        tap(mosaic, row, thumb.getWidth() / 2, (thumb.getTop() + thumb.getBottom()) / 2);
        await(() -> controller().getApplicationState() == ApplicationState.KLIP_VIEW
                && main.findViewById(R.id.klipView).getVisibility() == View.VISIBLE);
        android.widget.ListView klipView = main.findViewById(R.id.klipView);
        assertEquals(k.id, ((com.solbera.view.KlipViewListAdapter) klipView.getAdapter()).getCurrentKlip().getKlipId());
    }

    /** Rules: a cached feed page is served until it expires; an expired one is served once more while it is reloaded; a new app version empties the disk caches. */
    @Test
    public void diskCacheExpiryAndVersionClearing() throws Exception {
        ann();
        store.addKlip(bob.uid, "first", null);
        signIn(ann.email, "secret99");
        com.solbera.model.service.NewContentService feeds = inject(com.solbera.model.service.NewContentService.class);
        assertEquals(1, feeds.getPopularKlips(0, 8).getCount());
        store.addKlip(bob.uid, "second", null);
        assertEquals(1, feeds.getPopularKlips(0, 8).getCount());

        @SuppressWarnings("unchecked")
        com.solbera.model.service.impl.cache.Cache<com.solbera.model.domain.Klips> cache = inject(com.solbera.model.service.impl.cache.Cache.class, "klipsCache");
        String key = "GET_POPULAR_KLIPS_URI,0,8";
        cache.put(key, new com.solbera.model.service.impl.cache.CacheEntry<com.solbera.model.domain.Klips>(cache.get(key).getValue(), System.currentTimeMillis() - 1));
        assertEquals(1, feeds.getPopularKlips(0, 8).getCount());
        await(() -> cache.get(key).getValue().getCount() == 2);
        assertEquals(2, feeds.getPopularKlips(0, 8).getCount());

        File file = new File(app().getFilesDir(), "cache/klips/" + key);
        controller().initializeModel();
        assertTrue(file.exists());
        android.content.pm.PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.versionCode++;
        controller().initializeModel();
        assertFalse(file.exists());
        assertNull(cache.get(key));
        assertEquals(info.versionCode, inject(com.solbera.model.dao.ApplicationVersionDao.class).getApplicationVersion().getCode());
    }

    /** Rules: the search history keeps each user's ten newest queries, moves a repeated one to the front and skips blank ones; "clear" is offered only when there is one. */
    @Test
    public void searchHistoryRules() throws Exception {
        signIn(ann().email, "secret99");
        com.solbera.model.service.SearchService search = inject(com.solbera.model.service.SearchService.class);
        String clear = app().getString(R.string.clear_search_history);
        assertFalse(search.getSearchQueries().contains(clear));

        for (int i = 1; i <= 11; i++) {
            search.searchKlips("query " + i, 0, 8, false);
        }
        search.searchKlips("query 5", 0, 8, false);
        search.searchKlips("   ", 0, 8, false);
        com.solbera.model.dao.SearchHistoryDao history = inject(com.solbera.model.dao.SearchHistoryDao.class);
        assertEquals(java.util.Arrays.asList("query 5", "query 11", "query 10", "query 9", "query 8", "query 7", "query 6", "query 4", "query 3", "query 2"),
                history.getSearchQueries(ann.uid));
        assertEquals("", history.getSearchQueries(bob.uid).get(0));
        java.util.List<String> shown = search.getSearchQueries();
        assertEquals(clear, shown.get(shown.size() - 1));
    }

    // ----- helpers -----

    private KlipStore.UserRec ann() {
        if (ann == null) {
            ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99");
            bob = store.addUser("bob", "Bob", "Ray", "bob@example.com", "secret99");
        }
        return ann;
    }

    private MainActivity signedInMain() throws Exception {
        signIn(ann().email, "secret99");
        MainActivity main = (MainActivity) launchApp();
        await(() -> controller().getApplicationState() == ApplicationState.POPULAR_KLIPS);
        return main;
    }

    private KlipController controller() {
        return inject(KlipController.class);
    }

    private static int shown(MosaicListView mosaic) {
        return mosaic.getListAdapter() == null ? -1 : mosaic.getListAdapter().getCount();
    }

    private static BasicUser user(MosaicListView mosaic, int i) {
        return (BasicUser) mosaic.getListAdapter().getItem(i);
    }

    /** The view the mosaic shows for item i (the mosaic draws its item views itself, outside the view tree). */
    private static View row(MosaicListView mosaic, int i) {
        SparseArray<View> views = ReflectionHelpers.getField(mosaic, "activeViews");
        return views.get(i);
    }

    /** The user goes to the home screen and comes back to the app. */
    private void home(org.robolectric.android.controller.ActivityController<MainActivity> app) {
        android.app.ActivityManager.RecentTaskInfo launcher = new android.app.ActivityManager.RecentTaskInfo();
        launcher.baseIntent = new Intent().setClassName("com.android.launcher", "com.android.launcher.Home");
        org.robolectric.shadows.ShadowActivityManager am = shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE));
        am.setRecentTasks(java.util.Collections.singletonList(launcher));
        app.pause().stop();
        am.setRecentTasks(java.util.Collections.<android.app.ActivityManager.RecentTaskInfo>emptyList());
        app.restart().resume();
    }

    /** Selects the profile tab that shows that count. */
    private static void tab(MainActivity main, int countId) {
        idle(1000); // the tab bar takes no taps while its indicator moves
        ((View) main.findViewById(countId).getParent()).performClick();
    }

    /** A finger event on the mosaic at a point of an item's view. */
    private static void touch(MosaicListView mosaic, View row, long down, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                row.getLeft() + x, row.getTop() + y - mosaic.getScrollY(), 0);
        mosaic.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap on the mosaic at a point of an item's view; taps right after the list scrolled are taken as stopping a fling. */
    private void tap(MosaicListView mosaic, View row, int x, int y) throws Exception {
        await(() -> System.currentTimeMillis() - (long) ReflectionHelpers.getField(mosaic, "lastScrollChangedTime") > 100);
        long down = SystemClock.uptimeMillis();
        touch(mosaic, row, down, MotionEvent.ACTION_DOWN, x, y);
        touch(mosaic, row, down, MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    /** The screen's frame as the display draws it (Robolectric lays views out but draws none). */
    private static void drawn(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The view shows a bitmap decoded from a file that holds these bytes. */
    private static boolean shows(ImageView view, byte[] image) throws Exception {
        String path = bitmap(view) == null ? null : shadowOf(bitmap(view)).getCreatedFromPath();
        return path != null && new File(path).exists() && java.util.Arrays.equals(image, java.nio.file.Files.readAllBytes(new File(path).toPath()));
    }

    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The RGB of the image's top-left pixel, as its bytes lie in memory (R, G, B, A), or -1. */
    private static int rgb(ImageView view) {
        Bitmap bitmap = bitmap(view);
        if (bitmap == null || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return -1;
        }
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        return (pixels.get(0) & 0xff) << 16 | (pixels.get(1) & 0xff) << 8 | (pixels.get(2) & 0xff);
    }

    /** Same colour but for JPEG rounding. */
    private static boolean near(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (a < 0 || Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 4) {
                return false;
            }
        }
        return true;
    }

    /** The colour of the image the server serves at that URL. */
    private static int color(String url) throws Exception {
        return ImageIO.read(new URL(url)).getRGB(0, 0) & 0xffffff;
    }

    private static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The dialog on screen, once its show listeners have set its buttons up. */
    private static AlertDialog latestDialog() {
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText(android.app.Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** The next started activity of that class (any, for null), skipping others. */
    private static Intent started(Activity activity, Class<?> type) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (type == null || next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
