/*
 * Shows the app's label and installed version name in one centred text view built in code, with no
 * layout resource.
 */
package com.zalvotra.modealcards.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty if the package lookup fails, so the text then ends in "Version " with
        // nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        // The label comes from the application info at run time, so the screen follows whatever
        // label the package has.
        tv.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\nVersion " + version);
        setContentView(tv);
    }
}
