/*
 * Runs as a foreground service that, once created, reads the compiled manifest of each installed
 * package on a background thread and stores every intent-filter data scheme through DBOperator,
 * also broadcasting each stored entry. onCreate sets up the notification channels, counts the
 * installed packages, posts a progress notification and starts the worker thread, which calls
 * stopSelf when parse returns. parse raises a shared counter each time a manifest closes and
 * reposts the same notification. onDestroy then either broadcasts the completion action, when the
 * application reports an interesting activity visible, or posts a completion notification that
 * opens MainActivity.
 */
package app.garrovex.cuuut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ParseService extends Service {
    static final String TAG = "Parse";
    /**
     * Used both as the progress notification channel id and as the broadcast action that carries
     * each parsed scheme entity.
     */
    static final  String PARSE_CHANNEL_ID = "app.garrovex.cuuut" + ".Parse";
    static final String PARSE_CHANNEL_NAME = "Parse Service";
    /**
     * Shared by the foreground progress notification and the later completion notification.
     */
    static final int NOTIFICATION_ID = 30;
    /**
     * Also the action of the completion broadcast sent from onDestroy.
     */
    static final String COMPLETE_CHANNEL_ID = "app.garrovex.cuuut" + ".Complete";
    static final String COMPLETE_CHANNEL_NAME = "Complete notify";

    private static final String PACKNAME = "app.garrovex.cuuut";
    /**
     * Android resource namespace; attributes such as scheme, host and name in the compiled
     * manifest are looked up under it, while the manifest's package attribute is read with a null
     * namespace.
     */
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * Built in onCreate for the progress notification and updated from the worker thread;
     * onDestroy replaces it with a builder on the completion channel.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private PackageManager packageManager;

    /**
     * Number of manifests whose closing manifest tag has been reached, shown against totalNum, the
     * package count taken in onCreate.
     */
    private int current = 0;
    private int totalNum;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service start");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels must exist before the first notification is built on Android O and later.
        registerNotificationChannel();

        packageManager = getPackageManager();
        totalNum = packageManager.getInstalledPackages(0).size();

        notificationBuilder = new NotificationCompat.Builder(this, PARSE_CHANNEL_ID);
        // setOnlyAlertOnce keeps the repeated progress updates, posted under the same id, from
        // alerting again.
        notificationBuilder.setSmallIcon(R.drawable.ic_parse)
                .setOnlyAlertOnce(true)
                .setProgress(totalNum, current, false)
                .setContentText(String.format(getString(R.string.notify_parsing), current, totalNum));
        // Promotes the service to the foreground with the progress notification while the scan
        // runs.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        // Service callbacks run on the main thread, so the scan gets its own thread; stopSelf
        // after parse returns leads to onDestroy.
        new Thread(new Runnable() {
            @Override
            public void run() {
                parse();
                stopSelf();
            }
        }).start();
    }
    @Override
    public void onDestroy() {
        // Removes the progress notification first, so the completion notification posted below
        // under the same id stays.
        stopForeground(true);
        // When the application reports an interesting activity visible, the completion action is
        // broadcast for that screen instead of posting a notification.
        if (((CusApplication) getApplication()).isInterestingActivityVisible())
            sendBroadcast(new Intent(COMPLETE_CHANNEL_ID));
        else {
            notificationBuilder = new NotificationCompat.Builder(this, COMPLETE_CHANNEL_ID);
            Intent intent = new Intent(this, MainActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_VIEW);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity
            // across runs, updating its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping opens MainActivity, and auto-cancel removes the notification at the same
            // time.
            notificationBuilder.setSmallIcon(R.drawable.ic_parse)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setContentText(getString(R.string.notify_complete));
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        super.onDestroy();
    }

    // Walks each installed app's binary manifest and records the data schemes of its intent filters
    private void parse() {
        // Packages are handled one by one; a failure on one is caught inside the loop and the scan
        // moves on.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_INTENT_FILTERS);
        for (PackageInfo packageInfo : packageInfoList) {
            // The package is registered before its manifest is opened, and its row id links every
            // scheme found below; the row is made even if the manifest later fails.
            long appId = DBOperator.appSignIn(this, new Entity.AppEntity(0, packageInfo.packageName, System.currentTimeMillis()));
            XmlResourceParser xmlResourceParser = null;
            try {
                // The package context exposes the other app's assets, which hold its compiled
                // AndroidManifest.xml; NameNotFoundException arises if the package is gone by now.
                AssetManager assetManager = createPackageContext(packageInfo.packageName, 0).getAssets();
                xmlResourceParser = assetManager.openXmlResourceParser("AndroidManifest.xml");
                int event = xmlResourceParser.getEventType();

                // Local codes for the tags of interest; TYPE_NULL marks any other tag, which the
                // second switch ignores.
                final int TYPE_NULL = -1;
                final int TYPE_MANIFEST = 0;
                final int TYPE_ACTIVITY = 1;
                final int TYPE_ALIAS = 2;
                final int TYPE_SERVICE = 3;
                final int TYPE_RECEIVER = 4;
                final int TYPE_FILTER = 5;
                final int TYPE_DATA = 6;
                String mTag;
                int mType;
                // Set at an opening intent-filter and cleared when it closes, so data tags outside
                // a filter are skipped.
                boolean inFilter = false;
                // One entity is reused across the whole manifest: the component name is set when a
                // component opens, filter fields are filled during the filter, and the entity is
                // handed to DBOperator and the broadcast when the filter closes.
                Entity.SchemeEntity schemeEntity = new Entity.SchemeEntity();
                // Android joins the data tags of one filter: each of its schemes goes with each of
                // its hosts.
                List<String> schemes = new ArrayList<>();
                List<String> hosts = new ArrayList<>();
                // Pull loop: getEventType gives the first event and next advances after each
                // switch; text and other events pass through untouched.
                while (event != XmlResourceParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlResourceParser.START_TAG:
                            mTag = xmlResourceParser.getName();
                            mType = TYPE_NULL;
                            // Names are matched exactly; any other tag keeps TYPE_NULL.
                            switch (mTag) {
                                case "manifest":
                                    mType = TYPE_MANIFEST;
                                    break;
                                case "activity":
                                    mType = TYPE_ACTIVITY;
                                    break;
                                case "activity-alias":
                                    mType = TYPE_ALIAS;
                                    break;
                                case "service":
                                    mType = TYPE_SERVICE;
                                    break;
                                case "receiver":
                                    mType = TYPE_RECEIVER;
                                    break;
                                case "intent-filter":
                                    mType = TYPE_FILTER;
                                    break;
                                case "data":
                                    mType = TYPE_DATA;
                                    break;
                            }
                            switch (mType) {
                                case TYPE_MANIFEST:
                                    // The manifest's package attribute has no namespace, unlike
                                    // android:name; the name read here is overwritten once a
                                    // component opens.
                                    schemeEntity.pkgName = xmlResourceParser.getAttributeValue(null, "package");
                                    schemeEntity.name = xmlResourceParser.getAttributeValue(NAMESPACE, "name");
                                    break;
                                case TYPE_DATA:
                                    if (inFilter) {
                                        // A data tag may carry only some attributes. Non-empty
                                        // schemes and hosts are collected; the other fields keep
                                        // the last value given.
                                        String scheme = xmlResourceParser.getAttributeValue(NAMESPACE, "scheme");
                                        // Example: data tags with scheme http and scheme https
                                        // give schemes [http, https]; a repeated scheme is
                                        // dropped, so it adds no extra rows.
                                        if (scheme != null && !scheme.isEmpty() && !schemes.contains(scheme)) schemes.add(scheme);
                                        String host = xmlResourceParser.getAttributeValue(NAMESPACE, "host");
                                        // Unlike schemes, an empty host string is kept.
                                        if (host != null && !hosts.contains(host)) hosts.add(host);
                                        // Example: port 8080 on one data tag stays through later
                                        // tags of the filter that omit port.
                                        schemeEntity.port = given(xmlResourceParser, "port", schemeEntity.port);
                                        schemeEntity.path = given(xmlResourceParser, "path", schemeEntity.path);
                                        schemeEntity.pathPrefix = given(xmlResourceParser, "pathPrefix", schemeEntity.pathPrefix);
                                        schemeEntity.pathPattern = given(xmlResourceParser, "pathPattern", schemeEntity.pathPattern);
                                    }
                                    break;
                                case TYPE_FILTER:
                                    inFilter = true;
                                    break;
                                case TYPE_ACTIVITY:
                                case TYPE_ALIAS:
                                case TYPE_SERVICE:
                                case TYPE_RECEIVER:
                                    // Every component type records its android:name, overwriting
                                    // the manifest's name.
                                    schemeEntity.name = xmlResourceParser.getAttributeValue(NAMESPACE, "name");
                                    break;
                            }
                            break;
                        case XmlResourceParser.END_TAG:
                            // Closing tags are classified like opening ones, except data, whose
                            // end needs no action.
                            mTag = xmlResourceParser.getName();
                            mType = TYPE_NULL;
                            switch (mTag) {
                                case "manifest":
                                    mType = TYPE_MANIFEST;
                                    break;
                                case "activity":
                                    mType = TYPE_ACTIVITY;
                                    break;
                                case "activity-alias":
                                    mType = TYPE_ALIAS;
                                    break;
                                case "service":
                                    mType = TYPE_SERVICE;
                                    break;
                                case "receiver":
                                    mType = TYPE_RECEIVER;
                                    break;
                                case "intent-filter":
                                    mType = TYPE_FILTER;
                                    break;
                            }
                            switch (mType) {
                                case TYPE_FILTER:
                                    // Each non-empty scheme of the filter is stored and broadcast
                                    // once per host, or once with no host. The entity is reset
                                    // right after, for every closing filter.
                                    for (String scheme : schemes) {
                                        // Example: schemes [http, https] and hosts [a.com, b.com]
                                        // give four rows, http a.com, http b.com, https a.com and
                                        // https b.com; with no host, two rows with host null. The
                                        // same entity object is changed and passed again for each
                                        // row.
                                        for (String host : hosts.isEmpty() ? Collections.singletonList((String) null) : hosts) {
                                            schemeEntity.scheme = scheme;
                                            schemeEntity.host = host;
                                            DBOperator.schemeSignIn(this, schemeEntity, appId);
                                            sendBroadcast(new Intent(PARSE_CHANNEL_ID).putExtra("Parse", schemeEntity));
                                        }
                                    }
                                    // Reset readies the entity for the next filter of the same
                                    // component, while the component's closing tag below calls
                                    // clear instead.
                                    schemes.clear();
                                    hosts.clear();
                                    schemeEntity.reset();
                                    inFilter = false;
                                    break;
                                case TYPE_ACTIVITY:
                                case TYPE_ALIAS:
                                case TYPE_SERVICE:
                                case TYPE_RECEIVER:
                                    schemeEntity.clear();
                                    break;
                                case TYPE_MANIFEST:
                                    // A closed manifest marks one package done; example: with
                                    // totalNum 120, the tenth closing manifest shows progress 10
                                    // of 120. A package whose manifest fails never reaches this,
                                    // so current can end below totalNum.
                                    current++;
                                    notificationBuilder.setProgress(totalNum, current, false)
                                            .setContentText(String.format(getString(R.string.notify_parsing), current, totalNum));
                                    // Reposting under NOTIFICATION_ID updates the foreground
                                    // notification in place.
                                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                                    break;
                            }
                            break;
                    }
                    event = xmlResourceParser.next();
                }
            } catch (IOException | XmlPullParserException | PackageManager.NameNotFoundException e) {
                // Errors are only printed; the app row from appSignIn stays, with whatever schemes
                // were stored before the failure.
                e.printStackTrace();
            } finally {
                // The parser holds the manifest's XML block until it is closed.
                if (xmlResourceParser != null) xmlResourceParser.close();
            }
        }
    }

    // The attribute's value in this data tag, or the value given by an earlier one.
    private static String given(XmlResourceParser xmlResourceParser, String attribute, String earlier) {
        // A null value means this tag lacks the attribute; an empty string is returned as is.
        String value = xmlResourceParser.getAttributeValue(NAMESPACE, attribute);
        return value != null ? value : earlier;
    }

    private void registerNotificationChannel() {
        // Channels exist only from Android O; below that the builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each channel is created only when missing, so later starts of the service leave
            // existing channels as they are.
            if (notificationManager.getNotificationChannel(PARSE_CHANNEL_ID) == null) {
                // Low importance, without lights, vibration or badge, keeps the frequent progress
                // updates quiet.
                NotificationChannel channel = new NotificationChannel(PARSE_CHANNEL_ID, PARSE_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
            if (notificationManager.getNotificationChannel(COMPLETE_CHANNEL_ID) == null) {
                // Default importance lets the completion notification make sound, unlike the
                // progress channel.
                NotificationChannel channel = new NotificationChannel(COMPLETE_CHANNEL_ID, COMPLETE_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
