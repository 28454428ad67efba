/*
 * Contract for a particle system that emits particles, advances them by elapsed seconds, and draws
 * them.
 */
package cn.dradaria.v5light.preset.view;

import android.graphics.Canvas;

public abstract class AbsParticleSystem {

    public abstract void emit(int howManyParticles);

    public abstract void update(float time);

    public abstract void draw(Canvas canvas);
}
