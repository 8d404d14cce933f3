/*
 * Opens the "backstage" database through one shared SQLiteOpenHelper, created on the first
 * getInstance call and closed by destoryInstance. When the file is first made, onCreate builds the
 * scheme and app tables; onUpgrade runs no statements, so raising the version leaves existing
 * tables as they are.
 */
package app.garrovex.cuuut;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB Helper
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file to choose between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 3;
    // Database Name
    private static final String DATABASE_NAME = "backstage";

    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first caller's context is the one the helper keeps for the life of the instance.
     */
    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DBHelper.class) {
                if (instance == null) {
                    instance = new DBHelper(context);
                }
            }
        }
        return instance;
    }

    public static void destoryInstance() {
        if (instance != null) {
            synchronized (DBHelper.class) {
                if (instance != null) {
                    // Closing releases any open database; the next getInstance builds a new helper
                    // that reopens the file.
                    instance.close();
                    instance = null;
                }
            }
        }
    }

    // Scheme table create statement
    private static final String SCHEME_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DBContract.SchRecord.TABLE_NAME + " (" +
                    DBContract.SchRecord._ID + " INTEGER PRIMARY KEY Autoincrement," +
                    DBContract.SchRecord.COLUMN_NAME_ID + " INTEGER," +
                    DBContract.SchRecord.COLUMN_NAME_PARENT + " TEXT," +
                    DBContract.SchRecord.COLUMN_NAME_SCHEME + " TEXT," +
                    DBContract.SchRecord.COLUMN_NAME_HOST + " TEXT," +
                    DBContract.SchRecord.COLUMN_NAME_PORT + " TEXT," +
                    DBContract.SchRecord.COLUMN_NAME_PATH + " TEXT," +
                    DBContract.SchRecord.COLUMN_NAME_PATH_PREFIX + " TEXT," +
                    DBContract.SchRecord.COLUMN_NAME_PATH_PATTERN + " TEXT)";

    // App table create statement
    private static final String APP_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DBContract.AppRecord.TABLE_NAME + " (" +
                    DBContract.AppRecord._ID + " INTEGER PRIMARY KEY Autoincrement," +
                    DBContract.AppRecord.COLUMN_NAME_PKG + " TEXT UNIQUE," +
                    DBContract.AppRecord.COLUMN_NAME_TIME + " INTEGER)";

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // creating required tables
        sqLiteDatabase.execSQL(SCHEME_TABLE_CREATE);
        // pkgName is UNIQUE, so inserting a second row for the same package fails instead of
        // duplicating it; scheme rows have no such constraint.
        sqLiteDatabase.execSQL(APP_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
