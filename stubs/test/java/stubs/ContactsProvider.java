// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks. It holds the contacts that a run puts in, answers PhoneLookup by number and serves each
// contact's display photo. Register it with Robolectric.setupContentProvider.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.PhoneLookup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private final List<String> names = new ArrayList<>();
    private final List<String> numbers = new ArrayList<>();
    private final List<byte[]> photos = new ArrayList<>();

    /** Adds a contact; photo is the encoded image, or null for none. Ids count from 1. */
    public void add(String name, String number, byte[] photo) {
        names.add(name);
        numbers.add(number.replaceAll("\\D", ""));
        photos.add(photo);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
            int index = numbers.indexOf(path.get(1).replaceAll("\\D", ""));
            if (index >= 0) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(PhoneLookup._ID) ? String.valueOf(index + 1)
                            : projection[i].equals(PhoneLookup.DISPLAY_NAME) ? names.get(index) : null;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    /** Serves contacts/ID/display_photo. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        int index = Integer.parseInt(path.get(1)) - 1;
        if (index < 0 || index >= photos.size() || photos.get(index) == null) {
            throw new FileNotFoundException("no photo: " + uri);
        }
        try {
            File file = File.createTempFile("contact", ".img");
            file.deleteOnExit();
            Files.write(file.toPath(), photos.get(index));
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ignores the values and returns null, where the phone's contacts provider would store a
        // row.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports zero rows, as does update, unlike the phone's provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
