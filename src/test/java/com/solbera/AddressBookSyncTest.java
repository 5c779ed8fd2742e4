package com.solbera;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.solbera.model.domain.Friend;
import com.solbera.model.service.impl.KlipSyncService;
import com.solbera.provider.KlipLocalContactsHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's address book synced into the app's contacts and uploaded for the signed-in user. */
public class AddressBookSyncTest extends KlipTestCase {

    /** The device's e-mail contacts rows: id, lookup key, display name, address. */
    static final List<String[]> DEVICE_CONTACTS = new ArrayList<String[]>();

    /** Stand-in for the device's Contacts provider, answering the e-mail data query. */
    public static class DeviceContacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] columns = { ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] row : DEVICE_CONTACTS) {
                cursor.addRow(row);
            }
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void deviceContacts() {
        DEVICE_CONTACTS.clear();
        DEVICE_CONTACTS.add(new String[] { "11", "lk-carl", "Carl Diaz", "carl@example.com" });
        DEVICE_CONTACTS.add(new String[] { "12", "lk-dora", "Dora May Fox", "dora@example.com" });
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** The sync the main screen starts stores the device contacts and uploads them; they are the friends Find Friends lists under Address book. */
    @Test
    public void contactsAreStoredUploadedAndListed() throws Exception {
        String ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99").uid;
        signIn("ann@example.com", "secret99");
        Activity main = launchApp();

        runSync(main);

        KlipLocalContactsHelper local = new KlipLocalContactsHelper(app());
        assertEquals(2, local.getAllContacts().size());
        assertTrue(local.getContactsToSync().isEmpty());
        assertEquals(new HashSet<String>(Arrays.asList("carl@example.com", "dora@example.com")), store.contacts.get(ann));

        List<String> listed = new ArrayList<String>();
        for (Friend friend : local.getAllContactsAsFriends()) {
            listed.add(friend.getFirstName() + " " + friend.getLastName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("Carl Diaz", "Dora Fox")), new HashSet<String>(listed));
    }

    /** A later sync adds only new device contacts (no duplicates) and uploads them. */
    @Test
    public void laterSyncAddsOnlyNewContacts() throws Exception {
        String ann = store.addUser("ann", "Ann", "Lee", "ann@example.com", "secret99").uid;
        signIn("ann@example.com", "secret99");
        runSync(launchApp());
        DEVICE_CONTACTS.add(new String[] { "13", "lk-eve", "Eve Ng", "eve@example.com" });

        runSync(launchApp());

        assertEquals(3, new KlipLocalContactsHelper(app()).getAllContacts().size());
        assertTrue(store.contacts.get(ann).contains("eve@example.com"));
    }

    /** Runs the sync service from the start the screen asked for, until it stops. */
    private void runSync(Activity main) throws Exception {
        Intent start;
        do {
            start = shadowOf(main).getNextStartedService();
        } while (start.getComponent() == null || !KlipSyncService.class.getName().equals(start.getComponent().getClassName()));
        KlipSyncService service = Robolectric.buildService(KlipSyncService.class, start).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
