/*
 * Shows the app's about screen: the toolbar becomes the action bar with an up arrow that closes
 * the activity, and a generated about-page view is appended to the root layout. The view lists a
 * description, an item showing the last copied code that copies it again when tapped, a contact
 * email, an app-store link for this package and two open-source project links.
 */
package app.garrovex.cuuut;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
        Toolbar toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        // setSupportActionBar was just called, so getSupportActionBar returns this toolbar's
        // action bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The link is the store page for whatever package name this build runs under.
        intent.setData(Uri.parse("https://www.coolapk.com/apk/" + getPackageName()));

        // Read once per creation; the item title and the click handler both capture this value, so
        // a code copied elsewhere while this screen is open does not show until the activity is
        // recreated.
        final String lastSecret = SharedPreferencesUtils.getInstance(AboutActivity.this).getLast();

        View aboutPage = new AboutPage(this)
                .isRTL(false)
                .setImage(R.mipmap.ic_launcher)
                .setDescription(getString(R.string.slogan))
                .addItem(new Element()
                        .setTitle(String.format(getString(R.string.indicator_last), lastSecret))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(AboutActivity.this, String.format(getString(R.string.toast_clip), lastSecret), Toast.LENGTH_SHORT).show();
                                ClipboardUtils.getInstance(AboutActivity.this).put(lastSecret);
                            }
                        }))
                .addEmail("author@mail.example", "联系作者")
                .addItem(new Element()
                        .setTitle("来酷安评论区吹水")
                        .setIntent(intent)
                        .setIconDrawable(R.drawable.ic_coolapk))
                .addGroup("开源相关")
                .addWebsite("https://github.com/medyo/android-about-page", "Android About Page")
                .addWebsite("https://github.com/SimonMarquis/Android-SecretCodes", "Secret Codes")
                .create();

        relativeLayout.addView(aboutPage);
    }
}
