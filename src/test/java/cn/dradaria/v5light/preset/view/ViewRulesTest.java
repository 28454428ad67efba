/*
 * Checks two view rules without a device. FlashlightParticleSystem must keep every particle inside
 * a trapezoid emit area across repeated updates. HintView must report a change only after a finger
 * is lifted at least 80 dp above where it went down.
 */
package cn.dradaria.v5light.preset.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    @Test
    public void particlesStayInsideTheEmitArea() {
        FlashlightParticleSystem system = new FlashlightParticleSystem();
        // top edge 0..300, lower edge 50..250 at height 100
        system.setParams(300, 400, 100);
        Bitmap mask = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        // An all-white mask means every particle should take full mask alpha.
        mask.eraseColor(Color.WHITE);
        system.setBitmap(mask);
        system.emit(100);
        for (int step = 0; step < 40; step++) {
            // The count stays at 100 through 40 updates of 0.5, so the checks below apply to the
            // same set of particles at each step.
            assertEquals(100, system.mParticles.size());
            for (FlashlightParticle particle : system.mParticles) {
                // The sides move in 50 px over the 100 px height, so at y = 50 the inset is 25 and
                // x must lie between 25 and 275.
                float inset = 50 * particle.mY / 100;
                assertTrue(particle.mY > 0 && particle.mY < 100);
                assertTrue(particle.mX > inset && particle.mX < 300 - inset);
                assertEquals(1f, particle.mMaskAlpha, 0f);
            }
            system.update(0.5f);
        }

        // equal widths: a rectangle
        FlashlightParticleSystem rectangle = new FlashlightParticleSystem();
        // With both widths equal the inset is zero, so only the plain bounds apply.
        rectangle.setParams(100, 100, 50);
        rectangle.setBitmap(mask);
        rectangle.emit(50);
        for (FlashlightParticle particle : rectangle.mParticles) {
            assertTrue(particle.mX > 0 && particle.mX < 100 && particle.mY > 0 && particle.mY < 50);
        }
    }

    @Test
    public void hintFiresOnlyWhenReleasedEightyDpUp() {
        HintView hint = new HintView(RuntimeEnvironment.getApplication());
        final List<Boolean> changes = new ArrayList<>();
        hint.setOnChangeListener(new HintView.OnChangeListener() {
            @Override
            public void onChange(HintView v, boolean b) {
                changes.add(b);
            }
        });
        // Converts the 80 dp threshold to pixels for the current density.
        float px = 80 * hint.getResources().getDisplayMetrics().density;

        // One pixel short of the threshold upward, then the full distance downward: neither may
        // fire.
        drag(hint, -(px - 1));
        drag(hint, px);
        assertTrue(changes.isEmpty());
        // Exactly the threshold upward fires once, with true.
        drag(hint, -px);
        assertEquals(List.of(true), changes);
    }

    /**
     * Presses at (50, 200), then moves and lifts at 200 + dy, so a negative dy is an upward drag.
     */
    private static void drag(HintView hint, float dy) {
        hint.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 200, 0));
        hint.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 200 + dy, 0));
        hint.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 200 + dy, 0));
    }
}
