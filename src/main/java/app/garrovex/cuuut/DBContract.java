/*
 * Names the two SQLite tables and their columns that DBHelper creates and DBOperator reads and
 * writes.
 */
package app.garrovex.cuuut;

import android.provider.BaseColumns;

public class DBContract {
    static final class SchRecord implements BaseColumns {
        static final String TABLE_NAME = "scheme";
        /**
         * Holds the _ID of the owning row in the app table, linking each scheme row to its
         * package.
         */
        static final String COLUMN_NAME_ID = "id";
        /**
         * Stores the scheme entity's name field.
         */
        static final String COLUMN_NAME_PARENT = "parent";
        static final String COLUMN_NAME_SCHEME = "scheme";
        static final String COLUMN_NAME_HOST = "host";
        static final String COLUMN_NAME_PORT = "port";
        static final String COLUMN_NAME_PATH = "path";
        static final String COLUMN_NAME_PATH_PREFIX = "pathPrefix";
        static final String COLUMN_NAME_PATH_PATTERN = "pathPattern";
    }

    static final class AppRecord implements BaseColumns {
        static final String TABLE_NAME = "app";
        static final String COLUMN_NAME_PKG = "pkgName";
        static final String COLUMN_NAME_TIME = "time";
    }
}
