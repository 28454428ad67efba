/*
 * Base for one particle: position, velocity and acceleration fields, with subclasses supplying
 * per-frame update and drawing.
 */
package cn.dradaria.v5light.preset.view;

import android.graphics.Canvas;

public abstract class AbsParticle {
    float mX;
    float mY;
    float mVelocityX;
    float mVelocityY;
    float mAccelerationX;
    float mAccelerationY;
    boolean mIsAlive;

    public abstract void update(float time);

    public abstract void draw(Canvas canvas);
}
