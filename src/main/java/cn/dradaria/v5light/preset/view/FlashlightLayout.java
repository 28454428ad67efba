/*
 * Wraps the inflated flashlight screen. It looks up its image, hint and particle children once
 * inflation finishes, then offers calls that forward click listeners and switch those children
 * between on and off drawables. The particle child owns the animation: start and clear begin and
 * end its frame loop, while onSosFlashLight and offSosFlashLight only show or hide the particles.
 * The lock-screen pair shows the hint view and starts its scanning text, or stops it and hides the
 * view.
 */
package cn.dradaria.v5light.preset.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dradaria.v5light.preset.R;

/**
 * Flashlight view, including the main view, percussion area and other areas
 */
public class FlashlightLayout extends RelativeLayout {

    private ImageView mFlashLightImageView;
    private ImageView mFlashLightBackgroundView;
    private ImageView mPowerImageView;
    private ImageView mSosImageView;
    private HintView mHintView;
    private FlashlightParticleView mParticleView;

    public FlashlightLayout(Context context) {
        super(context);
    }

    public FlashlightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Children are found only here, so every other method depends on this having run; a layout
        // lacking one of these ids leaves that field null, and the matching call then throws a
        // NullPointerException.
        super.onFinishInflate();
        mFlashLightImageView = findViewById(R.id.flashlight);
        mFlashLightBackgroundView = findViewById(R.id.background);
        mPowerImageView = findViewById(R.id.power);
        mSosImageView = findViewById(R.id.sos);
        mParticleView = findViewById(R.id.particle);
        mHintView = findViewById(R.id.mhintview);
    }

    public void start() {
        mParticleView.startParticleAnimation();
    }

    public void setPowerOnClickListener(View.OnClickListener powerOnClickListener) {
        mPowerImageView.setOnClickListener(powerOnClickListener);
    }

    public void setSosOnClickListener(View.OnClickListener sosOnClickListener) {
        mSosImageView.setOnClickListener(sosOnClickListener);
    }

    public void setScanTextOnChangeListener(HintView.OnChangeListener scanTextOnChangeListener) {
        mHintView.setOnChangeListener(scanTextOnChangeListener);
    }

    public void onSosFlashLight() {
        // Makes the existing particles visible again; it neither emits new ones nor restarts the
        // update loop.
        mParticleView.showParticleAnimation();
        mFlashLightBackgroundView.setBackgroundResource(R.drawable.flashlight_on_background);
        mFlashLightImageView.setImageResource(R.drawable.flashlight_on);
        mPowerImageView.setBackgroundResource(R.drawable.power_on_press_state_image);
        mSosImageView.setBackgroundResource(R.drawable.sos_on_press_state_image);
    }

    public void offSosFlashLight() {
        // Hides the particles by drawing nothing, but they stay in the system and keep updating
        // while the loop runs, until clear is called.
        mParticleView.stopShowParticleAnimation();
        mFlashLightBackgroundView.setBackgroundResource(R.drawable.flashlight_off_background);
        mFlashLightImageView.setImageResource(R.drawable.flashlight_off);
        mPowerImageView.setBackgroundResource(R.drawable.power_off_press_state_image);
        mSosImageView.setBackgroundResource(R.drawable.sos_off_press_state_image);
    }

    public void openSosFlashLight() {
        mSosImageView.setImageResource(R.drawable.sos_on);
    }

    public void closeSosFlashLight() {
        mSosImageView.setImageResource(R.drawable.sos_off);
        onSosFlashLight();
    }

    public void clear() {
        mParticleView.cancelParticleAnimation();
    }

    public void openLockScreen() {
        mHintView.setVisibility(VISIBLE);
        mHintView.startScanText();
    }

    public void closeLockScreen() {
        // Scanning is stopped before the view is hidden, the reverse order of openLockScreen.
        mHintView.stopScanText();
        mHintView.setVisibility(INVISIBLE);
    }
}
