/*
 * Keeps a pool of particles inside a trapezoid region and fades each one by the mask bitmap's
 * alpha at its position. setParams and setBitmap must come before emit, since placement and
 * boundary tests read the region sizes and mask. On each update every particle moves; one that
 * leaves the region is dropped and replaced by a fresh one, so the count stays constant until
 * particleCancel empties the list.
 */
package cn.dradaria.v5light.preset.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

/**
 * Control the behavior of the particles, and to determine the particle fade out,
 * in accordance with the definition of different particle area displays different densities,
 * alpha different values
 */
public class FlashlightParticleSystem extends AbsParticleSystem {

    private float mMaxEmitWidth;
    private float mEmitHeight;
    ArrayList<FlashlightParticle> mParticles = new ArrayList<FlashlightParticle>();
    Random mRandom = new Random();
    private Bitmap mMaskBitmap;
    private float mEmitLeftBottomX;
    private float mEmitLeftTopX;

    public FlashlightParticleSystem() {
        mParticles = new ArrayList<FlashlightParticle>();
        mRandom = new Random();
    }

    public void setParams(float emitTopWidth, float emitBottomWidth, float emitHeight) {
        mEmitLeftTopX = 0.0f;
        // Inset of the bottom corners from the left edge; e.g. top width 100 and bottom width 140
        // give 20.
        mEmitLeftBottomX = (emitBottomWidth - emitTopWidth) / 2;
        mMaxEmitWidth = emitTopWidth;
        mEmitHeight = emitHeight;
    }

    public void setBitmap(Bitmap bitmap) {
        mMaskBitmap = bitmap;
    }

    /**
     * Returns the alpha of the mask bitmap at the particle position,
     * or 0 when the particle is outside the emit area
     */
    private float getMaskAlpha(FlashlightParticle particle) {
        float maskAlpha = 0.0f;
        if (!isOverBoundary(particle)) {
            try {
                // Any exception here, such as coordinates outside the bitmap or a missing bitmap,
                // makes the catch leave the particle fully transparent.
                int pixel = mMaskBitmap.getPixel((int) particle.mX, (int) particle.mY);
                int alpha = Color.alpha(pixel);
                maskAlpha = alpha / 255.0f;
            } catch (Exception e) {
                maskAlpha = 0.0f;
            }

        }
        return maskAlpha;
    }

    @Override
    public void emit(int howManyParticles) {
        for (int i = 0; i < howManyParticles; i++) {
            FlashlightParticle particle = new FlashlightParticle();
            // Radius is 3 or 4 after truncation; speed is 16 to 24 per second in a random
            // direction.
            particle.mRadius = (int) (3 + mRandom.nextFloat() * 2);
            particle.mAccelerationX = 0;
            particle.mAccelerationY = -0.5f;
            particle.mX = mRandom.nextFloat() * (mMaxEmitWidth);
            particle.mY = mRandom.nextFloat() * mEmitHeight;
            // Rejection sampling redraws the point until it lies inside the region, so emission
            // needs a region with some area.
            while (isOverBoundary(particle)) {
                particle.mX = mRandom.nextFloat() * (mMaxEmitWidth);
                particle.mY = mRandom.nextFloat() * (mEmitHeight);
            }

            float angle = (float) (2 * Math.PI * mRandom.nextFloat());
            float v = 16 + 8 * mRandom.nextFloat();
            particle.mVelocityX = (float) (v * Math.cos(angle));
            particle.mVelocityY = (float) (v * Math.sin(angle));

            particle.mMaskAlpha = getMaskAlpha(particle);
            mParticles.add(particle);
        }
    }

    @Override
    public void update(float time) {

        int size = mParticles.size();
        // Walking backwards keeps removal by index from skipping an element, and particles
        // appended by emit(1) sit past i, so they are not updated this frame.
        for (int i = size - 1; i >= 0; i--) {
            FlashlightParticle particle = mParticles.get(i);
            particle.update(time);
            if (isOverBoundary(particle)) {
                mParticles.remove(i);
                emit(1);
            } else {
                particle.mMaskAlpha = getMaskAlpha(particle);
            }
        }

    }

    @Override
    public void draw(Canvas canvas) {
        for (FlashlightParticle particle : mParticles) {
            particle.draw(canvas);
        }
    }

    /**
     * Return whether the particles beyond the area of the definition
     */
    private boolean isOverBoundary(FlashlightParticle particle) {
        // The slanted sides run from (0,0) to (mEmitLeftBottomX, mEmitHeight) and mirrored from
        // the right; e.g. with inset 20 and height 200, k is 10, so point (10,50) is inside but
        // (3,50) is out because 50/3 exceeds 10.
        float k = mEmitHeight / (mEmitLeftBottomX - mEmitLeftTopX);
        return (particle.mY <= 0 || particle.mY >= mEmitHeight || particle.mX <= 0
                || particle.mX >= mMaxEmitWidth
                || !(particle.mY / particle.mX < k) || !(particle.mY
                / (mMaxEmitWidth - particle.mX) < k));
    }

    /**
     * Remove all of the particles
     */
    public void particleCancel() {
        mParticles.clear();
    }
}
