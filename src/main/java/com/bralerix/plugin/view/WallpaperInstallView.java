/*
 * Builds a wallpaper-install screen: it shows a keyboard preview image over a blurred copy of it,
 * places the preview below the install button, and animates a finger hint whose every cycle
 * triggers a ripple on that button. Inflation wires up the child views and loads the wallpaper,
 * which is written to a file, shown through Glide and then blurred on a worker thread. The first
 * layout positions the preview and finger and starts one endlessly repeating animator.
 * RippleFingerListener links that animator to the button. Detaching clears the listener and
 * cancels the animator, and the attached flag stops late blur results from touching the view.
 */
package com.bralerix.plugin.view;

import lib.image.common.util.BlurUtils;
import lib.image.common.util.ImageFileUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.neon.candy.hearts.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private ImageView fingerView;
    private RippleTextView installButton;
    private ImageView keyboardScreenshot;
    /**
     * Set after the first onLayout so positioning runs once; setLayoutParams in layoutPreview
     * requests another layout, which would otherwise repeat it.
     */
    private boolean laidOut;
    private ValueAnimator fingerAnimator;
    private TextView descriptionView;
    private RippleFingerListener fingerListener;
    private RelativeLayout previewLayout;
    private ImageView blurBackground;
    /**
     * Read by Glide and worker-thread callbacks to skip updates once the view has left the window.
     */
    private boolean attached;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // A listener exists only after attachFingerListener ran, which needs a created animator,
        // so fingerAnimator is non-null here; the listener is removed before cancel so no callback
        // reaches its cleared fields.
        if (fingerListener != null) {
            fingerListener.setFingerView(null);
            fingerListener.setRippleButton(null);
            fingerAnimator.removeListener(fingerListener);
            fingerListener = null;
        }

        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    private void layoutPreview() {
        MarginLayoutParams params = (MarginLayoutParams) previewLayout.getLayoutParams();
        int height = getHeight();
        // Centres the preview in the space below the button, e.g. height 1920 and button bottom
        // 1200 give a top margin of 360; with bottom 2000 the value is -40, so the scroll view
        // moves by 80 and the margin becomes 0.
        int top = (height - installButton.getBottom()) / 2;
        if (top < 0) {
            // Not enough room below the button: scroll it into view instead
            ScrollView scroll = findViewById(R.id.scrollView);
            scroll.scrollTo(0, installButton.getBottom() - height);
            top = 0;
        }
        params.topMargin = top;
        previewLayout.setLayoutParams(params);
    }

    public void cancelAnimation() {
        // Cancel stops the cycle where it is; the finger stays visible and can be started again
        // through restart.
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    public void updateLayout() {
        layoutPreview();
        showFinger();
    }

    public void stopFinger() {
        cancelAnimation();
    }

    public void restart() {
        resetFingerAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Width and height are known only after layout, and both layoutPreview and showFinger
        // depend on them.
        if (!laidOut) {
            updateLayout();
            laidOut = true;
        }
    }

    private void showFinger() {
        RelativeLayout.LayoutParams fingerParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        // Places the finger below the description, offset three quarters of the view width to the
        // right (810 px for a 1080 px width) and down by half the button's layout-param height
        // plus its top margin.
        fingerParams.addRule(BELOW, R.id.description);
        MarginLayoutParams params = (MarginLayoutParams) installButton.getLayoutParams();
        fingerParams.setMargins(getWidth() * 3 / 4, params.height / 2 + params.topMargin, 0, 0);
        fingerView.setLayoutParams(fingerParams);
        fingerView.setVisibility(VISIBLE);

        // The animator is created and started only once; later calls only point the listener at
        // the current button (adding a new one after a detach) and leave the running cycle alone.
        if (fingerAnimator == null) {
            // Integer arithmetic scales the travel with screen height, e.g. 1920 px gives 15360 /
            // 1080 = 14 px.
            int distance = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
            fingerAnimator = createFingerAnimator(fingerView, distance, 1000);
            attachFingerListener(installButton);
            fingerAnimator.start();
        } else {
            attachFingerListener(installButton);
        }
    }

    // Moves the view diagonally up-left by the given distance, repeating forever
    private ValueAnimator createFingerAnimator(final View view, final int distance, int duration) {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);
        animator.setDuration(duration);
        // Each 1000 ms cycle ends in onAnimationRepeat.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * Needs fingerAnimator to exist already, because a new listener is added to it.
     */
    private void attachFingerListener(RippleTextView button) {
        if (fingerListener != null) {
            fingerListener.setRippleButton(button);
        } else {
            fingerListener = new RippleFingerListener(button, fingerView);
            fingerAnimator.addListener(fingerListener);
        }
    }

    public void setInstallDescription(CharSequence description) {
        // Null or empty text is ignored, leaving the description's earlier text and visibility as
        // they were; before onFinishInflate the call does nothing.
        if (descriptionView != null && !TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored, so an existing click listener cannot be cleared through this
        // method.
        if (listener == null) {
            return;
        }

        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        descriptionView = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);

        // cacheWallpaper runs on the calling thread here, decoding and saving the image before
        // Glide is asked to load it.
        loadWallpaper();
    }

    public void loadWallpaper() {
        Glide.with(getContext()).load(cacheWallpaper(getContext())).asBitmap().listener(new RequestListener<File, Bitmap>() {
            @Override
            public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure on the target itself.
                return false;
            }

            @Override
            public boolean onResourceReady(final Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Glide has already been told to put the bitmap into keyboardScreenshot; the blur
                // is only an extra step and is skipped once detached.
                if (attached) {
                    applyBlurredBackground(resource);
                }
                return false;
            }
        }).into(keyboardScreenshot);
    }

    // Blurs the bitmap off the UI thread, then shows it as the background if still attached
    private void applyBlurredBackground(final Bitmap source) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BlurUtils.blur(source, 25);
                    // attached is checked again on the UI thread, because the view can detach
                    // between posting and running; any failure in the blur leaves the background
                    // unchanged.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        // The thread ends once the blur is done
        executor.shutdown();
    }

    private int findWallpaperResource(Resources res, String packageName) {
        try {
            // getIdentifier returns 0 when the package has no drawable with that name, so the
            // local keyboard background is used instead.
            int id = res.getIdentifier("wallpaper", "drawable", packageName);
            if (id != 0) {
                return id;
            }
        } catch (Exception e) {
        }

        return R.drawable.keyboard_background;
    }

    private File cacheWallpaper(Context context) {
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the method then
            // returns null, as it does when saving fails or anything throws.
            File file = context.getExternalFilesDir(null);
            if (file == null) {
                return null;
            }
            Resources res = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, findWallpaperResource(res, context.getPackageName()));
            // The same file name is used on every call, so each load writes over the earlier copy.
            file = new File(file, "wallpaper.jpg");
            boolean success = ImageFileUtils.saveBitmap(bitmap, file);
            return success ? file : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Static, so it keeps no reference to the enclosing view; its button and finger fields are
     * cleared on detach.
     */
    public static class RippleFingerListener extends AnimatorListenerAdapter {
        RippleTextView button;
        ImageView finger;

        public RippleFingerListener(RippleTextView button, ImageView finger) {
            this.button = button;
            this.finger = finger;
        }

        public void setFingerView(ImageView finger) {
            this.finger = finger;
        }

        public void setRippleButton(RippleTextView button) {
            // The old button's ripple is stopped before the swap, even when the same button is
            // passed again.
            if (this.button != null) {
                this.button.stopRipple();
            }
            this.button = button;
        }

        // Starts a ripple on the button at the finger's position relative to it
        @Override
        public void onAnimationRepeat(Animator animation) {
            // getLeft and getTop ignore the animated translation, so the ripple is placed at the
            // finger's resting position, e.g. finger left 810 and button left 60 give x 750.
            button.startRipple(finger.getLeft() - button.getLeft(), finger.getTop() - button.getTop());
        }
    }

    public void resetFingerAnimation() {
        // showFinger makes sure the animator exists; cancel and start then replay it from its
        // start values even if it was already running.
        showFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }
}
