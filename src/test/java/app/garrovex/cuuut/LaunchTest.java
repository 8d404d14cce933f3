/*
 * Covers the first-launch flow and the card styling under Robolectric. Without a stored
 * first-launch preference, MainActivity shows its toolbar menu, an empty list and a warning
 * dialog. Accepting starts ParseService and keeps the warning from showing at the next launch,
 * while declining finishes the activity and the warning returns. A last test checks two things:
 * that CardView's attribute, color, dimen and style names resolve to the library's ids within the
 * app package, and that a record card inflates with its radius, elevation and padding.
 */
package app.garrovex.cuuut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // No first-launch preference is set here, unlike in the other tests, so each launch starts
        // as a first one.
        TestHost.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstLaunchShowsToolbarEmptyListAndWarning_acceptStartsTheScanOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_trigger));
        assertNotNull(menu.findItem(R.id.action_about));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // The warning is the last dialog Robolectric saw during setup.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ParseService.class.getName(), started.getComponent().getClassName());

        // Clears the recorded dialogs, so a null below means the second launch showed none.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void declineClosesAndWarnsAgainAtNextLaunch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cardViewReadsItsHandKeptIdsAndKeepsItsAttributes() {
        // getIdentifier looks names up in the app's own package, so equality means the cardview
        // library's resources resolve under the app's package with the same ids.
        assertEquals(androidx.cardview.R.attr.cardBackgroundColor,
                app.getResources().getIdentifier("cardBackgroundColor", "attr", app.getPackageName()));
        assertEquals(androidx.cardview.R.attr.contentPaddingTop,
                app.getResources().getIdentifier("contentPaddingTop", "attr", app.getPackageName()));
        assertEquals(androidx.cardview.R.color.cardview_light_background,
                app.getResources().getIdentifier("cardview_light_background", "color", app.getPackageName()));
        assertEquals(androidx.cardview.R.dimen.cardview_default_radius,
                app.getResources().getIdentifier("cardview_default_radius", "dimen", app.getPackageName()));
        assertEquals(androidx.cardview.R.style.CardView_Light,
                app.getResources().getIdentifier("CardView.Light", "style", app.getPackageName()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Inflated against a parent for its layout params but not attached, so the card itself is
        // returned as the root.
        CardView card = (CardView) LayoutInflater.from(activity).inflate(R.layout.item_record, new FrameLayout(activity), false);
        // Dimensions come back in pixels: radius 6dp is 6 × density, so at density 2.0 it is 12
        // pixels.
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(6 * density, card.getRadius(), 0.01);
        assertEquals(3 * density, card.getCardElevation(), 0.01);
        assertTrue(card.getUseCompatPadding());
        // Padding is a whole number of pixels, hence the rounding: at density 1.5, 12dp gives 18.
        assertEquals(Math.round(12 * density), card.getContentPaddingLeft());
    }
}
