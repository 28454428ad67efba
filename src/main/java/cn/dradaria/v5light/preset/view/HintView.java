/*
 * Shows a swipe-up hint: a label whose light band is re-shaded every frame, a faint white circle
 * on the bottom edge that grows as the user drags up, and a second label that fades in once the
 * hint fires. onLayout fixes where the text and circle sit, onTouchEvent turns the drag into
 * mCircleRadius and mScaleAlpha, and onDraw paints from those shared fields. Releasing after a
 * drag of MAX_CIRCLE_RADIUS dp fires the hint once: the circle expands and fades, the listener is
 * told, the sweep stops and the second label lights up. startScanText must be called for the first
 * label to get its moving band.
 */
package cn.dradaria.v5light.preset.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import cn.dradaria.v5light.preset.R;

public class HintView extends View {
    private int viewWidth = 0;
    private int viewHeight = 0;
    // 进度条的画笔
    private Paint mCirclePaint;
    /**
     * Runs the per-frame loop that rebuilds the first label's shader from the animator values.
     */
    private ScanTextControl mScanTextControl;
    // flingUp提示文字
    private Paint mTextFlingPaint;
    private String mFlingText;
    private Paint mTextFlingOnPaint;
    /**
     * Text size in px, used as the unit for the gradient's span above and below the baseline.
     */
    private float mTextHeight;

    private String mFlingOnText;
    /**
     * Distance of the text baseline above the bottom edge, in dp.
     */
    private static final int INIT_TEXT_Y_DP = 21;
    private int mFlingTextY;
    private int mFlingTextX;
    /**
     * Y at ACTION_DOWN; moves are measured against it, so mDeltaY is the whole drag, not a step.
     */
    private float mLastY = 0f;
    private float mCurrentY = 0f;
    // 上滑的距离
    private int mDeltaY = 0;
    /**
     * In px; 0 means onDraw skips the circle.
     */
    private int mCircleRadius = 0;
    /**
     * Set in onLayout to the bottom centre, so only the circle's upper half lies inside the view.
     */
    private int mCircleX = 0;
    private int mCircleY = 0;
    private LinearGradient mLinearGradient;
    private ValueAnimator mCircleAnim;
    private ValueAnimator mAlphaAnimator;
    private ValueAnimator mGradientAnimator;
    private ValueAnimator mTextOnAlphaAnim;
    private static final long CIRCLE_ANIM_DURATION = 400;
    /**
     * Both the drag cap and the release threshold, in dp.
     */
    private static final int MAX_CIRCLE_RADIUS = 80;
    /**
     * Alpha on the 0 to 255 scale, the circle's resting opacity.
     */
    private static final int MAX_CIRCLE_ALPHA = 26;
    private float mDensity = 0f;
    private float mScaledDensity = 0f;
    /**
     * With MAX_CIRCLE_RADIUS, sets how far the circle grows after the hint fires.
     */
    private static final int OVERSHOOT_CIRCLE_RADIUS = 162;
    /**
     * Set on a firing release and never cleared in this class, so after that the view refuses new
     * gestures.
     */
    private boolean mIsTriggered = false;
    private OnChangeListener mListener = null;
    /**
     * Only the alpha byte of each entry is used, since setColorAlpha forces the colour to white;
     * the middle stop is the brighter band.
     */
    private final int[] mColors = {0x4cffffff, 0x4cffffff, 0x73ffffff, 0x4cffffff, 0x4cffffff,};
    /** 真正用来显示的颜色 */
    private int[] mColorsEx = new int[mColors.length];
    /**
     * Gradient stop offsets, rewritten on each frame by setHorizontalGradient.
     */
    private float[] mPositions = new float[mColors.length];
    /**
     * Sweep progress from 0 to 1, driven by mGradientAnimator.
     */
    private float mGradientPosition = 0.0f;
    /**
     * 1 at rest and 0 at full drag, so the first label fades out as the circle grows.
     */
    private float mScaleAlpha = 1.0f;
    private float mLightOnAlpha = 0.0f;
    /**
     * Fade-in factor of the sweep; stopAlphaAnimation sets it to 0, which hides the first label.
     */
    private float mAlpha = 1.0f;

    /**
     * The only call in this class passes true, on a firing release.
     */
    public interface OnChangeListener {
        void onChange(HintView v, boolean b);
    }

    public HintView(Context context) {
        this(context, null);
    }

