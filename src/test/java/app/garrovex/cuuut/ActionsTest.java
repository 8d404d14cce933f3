/*
 * Drives MainActivity and AboutActivity under Robolectric the way a user would: long-pressing a
 * list card, picking toolbar menu items and tapping about-page rows. Each test then checks the
 * clipboard, the stored last code, the latest toast and the intent the action started. Views are
 * found by their shown text through a depth-first search, and a tap climbs to the nearest view
 * with a click listener. Each test starts from reset singletons and a first-launch preference
 * already set.
 */
package app.garrovex.cuuut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestHost.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.getInstance(app).putFirst();
    }

    private MainActivity launch() {
        // setup() carries the activity through create, start and resume; idling the main looper
        // then runs work posted during that, so the list and toolbar are ready to read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String clipboard() {
        // getPrimaryClip gives null when nothing has been copied, so this throws and fails the
        // test rather than returning a value.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Searches depth-first, children in index order, and returns the first TextView whose whole
     * text equals text, or null when none does.
     */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the item that shows text, as a user would: on its nearest clickable view. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        // If no view shows text, view is null here and the call throws, failing the test.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @Test
    public void longPressOnCodeCopiesItInDialerFormAndKeepsItAsLast() {
        // appSignIn returns the new app row's id, which schemeSignIn takes to tie the scheme to
        // that app.
        long appId = DBOperator.appSignIn(app, new Entity.AppEntity(0, "com.example.fixture", 1));
        DBOperator.schemeSignIn(app, new Entity.SchemeEntity(null, "com.example.fixture.TestingReceiver", "android_secret_code", "4636", null, null, null, null), appId);
        MainActivity activity = launch();

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The card shows host 4636, which is copied wrapped as *#*#4636#*#*, the form a dialer
        // takes.
        assertTrue(list.getChildAt(0).performLongClick());

        assertEquals("*#*#4636#*#*", clipboard());
        assertEquals("*#*#4636#*#*", SharedPreferencesUtils.getInstance(app).getLast());
        assertEquals(app.getString(R.string.toast_clip, "*#*#4636#*#*"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void triggerMenuItemOpensTheDialer() {
        MainActivity activity = launch();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_trigger, 0);

        assertEquals(app.getString(R.string.toast_trigger), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity takes the oldest recorded started intent off Robolectric's queue,
        // so each call sees a later one.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aboutMenuItemOpensAboutPageWhoseItemsWork() {
        // Stored before launch so the about page's last-code row shows *#*#1234#*#* through the
        // indicator_last string.
        SharedPreferencesUtils.getInstance(app).putLast("*#*#1234#*#*");
        MainActivity main = launch();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_about, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());

        // Robolectric only records the started intent, so the test builds AboutActivity from it by
        // hand.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
        View page = about.findViewById(R.id.relativeLayout);
        assertNotNull(((ImageView) page.findViewById(mehdi.sakout.aboutpage.R.id.image)).getDrawable());
        // The label is also the assertion message, so a failure names the text that was not found.
        for (String shown : new String[]{app.getString(R.string.slogan), "联系作者", "开源相关", "Android About Page", "Secret Codes"}) {
            assertNotNull(shown, find(page, shown));
        }

        // Tapping the last-code row copies the bare code and toasts it, as a long press on a list
        // card does.
        tap(page, app.getString(R.string.indicator_last, "*#*#1234#*#*"));
        assertEquals("*#*#1234#*#*", clipboard());
        assertEquals(app.getString(R.string.toast_clip, "*#*#1234#*#*"), ShadowToast.getTextOfLatestToast());

        tap(page, "来酷安评论区吹水");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://www.coolapk.com/apk/app.garrovex.cuuut", store.getDataString());

        Toolbar toolbar = about.findViewById(R.id.toolbar_about);
        // The toolbar's navigation button is its ImageButton child; the test expects clicking it
        // to finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(about.isFinishing());
    }
}
