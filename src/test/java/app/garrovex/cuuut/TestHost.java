package app.garrovex.cuuut;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;

/**
 * The tests' host: Android parcels a broadcast Intent when it is sent, Robolectric hands the receiver the
 * very object. ParseService reuses its entity after sending, so this shadow passes on a parcelled copy.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class TestHost extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    /** Robolectric keeps static fields between tests: the singletons would keep an old test's Context. */
    static void resetSingletons() throws ReflectiveOperationException {
        DBHelper.destoryInstance();
        for (Class<?> singleton : new Class<?>[]{ClipboardUtils.class, SharedPreferencesUtils.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
