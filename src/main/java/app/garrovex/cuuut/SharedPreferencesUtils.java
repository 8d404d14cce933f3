/*
 * Keeps one process-wide wrapper over a private preferences file holding a first-run flag and a
 * last-record string. The flag reads true until putFirst stores false, and getLast returns an
 * empty string until putLast stores a value. Both writers commit synchronously.
 */
package app.garrovex.cuuut;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesUtils {
    private static final String SP_NAME = "Cuuut";
    private static final String NAME_FIRST = "first";
    private static final String NAME_LAST = "last_record";

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private static SharedPreferencesUtils instance;

    private SharedPreferencesUtils(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // One editor is kept and reused for every write.
        editor = sp.edit();
    }

    /**
     * Double-checked creation: the context passed on the first call is the one kept, and later
     * contexts are ignored.
     */
    static SharedPreferencesUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (SharedPreferencesUtils.class) {
                if (instance == null) {
                    instance = new SharedPreferencesUtils(context);
                }
            }
        }
        return instance;
    }

    void putFirst() {
        editor.putBoolean(NAME_FIRST, false);
        editor.commit();
    }

    boolean getFirst() {
        return sp.getBoolean(NAME_FIRST, true);
    }

    void putLast(String record) {
        editor.putString(NAME_LAST, record);
        editor.commit();
    }

    String getLast() {
        return sp.getString(NAME_LAST, "");
    }
}
