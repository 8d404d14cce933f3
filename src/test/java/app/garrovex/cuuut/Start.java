/*
 * Finds the launcher activity through the package manager's launch intent, builds it with
 * Robolectric and prints what it shows. That output is its title, each toolbar menu title, the
 * list's item count and, if a dialog is showing, the warning text with both button labels.
 */
package app.garrovex.cuuut;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, as the launcher does, and prints what the screen
 * shows: mvn -q test -Dtest=Start (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launcher() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and the next line then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("启动: " + launcher.getName() + " (" + activity.getTitle() + ")");
        // Expects the launcher activity's layout to hold the toolbar and list that MainActivity
        // has.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("菜单: " + menu.getItem(i).getTitle());
        }
        System.out.println("列表: " + ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() + " 项");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was shown during setup.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("对话框: " + app.getString(R.string.warning) + " [" + app.getString(R.string.warning_accept)
                    + "] [" + app.getString(R.string.warning_decline) + "]");
        }
    }
}