    public HintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Density and scaledDensity must be read before any dp or sp conversion, so mTextHeight and
     * the paints are set up after them.
     */
    private void init(Context context) {
        mFlingTextX = 0;
        mFlingTextY = 0;
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setAlpha(MAX_CIRCLE_ALPHA);
        mTextFlingPaint = new Paint();
        initPaint(mTextFlingPaint);
        mTextFlingOnPaint = new Paint();
        initPaint(mTextFlingOnPaint);
        mFlingText = context.getResources().getString(R.string.keepon);
        mFlingOnText = context.getResources().getString(R.string.allkeepon);
        mTextHeight = spToPx(16f);
        mScanTextControl = new ScanTextControl();
    }

    /**
     * reset() clears any earlier state; centre alignment makes mFlingTextX the middle of the text.
     */
    private void initPaint(Paint textPaint) {
        textPaint.reset();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(4f);
        textPaint.setTextSize(spToPx(16f));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The lit label is drawn over the same spot after the first label, and the circle is drawn
     * last, on top of both.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mScaleAlpha > 0.0f && mAlpha > 0.0f) {
            canvas.drawText(mFlingText, mFlingTextX, mFlingTextY, mTextFlingPaint);
        }
        if (mLightOnAlpha > 0.0f) {
            canvas.drawText(mFlingOnText, mFlingTextX, mFlingTextY, mTextFlingOnPaint);
        }
        if (mCircleRadius > 0) {
            drawCircle(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start point of the drag.
                mLastY = event.getY();
                // Once mIsTriggered is set, returning false turns down the gesture, so MOVE and UP
                // never arrive again. This early return also skips invalidate() and super.
                return !mIsTriggered;
            case MotionEvent.ACTION_MOVE:
                mCurrentY = event.getY();
                // Down at y=500 and moving to y=380 gives -120; downward drags are clamped to 0,
                // so they never grow the circle.
                mDeltaY = (int) (mCurrentY - mLastY);
                if (mDeltaY > 0) {
                    mDeltaY = 0;
                }
                // At density 2 the cap is 160 px: a delta of -200 gives radius 160 and mScaleAlpha
                // 0, and -80 gives radius 80 and mScaleAlpha 0.5.
                if (Math.abs(mDeltaY) > dpToPx(MAX_CIRCLE_RADIUS)) {
                    mCircleRadius = dpToPx(MAX_CIRCLE_RADIUS);
                } else {
                    mCircleRadius = Math.abs(mDeltaY);
                }
                mScaleAlpha = 1.0f - ((float) mCircleRadius / dpToPx(MAX_CIRCLE_RADIUS));
                break;
            case MotionEvent.ACTION_UP:
                // The threshold is the same 160 px at density 2, so a drag of exactly -160 fires.
                if (mDeltaY <= -dpToPx(MAX_CIRCLE_RADIUS)) {
                    startCircleMaxAnim(dpToPx(MAX_CIRCLE_RADIUS), dpToPx(OVERSHOOT_CIRCLE_RADIUS), MAX_CIRCLE_ALPHA, 0);
                    mIsTriggered = true;
                    // mListener is called without a null check, so setOnChangeListener must be
                    // called before a full swipe can be released.
                    mListener.onChange(HintView.this, true);
                    stopScanText();
                    startFlingOnTextAnim();
                } else if (mDeltaY < 0 && mDeltaY > -dpToPx(MAX_CIRCLE_RADIUS)) {
                    startCircleMinAnim(mCircleRadius, 0, mCirclePaint.getAlpha(), MAX_CIRCLE_ALPHA);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the circle shrinks back without triggering.
                startCircleMinAnim(mCircleRadius, 0, mCirclePaint.getAlpha(), MAX_CIRCLE_ALPHA);
                break;
        }
        invalidate();
        return super.onTouchEvent(event);
    }

    /**
     * 绘制圆形的图案
     *
     * @param canvas 画板
     */
    private void drawCircle(Canvas canvas) {
        canvas.drawCircle(mCircleX, mCircleY, mCircleRadius, mCirclePaint);
    }

    /**
     * 开始提示文字发光的动画
     */
    private void startFlingOnTextAnim() {
        mTextOnAlphaAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
        mTextOnAlphaAnim.setDuration(150);
        mTextOnAlphaAnim.setInterpolator(new LinearInterpolator());
        mTextOnAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLightOnAlpha = (Float) animation.getAnimatedValue();
                mTextFlingOnPaint.setAlpha((int) (255 * mLightOnAlpha));
                invalidate();
            }
        });
        mTextOnAlphaAnim.start();
    }

    /**
     * Cancels any running circle animation so two update listeners never write the radius at once.
     * The radius starts from the cap, not from startRadius: at density 2 it runs from 160 to 160 +
     * (324 - 160) = 324 px. Alpha drops from 26 to 0, so at value 50 it is 13.
     */
    private void startCircleMaxAnim(final int startRadius, final int endRadius, final int startAlpha, final int endAlpha) {
        if (mCircleAnim != null) {
            mCircleAnim.cancel();
        }
        mCircleAnim = ValueAnimator.ofInt(0, 100);
        mCircleAnim.setDuration(CIRCLE_ANIM_DURATION);
        mCircleAnim.setInterpolator(new AccelerateInterpolator());
        mCircleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                mCircleRadius = dpToPx(MAX_CIRCLE_RADIUS) + (int) (value / 100.0f * Math.abs(endRadius - startRadius));
                float alpha = startAlpha - (value / 100.0f * Math.abs(endAlpha - startAlpha));
                if (startAlpha != endAlpha) {
                    mCirclePaint.setAlpha((int) alpha);
                }
                invalidate();
            }
        });
        mCircleAnim.start();
    }

    /**
     * Shrinks from startRadius by |endRadius - startRadius|, so with endRadius 0 a start of 100 px
     * is at 50 px when value is 50. Alpha is only written if the start and end differ, and
     * mScaleAlpha is recomputed so the first label fades back in as the circle shrinks.
     */
    private void startCircleMinAnim(final int startRadius, final int endRadius, final int startAlpha, final int endAlpha) {
        if (mCircleAnim != null) {
            mCircleAnim.cancel();
        }
        mCircleAnim = ValueAnimator.ofInt(0, 100);
        mCircleAnim.setDuration(CIRCLE_ANIM_DURATION);
        mCircleAnim.setInterpolator(new AccelerateInterpolator());
        mCircleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                mCircleRadius = Math.abs(startRadius) - (int) (value / 100.0f * Math.abs(endRadius - startRadius));
                float alpha = startAlpha - (value / 100.0f * Math.abs(endAlpha - startAlpha));
                if (startAlpha != endAlpha) {
                    mCirclePaint.setAlpha((int) alpha);
                }
                mScaleAlpha = 1.0f - ((float) mCircleRadius / dpToPx(MAX_CIRCLE_RADIUS));
                invalidate();
            }
        });
        // onAnimationEnd also runs when the animation is cancelled, so the radius and alpha are
        // reset before a newer animation writes them.
        mCircleAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCircleRadius = 0;
                mCirclePaint.setAlpha(MAX_CIRCLE_ALPHA);
            }
        });
        mCircleAnim.start();
    }

    /**
     * The text and circle positions come only from here, and setHorizontalGradient reads them, so
     * the gradient is placed wrong until the first layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        mFlingTextX = viewWidth / 2;
        mFlingTextY = viewHeight - dpToPx(INIT_TEXT_Y_DP);
        mCircleX = viewWidth / 2;
        mCircleY = viewHeight;
    }

    public void setOnChangeListener(OnChangeListener l) {
        mListener = l;
    }

    /**
     * Adding 0.5 rounds to the nearest pixel for positive values: 21 dp at density 1.5 is 31.5 +
     * 0.5, which gives 32.
     */
    private int dpToPx(float dp) {
        return (int) ((dp * mDensity) + 0.5);
    }

    /**
     * Same rounding, but uses scaledDensity so the text follows the user's font scale.
     */
    private int spToPx(float sp) {
        return (int) ((sp * mScaledDensity) + 0.5F);
    }

    /**
     * Builds a 1 s linear fade-in of mAlpha but does not start it.
     */
    private void setAlphaAnimation() {
        mAlphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mAlphaAnimator.setDuration(1000);
        mAlphaAnimator.setInterpolator(new LinearInterpolator());
        mAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mAlpha = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Builds a 1 s ease-in-out sweep of mGradientPosition but does not start it.
     */
    private void setGradientAnimation() {
        mGradientAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mGradientAnimator.setDuration(1000);
        mGradientAnimator.setInterpolator(new PathInterpolator(0.3f, 0.0f, 0.7f, 1.0f));
        mGradientAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mGradientPosition = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Replaces the animator rather than restarting it; the scan loop calls this every 2 s.
     */
    private void startTextAnimation() {
        stopGradientAnimation();
        setGradientAnimation();
        mGradientAnimator.start();
    }

    private void startAlphaAnimation() {
        stopAlphaAnimation();
        setAlphaAnimation();
        mAlphaAnimator.start();
    }

    private void stopGradientAnimation() {
        if (mGradientAnimator != null) {
            mGradientAnimator.cancel();
            mGradientAnimator = null;
        }
    }

    /**
     * mAlpha drops to 0 only if an animator existed, and then the first label stops being drawn.
     */
    private void stopAlphaAnimation() {
        if (mAlphaAnimator != null) {
            mAlphaAnimator.cancel();
            mAlphaAnimator = null;
            mAlpha = 0.0f;
        }
    }

    /**
     * Scales the colour's alpha and forces RGB to white: 0x73 (115) at factor 0.5 gives alpha 57.
     */
    private int setColorAlpha(int color, float alpha) {
        int aa = Color.alpha(color);
        return Color.argb((int) (aa * alpha), 255, 255, 255);
    }

    /**
     * The gradient runs vertically, since startX equals endX, from two text heights above the
     * baseline to 1.5 below. The band start moves from 2/3 at progress 0 to 0 at progress 1, with
     * the bright stop 1/6 and the fading stop 2/6 after it, capped at 1. At progress 0.5 the stops
     * are 0, 0.333, 0.5, 0.667 and 1.
     */
    private void setHorizontalGradient() {
        float startX = mFlingTextX;
        float startY = mFlingTextY - 2.0f * mTextHeight;
        float endX = mFlingTextX;
        float endY = mFlingTextY + 1.5f * mTextHeight;
        float pos1 = 0.6666667f;
        float pos2 = 0.0f;
        float white = 0.16666667f;
        mPositions[0] = 0.0f;
        mPositions[1] = ((pos2 - pos1) * mGradientPosition) + pos1;
        mPositions[2] = mPositions[1] + white > 1.0f ? 1.0f : (mPositions[1] + white);
        mPositions[3] = mPositions[1] + 2 * white > 1.0f ? 1.0f : (mPositions[1] + 2 * white);
        mPositions[4] = 1.0f;
        if (mAlpha > 1.0f) {
            mAlpha = 1.0f;
        }
        mColorsEx[0] = setColorAlpha(mColors[0], mAlpha * mScaleAlpha);
        mColorsEx[1] = setColorAlpha(mColors[1], mAlpha * mScaleAlpha);
        mColorsEx[2] = setColorAlpha(mColors[2], mAlpha * mScaleAlpha);
        mColorsEx[3] = setColorAlpha(mColors[3], mAlpha * mScaleAlpha);
        mColorsEx[4] = setColorAlpha(mColors[4], mAlpha * mScaleAlpha);
        // A LinearGradient's stops cannot be changed after it is built, so a new shader is made on
        // each frame.
        mLinearGradient = new LinearGradient(startX, startY, endX, endY, mColorsEx, mPositions, Shader.TileMode.REPEAT);
        mTextFlingPaint.setShader(mLinearGradient);
    }

    /**
     * A second call restarts both animators but does not add a second loop, because
     * newTimeRunnable only posts when none is running.
     */
    public void startScanText() {
        startAlphaAnimation();
        startTextAnimation();
        mScanTextControl.startScanTextRunnable();
    }

    /**
     * Ends the per-frame rebuild; the last shader stays on the paint.
     */
    public void stopScanText() {
        stopAlphaAnimation();
        stopGradientAnimation();
        mScanTextControl.stopScanTextRunnable();
    }

    /** 每隔2s重复一次sweep */
    /*
     * 0-1000 linear
     * 1000-2000 stop
     */
    private class ScanTextControl {
        /**
         * Null means no loop is running.
         */
        private Runnable mTimeRunnable = null;

        private void newTimeRunnable() {
            if (mTimeRunnable == null) {
                mTimeRunnable = new Runnable() {
                    // Taken when the runnable is built, so the first restart comes 2 s after
                    // startScanText.
                    private long lastTime = System.currentTimeMillis();
                    private long currTime;
                    @Override
                    public void run() {
                        currTime = System.currentTimeMillis();
                        setHorizontalGradient();
                        if (currTime - lastTime >= 2000) {
                            startTextAnimation();
                            lastTime = currTime;
                        }
                        // Reposting keeps the loop alive until stopScanTextRunnable removes it.
                        HintView.this.postOnAnimation(this);
                    }
                };
                HintView.this.postOnAnimation(mTimeRunnable);
            }
        }

        public void startScanTextRunnable() {
            newTimeRunnable();
        }

        public void stopScanTextRunnable() {
            if (mTimeRunnable != null) {
                // Removing the pending post ends the loop, and clearing the field lets a later
                // start build a new runnable.
                HintView.this.removeCallbacks(mTimeRunnable);
                mTimeRunnable = null;
            }
        }
    }
}
