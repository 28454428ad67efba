/*
 * Draws the particle system and drives it with a per-frame loop posted on the view's animation
 * queue. Construction reads the emission region sizes and loads the mask bitmap.
 * startParticleAnimation emits particles and starts the loop, which passes elapsed seconds to the
 * system and invalidates each frame; cancelParticleAnimation removes the loop callback and clears
 * the particles. The mIsLight flag only gates drawing, so hiding leaves the loop and particle
 * movement running.
 */
package cn.dradaria.v5light.preset.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import cn.dradaria.v5light.preset.R;

/**
 * Draws the flashlight particle animation
 */
public class FlashlightParticleView extends View {

    private FlashlightParticleSystem mParticleSystem = new FlashlightParticleSystem();
    private FlashlightControl mFlashlightControl;
    private boolean mIsLight = true;

    public FlashlightParticleView(Context context) {
        super(context);
        initResources(context);
    }

    public FlashlightParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    /**
     * Sets the area in which particles are emitted and the alpha mask
     */
    private void initResources(Context context) {
        float emitTopWidth = context.getResources().getDimension(R.dimen.emit_top_width);
        float emitBottomWidth = context.getResources().getDimension(R.dimen.emit_bottom_width);
        float emitHeight = context.getResources().getDimension(R.dimen.emit_height);
        // The mask's pixel alpha later sets per-particle opacity, and its pixel coordinates are
        // matched to particle positions directly.
        Bitmap maskBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.layer_mask);
        mParticleSystem.setParams(emitTopWidth, emitBottomWidth, emitHeight);
        mParticleSystem.setBitmap(maskBitmap);
    }

    /**
     * Start particle affect runnable
     */
    public void startParticleAnimation() {
        // Each call emits 24 more particles into the same system. cancelParticleAnimation clears
        // them and stops the loop.
        mFlashlightControl = new FlashlightControl();
        mParticleSystem.emit(24);
        mIsLight = true;
        mFlashlightControl.startFlashlightRunnable();
    }

    /**
     * Stops the particle animation and removes all particles
     */
    public void cancelParticleAnimation() {
        if (null != mFlashlightControl) {
            // The callback is removed before the reference is dropped because the runnable
            // re-posts itself; nulling alone would leave it running.
            mFlashlightControl.stopFlashlightRunnable();
            mFlashlightControl = null;
        }
        if (null != mParticleSystem) {
            mParticleSystem.particleCancel();
            mIsLight = false;
        }
    }

    public void stopShowParticleAnimation() {
        mIsLight = false;
        invalidate();
    }

    public void showParticleAnimation() {
        mIsLight = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsLight && (mParticleSystem != null)) {
            mParticleSystem.draw(canvas);
        }
        super.onDraw(canvas);
    }

    /**
     * Updates the particle system and redraws the view on every animation frame
     */
    private class FlashlightControl {
        private  Runnable mTimeRunnable = null;
        private void newTimeRunnable() {
            // The guard keeps a second start on the same control from posting a duplicate loop.
            if (null == mTimeRunnable) {
                mTimeRunnable = new Runnable() {
                    // Set when the runnable is created, so the first frame's step covers the time
                    // since start.
                    private long lastTime = System.currentTimeMillis();
                    private long currTime;
    
                    @Override
                    public void run() {
                        currTime = System.currentTimeMillis();
                        // Milliseconds are converted to seconds; e.g. a 16 ms gap gives a step of
                        // 0.016.
                        mParticleSystem.update((currTime - lastTime) / 1000.0f);
                        lastTime = currTime;
                        // Re-posting after invalidate keeps the loop going once per animation
                        // frame until stopFlashlightRunnable removes it.
                        invalidate();
    
                        //set next run
                        postOnAnimation(this);
                    }
                };
                postOnAnimation(mTimeRunnable);
            }
        }

        /**
         * Start particle runnable
         */
        public void startFlashlightRunnable() {
            newTimeRunnable();
        }

        /**
         * Stop particle runnable
         */
        public void stopFlashlightRunnable() {
            if (null != mTimeRunnable) {
                removeCallbacks(mTimeRunnable);
                mTimeRunnable = null;
            }
        }

    }
}
