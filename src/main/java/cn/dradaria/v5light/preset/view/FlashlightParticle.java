/*
 * A white circle whose position follows the displacement formula on each update and whose opacity
 * drifts toward a new random target every five updates, scaled by a mask value the system sets.
 */
package cn.dradaria.v5light.preset.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class FlashlightParticle extends AbsParticle{
    int mRadius = 0;
    private int mCount = 0;
    private Random mRandom = new Random();
    /**
     * Starts between 80 and 89; each later target is a random fraction of this value.
     */
    private int mStartAlpha = (int) (mRandom.nextFloat() * 10) + 80;
    private int mAlpha = mStartAlpha;
    private float mAddAlpha = 0;
    float mMaskAlpha;
    private Paint mPaint = new Paint();

    public FlashlightParticle() {
        mPaint.setColor(Color.WHITE);
    }

    @Override
    public void update(float time) {
        mX += mVelocityX * time + mAccelerationX * time * time / 2;
        mY += mVelocityY * time + mAccelerationY * time * time / 2;
        mCount++;
        // Compound assignment truncates to int; e.g. alpha 85 with a step of -10.2 becomes 74.
        mAlpha += mAddAlpha;
        if (mCount >= 5) {
            mCount = 0;
            float endAlpha = mStartAlpha * mRandom.nextFloat();
            mAddAlpha = (endAlpha - mAlpha) / 5;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setAlpha((int) (mAlpha * mMaskAlpha));
        canvas.drawCircle(mX, mY, mRadius, mPaint);
    }

}
