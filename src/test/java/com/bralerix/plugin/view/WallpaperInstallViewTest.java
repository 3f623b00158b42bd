/*
 * Robolectric tests that launch MainActivity and check its WallpaperInstallView. They cover its
 * child views, the wallpaper loading and blur, the preview margin and scrolling, the description,
 * the click listeners, and the finger and ripple animation. start builds the activity and caches
 * the views. startPaused pauses the Choreographer so that animations move only when advance steps
 * the main looper's clock.
 */
package com.bralerix.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.plugin.MainActivity;
import com.ikeyboard.theme.neon.candy.hearts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperInstallViewTest {
    private MainActivity activity;
    private WallpaperInstallView view;
    private RippleTextView install;
    private ImageView finger;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content frame's first child is the inflated layout root.
        view = (WallpaperInstallView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        install = view.findViewById(R.id.install);
        finger = view.findViewById(R.id.finger);
    }

    // Frames then run only as the clock advances, so a test can step the finger's animation
    private void startPaused() {
        ShadowChoreographer.setPaused(true);
        start();
        // The 50 ms let the first frames run, so layout and the finger animation are under way
        // before any assertion.
        advance(50);
    }

    // A paused Choreographer runs one frame at the end of each step of the clock
    private static void advance(int millis) {
        // The clock moves in 10 ms steps, so 600 ms gives 60 frames, and a value that is not a
        // multiple of 10 is rounded up, so advance(5) still runs one step.
        for (int step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private int installPixel(int x, int y) {
        // Draws the button, ripple included, into a new offscreen bitmap so that a pixel can be
        // compared before and after a ripple.
        Bitmap bitmap = Bitmap.createBitmap(install.getWidth(), install.getHeight(), Bitmap.Config.ARGB_8888);
        install.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void startsWithTheScreenAndItsViews() {
        start();
        for (int id : new int[] {R.id.iv_bg_blur, R.id.scrollView, R.id.description, R.id.install, R.id.finger,
                R.id.rlPreview, R.id.keyboard_screenshot}) {
            assertNotNull(view.findViewById(id));
        }
    }

    @Test
    public void showsWallpaperInPreviewAndBlurredBehind() throws Exception {
        // As a launch does on a device, Glide's result waits until the window is attached
        int barrier = Looper.getMainLooper().getQueue().postSyncBarrier();
        start();
        Looper.getMainLooper().getQueue().removeSyncBarrier(barrier);
        ImageView screenshot = view.findViewById(R.id.keyboard_screenshot);
        ImageView blur = view.findViewById(R.id.iv_bg_blur);
        // Polls up to 500 times with 20 ms sleeps, ending once both images have a drawable; if
        // time runs out, the casts below fail.
        for (int i = 0; i < 500 && (screenshot.getDrawable() == null || blur.getDrawable() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Expects a decodable wallpaper.jpg in the app's external files folder.
        assertNotNull(BitmapFactory.decodeFile(new File(activity.getExternalFilesDir(null), "wallpaper.jpg").getPath()));
        Bitmap shown = ((BitmapDrawable) screenshot.getDrawable()).getBitmap();
        Bitmap blurred = ((BitmapDrawable) blur.getDrawable()).getBitmap();
        // The blurred image must be a separate bitmap of the same width.
        assertNotEquals(shown, blurred);
        assertEquals(shown.getWidth(), blurred.getWidth());

        // The start command's picture of the screen
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the test throws if no target folder
        // exists there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void centresPreviewBelowButtonOrScrollsButtonIntoView() {
        start();
        ViewGroup.MarginLayoutParams preview = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.rlPreview).getLayoutParams();
        assertTrue(preview.topMargin > 0);
        // The preview sits midway in the space below the button: with a height of 1000 and a
        // button bottom of 400, the margin is 300.
        assertEquals((view.getHeight() - install.getBottom()) / 2, preview.topMargin);

        // About 4000 characters push the button below the view; idle lets the text lay out before
        // updateLayout measures it.
        view.setInstallDescription("A long description. ".repeat(200));
        shadowOf(Looper.getMainLooper()).idle();
        view.updateLayout();
        int overflow = install.getBottom() - view.getHeight();
        assertTrue(overflow > 0);
        // The scroll equals the overflow exactly, bringing the button's bottom to the view's
        // bottom, and the preview margin drops to 0.
        assertEquals(overflow, view.findViewById(R.id.scrollView).getScrollY());
        assertEquals(0, preview.topMargin);
    }

    @Test
    public void showsOnlyANonEmptyDescription() {
        start();
        TextView description = view.findViewById(R.id.description);
        // Empty and null keep a hidden description hidden, and an empty string after real text
        // leaves that text showing.
        view.setInstallDescription("");
        view.setInstallDescription(null);
        assertEquals(View.GONE, description.getVisibility());
        view.setInstallDescription("Tap to install");
        view.setInstallDescription("");
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Tap to install", description.getText().toString());
    }

    @Test
    public void clicksReachTheListenersThatNullDoesNotClear() {
        start();
        List<View> clicked = new ArrayList<>();
        view.setOnInstallListener(clicked::add);
        view.setOnPreviewInstallListener(clicked::add);
        // Passing null keeps the earlier listeners, so both clicks below are still recorded.
        view.setOnInstallListener(null);
        view.setOnPreviewInstallListener(null);
        View preview = view.findViewById(R.id.rlPreview);
        install.performClick();
        preview.performClick();
        // The list comparison checks both the order of the clicks and which views were passed.
        assertEquals(List.of(install, preview), clicked);
    }

    @Test
    public void fingerMovesAndButtonRipplesAtEachRepeat() {
        startPaused();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) finger.getLayoutParams();
        ViewGroup.MarginLayoutParams button = (ViewGroup.MarginLayoutParams) install.getLayoutParams();
        assertEquals(View.VISIBLE, finger.getVisibility());
        // The finger starts at three quarters of the width, level with the button's vertical
        // centre.
        assertEquals(view.getWidth() * 3 / 4, params.leftMargin);
        assertEquals(button.height / 2 + button.topMargin, params.topMargin);

        // The finger's start point in the button's coordinates, where a ripple is expected to
        // appear.
        int x = finger.getLeft() - install.getLeft();
        int y = finger.getTop() - install.getTop();
        advance(600);
        assertTrue(finger.getTranslationX() < 0);
        // After 600 ms the pixel under that point still matches a corner pixel, so no ripple is
        // there yet; 600 ms later it differs.
        assertEquals(installPixel(2, 2), installPixel(x, y));
        advance(600);
        assertNotEquals(installPixel(2, 2), installPixel(x, y));
    }

    @Test
    public void stopFingerHoldsItAndRestartStartsOver() {
        startPaused();
        advance(500);
        view.stopFinger();
        float stopped = finger.getTranslationX();
        advance(300);
        // stopFinger freezes the translation, which stays exact (delta 0) after 300 ms more.
        assertEquals(stopped, finger.getTranslationX(), 0);
        view.restart();
        // restart puts the finger back at zero at once, and it then moves again.
        assertEquals(0, finger.getTranslationX(), 0);
        advance(500);
        assertTrue(finger.getTranslationX() < 0);
    }

    @Test
    public void restartAfterDetachAndAttachDoesNotCrash() {
        startPaused();
        view.restart();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        view.restart();
        // Passes only if nothing throws while frames run after restarting across a detach and
        // reattach.
        advance(1100);
    }
}
