/*
 * Keeps one lazily created holder of the system clipboard service and writes plain text to it as
 * the primary clip.
 */
package app.garrovex.cuuut;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
    private static ClipboardUtils instance;
    /**
     * Static and set only in the constructor, so it comes from the context passed to the first
     * getInstance call; contexts passed later are ignored.
     */
    private static ClipboardManager clipboardManager;

    private ClipboardUtils(Context context) {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static ClipboardUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (ClipboardUtils.class) {
                if (instance == null) {
                    instance = new ClipboardUtils(context);
                }
            }
        }
        return instance;
    }

    void put(String content) {
        ClipData clipData = ClipData.newPlainText("text", content);
        clipboardManager.setPrimaryClip(clipData);
    }
}
