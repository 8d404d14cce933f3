/*
 * Shows the stored secret-code entries in a list and drives a parse run. A swipe refresh, or
 * accepting the first-run warning, empties the list and both tables, registers a receiver and
 * starts ParseService; the receiver appends each entity the service broadcasts and stops the
 * refresh spinner on the completion broadcast. On resume the list is reloaded from the database
 * and the spinner follows whether the service is still running. A long press copies the dial code
 * for an entry and saves it as the last copied code.
 */
package app.garrovex.cuuut;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    SwipeRefreshLayout swipeView;
    RecyclerView recyclerView;
    /**
     * Receives rows both from the database on resume and one at a time from parse broadcasts.
     */
    RecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //set Toolbar
        setSupportActionBar(findViewById(R.id.toolbar));
        //set RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new RecordAdapter();

        adapter.setOnItemLongClickListener(new RecordAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClickListener(Entity.SchemeEntity entity, int position) {
                // Wraps the host in the dialer secret-code form: host 1234 becomes *#*#1234#*#*.
                String target = "*#*#" + entity.host + "#*#*";
                ClipboardUtils.getInstance(MainActivity.this).put(target);
                // Saved so the about screen can show and recopy it.
                SharedPreferencesUtils.getInstance(MainActivity.this).putLast(target);
                Toast.makeText(MainActivity.this, String.format(getString(R.string.toast_clip), target), Toast.LENGTH_SHORT).show();
            }
        });

        recyclerView.setAdapter(adapter);
        //set SwipeRefreshLayout
        swipeView = findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startParse();
            }
        });
    }

    /**
     * Registered only while a parse is running or being started. onPause always unregisters it.
     * Only senders holding the app's signature permission, that is ParseService, reach it.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ParseService.COMPLETE_CHANNEL_ID);
        intentFilter.addAction(ParseService.PARSE_CHANNEL_ID);
        registerReceiver(receiver, intentFilter, "app.garrovex.cuuut.permission.PARSE", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A parse may have continued while paused, when no receiver was registered; the spinner
        // and the receiver are restored only if the service is still listed as running.
        swipeView.setRefreshing(isParseServiceRunning());
        if (swipeView.isRefreshing()) {
            registerReceiver();
        }
        // Reads only rows whose scheme is the secret-code value, newest first.
        adapter.setData(DBOperator.secretCodeQuery(this));
        // Shown on each resume while getFirst is true; only the accept button calls putFirst, and
        // declining closes the activity without it.
        if (SharedPreferencesUtils.getInstance(this).getFirst()) {
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage(getString(R.string.warning))
                    .setPositiveButton(getString(R.string.warning_accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startParse();
                            SharedPreferencesUtils.getInstance(MainActivity.this).putFirst();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.warning_decline), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    protected void onPause() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which happens when no parse was running; it is caught so pausing still proceeds.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ParseService.COMPLETE_CHANNEL_ID.equalsIgnoreCase(action)) {
                swipeView.setRefreshing(false);
                Toast.makeText(MainActivity.this, getString(R.string.notify_complete), Toast.LENGTH_SHORT).show();
            } else if (ParseService.PARSE_CHANNEL_ID.equalsIgnoreCase(action)) {
                // The extra key "Parse" has to match the key the service puts the entity under.
                Entity.SchemeEntity entity = intent.getParcelableExtra("Parse");
                adapter.addData(entity);
            }
        }
    };

    private void startParse() {
        Toast.makeText(this, getString(R.string.toast_parsing), Toast.LENGTH_LONG).show();
        swipeView.setRefreshing(true);
        // The list and both tables are emptied before the service starts, so a run rebuilds
        // everything from scratch.
        adapter.clearData();
        DBOperator.clearTable(this);
        // Registered before the service starts so that no early broadcast is missed.
        registerReceiver();
        Intent intent = new Intent(this, ParseService.class);
        // API 26 and later use startForegroundService; older releases only have startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private boolean isParseServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Checks at most 30 running services by class name; from API 26 this call returns only
            // the caller's own services, which is enough here.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(30);
            if (!services.isEmpty()) {
                for (ActivityManager.RunningServiceInfo service : services) {
                    if (service.service.getClassName().equalsIgnoreCase(ParseService.class.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_trigger).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Toast.makeText(MainActivity.this, getString(R.string.toast_trigger), Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                // ACTION_DIAL without data opens the dialer with an empty number for the user to
                // type a code into.
                startActivity(intent);
                // Returning false lets the menu's normal item handling also run.
                return false;
            }
        });
        menu.findItem(R.id.action_about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
                return false;
            }
        });
        // True makes the inflated menu show.
        return true;
    }
}
