/*
 * Holds the in-memory forms of the two table rows. AppEntity mirrors an app row plus an icon that
 * the database code never stores; SchemeEntity mirrors a scheme row with its package name
 * resolved, and is Parcelable so a parsed entry can travel in a broadcast extra, as MainActivity
 * reads it.
 */
package app.garrovex.cuuut;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

class Entity {
    static class AppEntity {
        int id;
        String pkgName;
        /**
         * Not part of the app table; DBOperator never fills it.
         */
        Drawable icon;
        long time;

        AppEntity() {
        }

        AppEntity(int id, String pkgName, long time) {
            this.id = id;
            this.pkgName = pkgName;
            this.time = time;
        }
    }

    static class SchemeEntity implements Parcelable {
        String pkgName;
        String name;
        String scheme;
        String host;
        String port;
        String path;
        String pathPrefix;
        String pathPattern;

        SchemeEntity() {
        }

        SchemeEntity(String pkgName, String name, String scheme, String host, String port, String path, String pathPrefix, String pathPattern) {
            this.pkgName = pkgName;
            this.name = name;
            this.scheme = scheme;
            this.host = host;
            this.port = port;
            this.path = path;
            this.pathPrefix = pathPrefix;
            this.pathPattern = pathPattern;
        }

        boolean validate() {
            // Only package name, name and scheme must be non-empty; host, port and the path fields
            // may be null.
            return pkgName != null && !pkgName.isEmpty() && name != null && !name.isEmpty() && scheme != null && !scheme.isEmpty();
        }

        /**
         * Clears every field except pkgName, so the entity can be refilled for the same package.
         */
        void clear() {
            name = null;
            scheme = null;
            host = null;
            port = null;
            path = null;
            pathPrefix = null;
            pathPattern = null;
        }

        /**
         * Like clear, but also keeps name, leaving only the URI parts empty.
         */
        void reset() {
            scheme = null;
            host = null;
            port = null;
            path = null;
            pathPrefix = null;
            pathPattern = null;
        }

        public static final Creator<SchemeEntity> CREATOR = new Creator<SchemeEntity>() {
            @Override
            public SchemeEntity createFromParcel(Parcel in) {
                // Java evaluates these arguments left to right, so the reads match the write order
                // in writeToParcel; reordering either side would shift values into the wrong
                // fields.
                return new SchemeEntity(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
            }

            @Override
            public SchemeEntity[] newArray(int size) {
                return new SchemeEntity[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(pkgName);
            dest.writeString(name);
            dest.writeString(scheme);
            dest.writeString(host);
            dest.writeString(port);
            dest.writeString(path);
            dest.writeString(pathPrefix);
            dest.writeString(pathPattern);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

}
