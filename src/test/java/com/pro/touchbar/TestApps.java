/*
 * Robolectric fixtures that stand in for the host device. install puts a package into the shadow
 * package manager with a label, a green icon and a launcher activity. contacts registers Contacts
 * under the contacts authority and fills the static rows field, which query reads on every call;
 * rows can therefore be set after the provider is registered.
 */
package com.pro.touchbar;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: apps installed on the phone and a contacts provider.
 */
public class TestApps {

    /**
     * Installs an app with a launcher activity named pkg + ".Main".
     */
    public static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Any colour drawable is enough for code that only needs some icon for the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The label goes on the activity too, so lookups through the resolved activity show the
        // same text as the application label.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this ACTION_MAIN and CATEGORY_LAUNCHER filter, a launcher query for pkg finds no
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Sets up the contacts provider with contacts given as name, number, starred triples.
     */
    public static void contacts(String... rows) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.rows = rows;
    }

    public static class Contacts extends ContentProvider {

        /**
         * Flat list read in steps of three: name, phone number, and starred flag as "1" or "0". It
         * is empty by default, so every query returns no rows.
         */
        static String[] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED});
            // Example: for Ann, 555-0100, 1, Bob, 555-0199, 0 the loop visits i = 0 and 3. A
            // starred query yields only Ann with _ID 0, and a phone query with argument Ann yields
            // 555-0100.
            for (int i = 0; i < rows.length; i += 3) {
                // The first selection argument is compared with the name slot, not an id, so a
                // number is found only when the caller selects by display name.
                if (phones && rows[i].equals(selectionArgs[0])) {
                    cursor.addRow(new Object[]{rows[i + 1]});
                } else if (!phones && rows[i + 2].equals("1") && selection.contains("starred='1'")) {
                    cursor.addRow(new Object[]{i, rows[i], rows[i + 2]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
