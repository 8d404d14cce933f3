/*
 * Keeps one flag that is true only between a MainActivity's resume and its next pause. The flag is
 * set from lifecycle callbacks registered once when the process starts, and is read through a
 * package-private getter.
 */
package app.garrovex.cuuut;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the activity lifecycle, so ParseService can tell whether MainActivity is on screen, with
 * its receiver registered, when a scan ends.
 */
public class CusApplication extends Application {
    /**
     * Starts false, so a read before any MainActivity has resumed reports it unseen.
     */
    private boolean interestingActivityVisible = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only resume and pause change the flag; the other callbacks are left empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof MainActivity) {
                    // instanceof also matches any subclass of MainActivity.
                    interestingActivityVisible = true;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof MainActivity) {
                    // Cleared on pause, not on stop, so a MainActivity still partly visible behind
                    // another window already counts as unseen.
                    interestingActivityVisible = false;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    boolean isInterestingActivityVisible() {
        return interestingActivityVisible;
    }
}
