// Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
// does not have. It answers the two queries the app makes: phones (contact_id, display_name, data1,
// photo_thumb_uri) and contacts (_id, starred). The host's: registered by Host.install() only.
// Contacts are added by inserting into content://com.android.contacts/contacts (display_name,
// starred, photo_thumb_uri) and data/phones (contact_id, data1).
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " starred INTEGER DEFAULT 0, photo_thumb_uri TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, display_name, data1, photo_thumb_uri"
                + " FROM data JOIN contacts ON contacts._id = data.contact_id");
        return true;
    }

    private static boolean isPhones(Uri uri) {
        return uri.getPath() != null && uri.getPath().startsWith("/data");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(isPhones(uri) ? "phones" : "contacts", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(isPhones(uri) ? "data" : "contacts", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
