/*
 * Reads and writes the app and scheme tables through the shared DBHelper instance. Apps are stored
 * by package name and time; each scheme row stores the app row's _ID in its id column rather than
 * the package name, and every scheme query turns that id back into a package name with a nested
 * app lookup. Removing an app first deletes its scheme rows, and every query returns rows newest
 * first by _ID.
 */
package app.garrovex.cuuut;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * CURD for dataBase
 */
public class DBOperator {

    public static long appSignIn(Context context, Entity.AppEntity entity) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBContract.AppRecord.COLUMN_NAME_PKG, entity.pkgName);
        values.put(DBContract.AppRecord.COLUMN_NAME_TIME, entity.time);
        // Returns the new row's _ID, or -1 when the insert fails, such as for a package name
        // already present.
        return db.insert(DBContract.AppRecord.TABLE_NAME, null, values);
    }

    public static int appSignOut(Context context, String pkgName) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        String selection = DBContract.AppRecord.COLUMN_NAME_PKG + " = ?";
        String[] selectionArgs = {pkgName};
        // The app's _ID must be found before its row is deleted, because its scheme rows are
        // matched only by that id.
        ArrayList<Entity.AppEntity> data = appQuery(context, pkgName);
        // With no matching row no scheme rows are touched; since pkgName is unique, more than one
        // match cannot occur.
        if (data.size() == 1) {
            schemeSignOut(context, data.get(0).id);
        }
        // Returns how many app rows were deleted: 1 or 0.
        return db.delete(DBContract.AppRecord.TABLE_NAME, selection, selectionArgs);
    }

    public static ArrayList<Entity.AppEntity> appQuery(Context context, String searchKey) {
        String selection = null;
        String[] selectionArgs = null;
        // A null key drops the WHERE clause and returns every app.
        if (searchKey != null) {
            selection = DBContract.AppRecord.COLUMN_NAME_PKG + " = ?";
            selectionArgs = new String[]{searchKey};
        }
        return _appQuery(context, selection, selectionArgs);
    }

    public static ArrayList<Entity.AppEntity> appQuery(Context context, long id) {
        String selection = null;
        String[] selectionArgs = null;
        // Zero means no filter and returns every app; AUTOINCREMENT ids start at 1, so no stored
        // row has id 0.
        if (id != 0) {
            selection = DBContract.AppRecord._ID + " = ?";
            selectionArgs = new String[]{String.valueOf(id)};
        }
        return _appQuery(context, selection, selectionArgs);
    }

    /**
     * Shared by both app queries; a null selection and null args return the whole table.
     */
    private static ArrayList<Entity.AppEntity> _appQuery(Context context, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        String[] projection = {
                DBContract.AppRecord._ID,
                DBContract.AppRecord.COLUMN_NAME_PKG,
                DBContract.AppRecord.COLUMN_NAME_TIME
        };
        // Largest _ID first, so the most recently inserted app comes first.
        String sortOrder = DBContract.AppRecord._ID + " DESC";

        Cursor cursor = db.query(
                DBContract.AppRecord.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        ArrayList<Entity.AppEntity> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(DBContract.AppRecord._ID));
            String pkgName = cursor.getString(cursor.getColumnIndex(DBContract.AppRecord.COLUMN_NAME_PKG));
            long time = cursor.getLong(cursor.getColumnIndex(DBContract.AppRecord.COLUMN_NAME_TIME));
            data.add(new Entity.AppEntity(id, pkgName, time));
        }

        // The cursor is closed here; the returned list does not depend on it.
        cursor.close();
        return data;
    }

    public static long schemeSignIn(Context context, Entity.SchemeEntity entity, long appDbId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Links the scheme to its app by the app row's _ID; entity.pkgName itself is not written
        // and is recovered at query time.
        values.put(DBContract.SchRecord.COLUMN_NAME_ID, appDbId);
        values.put(DBContract.SchRecord.COLUMN_NAME_PARENT, entity.name);
        values.put(DBContract.SchRecord.COLUMN_NAME_SCHEME, entity.scheme);
        values.put(DBContract.SchRecord.COLUMN_NAME_HOST, entity.host);
        values.put(DBContract.SchRecord.COLUMN_NAME_PORT, entity.port);
        values.put(DBContract.SchRecord.COLUMN_NAME_PATH, entity.path);
        values.put(DBContract.SchRecord.COLUMN_NAME_PATH_PREFIX, entity.pathPrefix);
        values.put(DBContract.SchRecord.COLUMN_NAME_PATH_PATTERN, entity.pathPattern);
        return db.insert(
                DBContract.SchRecord.TABLE_NAME,
                null,
                values);
    }

    /**
     * Deletes every scheme row linked to the given app _ID, whatever their count.
     */
    public static void schemeSignOut(Context context, int id) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        String selection = DBContract.SchRecord.COLUMN_NAME_ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};
        db.delete(DBContract.SchRecord.TABLE_NAME, selection, selectionArgs);
    }

    public static ArrayList<Entity.SchemeEntity> secretCodeQuery(Context context) {
        String selection = DBContract.SchRecord.COLUMN_NAME_SCHEME + " = ?";
        // Only rows whose scheme column equals this exact value are returned.
        String[] selectionArgs = {"android_secret_code"};
        return _schemeQuery(context, selection, selectionArgs);
    }

    public static ArrayList<Entity.SchemeEntity> schemeQuery(Context context, int fid) {
        String selection = null;
        String[] selectionArgs = null;
        // fid 0 means no filter, returning scheme rows for all apps.
        if (fid != 0) {
            selection = DBContract.SchRecord.COLUMN_NAME_ID + " = ?";
            selectionArgs = new String[]{String.valueOf(fid)};
        }
        return _schemeQuery(context, selection, selectionArgs);
    }

    /**
     * Shared by both scheme queries; selection and args pass through unchanged, null meaning all
     * rows.
     */
    private static ArrayList<Entity.SchemeEntity> _schemeQuery(Context context, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        String[] projection = {
                DBContract.SchRecord.COLUMN_NAME_ID,
                DBContract.SchRecord.COLUMN_NAME_PARENT,
                DBContract.SchRecord.COLUMN_NAME_SCHEME,
                DBContract.SchRecord.COLUMN_NAME_HOST,
                DBContract.SchRecord.COLUMN_NAME_PORT,
                DBContract.SchRecord.COLUMN_NAME_PATH,
                DBContract.SchRecord.COLUMN_NAME_PATH_PREFIX,
                DBContract.SchRecord.COLUMN_NAME_PATH_PATTERN
        };
        String sortOrder = DBContract.SchRecord._ID + " DESC";
        Cursor cursor = db.query(
                DBContract.SchRecord.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        ArrayList<Entity.SchemeEntity> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Runs one app query per scheme row; every scheme row needs a matching app row, since
            // get(0) on an empty result throws IndexOutOfBoundsException.
            String pkg = appQuery(context, cursor.getLong(cursor.getColumnIndex(DBContract.SchRecord.COLUMN_NAME_ID))).get(0).pkgName;
            String parent = cursor.getString(cursor.getColumnIndex(DBContract.SchRecord.COLUMN_NAME_PARENT));
            String scheme = cursor.getString(cursor.getColumnIndex(DBContract.SchRecord.COLUMN_NAME_SCHEME));
            String host = cursor.getString(cursor.getColumnIndex(DBContract.SchRecord.COLUMN_NAME_HOST));
            String port = cursor.getString(cursor.getColumnIndex(DBContract.SchRecord.COLUMN_NAME_PORT));
            String path = cursor.getString(cursor.getColumnIndex(DBContract.SchRecord.COLUMN_NAME_PATH));
            String pathPrefix = cursor.getString(cursor.getColumnIndex(DBContract.SchRecord.COLUMN_NAME_PATH_PREFIX));
            String pathPattern = cursor.getString(cursor.getColumnIndex(DBContract.SchRecord.COLUMN_NAME_PATH_PATTERN));
            // Constructor order is package, name, scheme, host, port, path, pathPrefix,
            // pathPattern; the parent column is passed as the name.
            data.add(new Entity.SchemeEntity(pkg, parent, scheme, host, port, path, pathPrefix, pathPattern));
        }
        cursor.close();
        return data;
    }

    public static void clearTable(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Empties both tables; SQLite keeps the AUTOINCREMENT counters, so new rows get ids above
        // any deleted before.
        db.execSQL("delete from " + DBContract.AppRecord.TABLE_NAME);
        db.execSQL("delete from " + DBContract.SchRecord.TABLE_NAME);
    }

}
