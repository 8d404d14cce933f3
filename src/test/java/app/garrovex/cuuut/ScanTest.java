/*
 * Runs the secret-code scan end to end under Robolectric. Tests install a package whose files
 * point at a built APK and start ParseService, either by pulling the list down in MainActivity or
 * directly. They then pump the main looper until the service stops itself, and compare what the
 * list shows with what the database holds. Other tests check the adapter's filter on scheme and
 * host, and check the database's app and scheme rows directly.
 */
package app.garrovex.cuuut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every test here runs with TestHost as the context shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.class)
public class ScanTest {
    private static final String FIXTURE = "com.example.fixture";
    /**
     * The database keeps every android_secret_code filter, the one without a host too; the list shows it not.
     * Diagnostics' filter spreads its scheme and hosts over several data tags, as Android allows.
     */
    private static final List<String> FIXTURE_ROWS = Arrays.asList(FIXTURE + " com.example.fixture.Engineer 3646633",
            FIXTURE + " com.example.fixture.Diagnostics 1111", FIXTURE + " com.example.fixture.Diagnostics 0000",
            FIXTURE + " com.example.fixture.TestingReceiver null", FIXTURE + " com.example.fixture.TestingReceiver 4636");
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestHost.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the package with Robolectric's package manager, with both source paths on the
     * given file, the file the scan reads the package's manifest from.
     */
    private void install(String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The host's part: runs the service that was asked for until it stops itself, then destroys it. */
    private void runService(Intent intent) throws InterruptedException {
        // Only create() is called on the controller; the loop then waits for the service to call
        // stopSelf.
        ServiceController<ParseService> controller = Robolectric.buildService(ParseService.class, intent).create();
        long deadline = SystemClock.uptimeMillis() + 20000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && SystemClock.uptimeMillis() < deadline) {
            // Idling runs what the service posts to the main looper; the sleep gives work on other
            // threads time to progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the service had not stopped itself when the loop gave up.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // Advancing the looper clock by one second also runs tasks posted with a delay of up to
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, float y) {
        // Down time is 0 and x is fixed at 100; only the action and y vary between calls, and
        // recycle returns the event to the pool once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static ArrayList<String> codes(ArrayList<Entity.SchemeEntity> entities) {
        ArrayList<String> codes = new ArrayList<>();
        for (Entity.SchemeEntity entity : entities) {
            // String concatenation writes a null host as "null", which is how the host-less filter
            // appears in FIXTURE_ROWS.
            codes.add(entity.pkgName + " " + entity.name + " " + entity.host);
        }
        return codes;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void swipeDownScansInstalledAppsIntoListAndDatabase() throws Exception {
        install(FIXTURE, new File("target/fixture.apk"));
        SharedPreferencesUtils.getInstance(app).putFirst();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout swipeView = activity.findViewById(R.id.swipeView);

        // A pull from y 20 down to 420 with release there, 400 pixels in all, enough for
        // SwipeRefreshLayout to start refreshing, as the assertion below checks.
        touch(swipeView, MotionEvent.ACTION_DOWN, 20);
        touch(swipeView, MotionEvent.ACTION_MOVE, 60);
        touch(swipeView, MotionEvent.ACTION_MOVE, 420);
        touch(swipeView, MotionEvent.ACTION_UP, 420);
        // Lets the spinner's animation run on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(swipeView.isRefreshing());
        // Robolectric plays the spinner's animation but never calls View.onAnimationEnd, where the
        // library calls the refresh listener: the host's part, done here.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The spinner is the child that is not the list: with the list at index 0 it is at 1,
        // otherwise at 0.
        animationEnd.invoke(swipeView.getChildAt(swipeView.indexOfChild(list) == 0 ? 1 : 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ParseService.class.getName(), started.getComponent().getClassName());

        // Another installed app's broadcast with the parse action is not taken into the list.
        app.createPackageContext(FIXTURE, 0).sendBroadcast(new Intent("app.garrovex.cuuut.Parse").putExtra("Parse",
                new Entity.SchemeEntity(FIXTURE, "com.example.fixture.Forged", "android_secret_code", "9", null, null, null, null)));
        // Delivers that broadcast; the list compared below holds no Forged entry.
        shadowOf(Looper.getMainLooper()).idle();
        runService(started);

        assertFalse(swipeView.isRefreshing());
        assertEquals(app.getString(R.string.notify_complete), ShadowToast.getTextOfLatestToast());
        ArrayList<String> shown = new ArrayList<>();
        // Only laid-out children are read, so all four cards must fit on the tall screen the
        // h1000dp qualifier gives.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            shown.add(((TextView) card.findViewById(R.id.tv_pkgName)).getText() + " "
                    + ((TextView) card.findViewById(R.id.tv_comName)).getText() + " "
                    + ((TextView) card.findViewById(R.id.tv_secretCode)).getText());
        }
        // The list shows codes in the reverse of the database order, without the host-less
        // TestingReceiver row: 4636, 0000, 1111, then 3646633.
        assertEquals(Arrays.asList(FIXTURE + " com.example.fixture.TestingReceiver 4636", FIXTURE + " com.example.fixture.Diagnostics 0000",
                FIXTURE + " com.example.fixture.Diagnostics 1111", FIXTURE + " com.example.fixture.Engineer 3646633"), shown);
        // The database still holds all five rows, the null host included.
        assertEquals(FIXTURE_ROWS, codes(DBOperator.secretCodeQuery(app)));
    }

    @Test
    public void scanEndingUnseenLeavesNotificationThatOpensMainActivity_unreadableManifestIsSkipped() throws Exception {
        // This package's source path names a file the scan cannot read.
        install("com.example.broken", new File("target/missing.apk"));
        install(FIXTURE, new File("target/fixture.apk"));

        // No MainActivity is running, so the scan ends unseen and the test expects a notification
        // instead of a toast.
        runService(new Intent(app, ParseService.class));

        assertEquals(FIXTURE_ROWS, codes(DBOperator.secretCodeQuery(app)));
        // The unreadable package still gets its app row, though it adds no scheme rows.
        assertEquals(1, DBOperator.appQuery(app, "com.example.broken").size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getNotification(ParseService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notify_complete), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the notification's content intent starts MainActivity, which Robolectric records
        // as the next started activity.
        done.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adapterKeepsOnlySecretCodesWithAHost() {
        RecordAdapter adapter = new RecordAdapter();
        // Of these five, only hosts 1 and 2 stay: the scheme is matched ignoring case, and an
        // empty or null host or another scheme drops the entity.
        adapter.setData(new ArrayList<>(Arrays.asList(
                new Entity.SchemeEntity("p", "c", "android_secret_code", "1", null, null, null, null),
                new Entity.SchemeEntity("p", "c", "ANDROID_SECRET_CODE", "2", null, null, null, null),
                new Entity.SchemeEntity("p", "c", "android_secret_code", "", null, null, null, null),
                new Entity.SchemeEntity("p", "c", "android_secret_code", null, null, null, null, null),
                new Entity.SchemeEntity("p", "c", "https", "3", null, null, null, null))));
        assertEquals(2, adapter.getItemCount());
        adapter.addData(new Entity.SchemeEntity("p", "c", "Android_Secret_Code", "4", null, null, null, null));
        adapter.addData(new Entity.SchemeEntity("p", "c", "android_secret_code", "", null, null, null, null));
        adapter.addData(new Entity.SchemeEntity("p", "c", "tel", "5", null, null, null, null));
        // addData filters the same way: only host 4 is added, so the count goes from 2 to 3.
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void databaseKeepsOneRowPerAppAndItsSchemes() {
        long first = DBOperator.appSignIn(app, new Entity.AppEntity(0, "a.first", 1));
        long second = DBOperator.appSignIn(app, new Entity.AppEntity(0, "a.second", 2));
        // A second sign-in with an existing package name returns -1 instead of a row id.
        assertEquals(-1, DBOperator.appSignIn(app, new Entity.AppEntity(0, "a.first", 3)));
        DBOperator.schemeSignIn(app, new Entity.SchemeEntity(null, "c.One", "android_secret_code", "11", null, null, null, null), first);
        DBOperator.schemeSignIn(app, new Entity.SchemeEntity(null, "c.Web", "https", "x.org", null, null, null, null), first);
        DBOperator.schemeSignIn(app, new Entity.SchemeEntity(null, "c.Two", "android_secret_code", "22", null, null, null, null), second);
        // Only android_secret_code rows come back, a.second's before a.first's; a.first's https
        // row is left out.
        assertEquals(Arrays.asList("a.second c.Two 22", "a.first c.One 11"), codes(DBOperator.secretCodeQuery(app)));

        // Returns the count of removed app rows; the app's schemes go with it, as the query below
        // shows.
        assertEquals(1, DBOperator.appSignOut(app, "a.first"));
        assertEquals(Arrays.asList("a.second c.Two 22"), codes(DBOperator.schemeQuery(app, 0)));

        // Empties both the app and scheme tables.
        DBOperator.clearTable(app);
        assertEquals(0, DBOperator.appQuery(app, 0).size());
        assertEquals(0, DBOperator.schemeQuery(app, 0).size());
    }
}
