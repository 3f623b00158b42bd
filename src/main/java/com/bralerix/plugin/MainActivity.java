/*
 * Starts the app's one screen by inflating the wallpaper install layout; the tests read its root
 * as a WallpaperInstallView.
 */
package com.bralerix.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.ikeyboard.theme.neon.candy.hearts.R;

// The launcher activity: shows the wallpaper install screen
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_install);
    }
}
