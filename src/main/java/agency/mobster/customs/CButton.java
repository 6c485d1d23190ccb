/*
 * A countdown close button. show() makes the frame visible and, after the configured number of
 * seconds, reveals a close image; a click on it is passed to the banner close listener. With
 * animation on, a ring drawn by the inner ProgressBarDrawer fills over the same time while a text
 * view counts down the seconds left. Without animation, the image simply appears after the delay.
 * Duration, image, listener and animation flag must be set before show(), which reads them when it
 * runs. Delayed work is posted to a main-looper Handler.
 */
package agency.mobster.customs;

import agency.mobster.interfaces.OnBannerCloseListener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CButton extends FrameLayout implements View.OnClickListener{

    private Context context;
    private ImageView imageView;
    private TextView textView;

    private Looper looper;
    private Handler handler;

    private OnBannerCloseListener bannerCloseListener;
    private ProgressBarDrawer drawer;
    private int duration;
    private boolean useAnimation;
    /**
     * STEP times 100 is 360, so a progress fraction of 1 becomes a full circle of sweep degrees.
     */
    private final float STEP = 3.6f;

    public CButton(Context context) {
        super(context);

        this.context = context;
        looper = Looper.getMainLooper();
        handler = new Handler(looper);

        // Starts hidden; show() is what makes the button visible.
        setVisibility(GONE);

        // creating progress bar drawer
        drawer = new ProgressBarDrawer(context);
        drawer.setVisibility(INVISIBLE);
        addView(drawer);
        // addView created default FrameLayout params for each child, which are cast and edited in
        // place. All three children are centred; the drawer and text wrap their content, and the
        // image keeps the default size.
        LayoutParams lp = (LayoutParams)drawer.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        // text presentation of time
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTextColor(Color.WHITE);
        addView(textView);
        lp = (LayoutParams)textView.getLayoutParams();
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        // creating close button image and attach click listener
        imageView = new ImageView(context);
        imageView.setVisibility(INVISIBLE);
        imageView.setOnClickListener(this);
        addView(imageView);
        lp = (LayoutParams)imageView.getLayoutParams();
        lp.gravity = Gravity.CENTER;

    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setButtonImageSource(int id) {
        if (imageView != null)
        imageView.setImageResource(id);
    }

    public void setButtonCloseListener (OnBannerCloseListener bannerCloseListener) {
        this.bannerCloseListener = bannerCloseListener;
    }

    public void setUseAnimation(boolean value) {
        useAnimation = value;
    }

    public void show() {

        // In animated mode the ring and the posted runnable both run for duration seconds. With
        // duration 3, the ring fills over 3000 ms, and the image is shown by whichever comes
        // first: the animator's end callback or the runnable at 3000 ms.
        if (useAnimation) {
            // negative duration falls back to 2 seconds
            duration = duration < 0 ? 2 : duration;

            // check visibility of button and progressbar
            imageView.setVisibility(INVISIBLE);
            textView.setVisibility(VISIBLE);
            drawer.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            // starting animation
            drawer.progressAnimate();

            // run posted action after delay duration
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stop the progress animator
                    drawer.dispose();
                    // triggered when animation ended
                    onProgressFinished();
                }
            }, duration * 1000);
        } else {
            drawer.setVisibility(INVISIBLE);
            textView.setVisibility(INVISIBLE);
            imageView.setVisibility(INVISIBLE);
            setVisibility(VISIBLE);
            // Without animation, zero shows the image on the next main-loop pass and a positive
            // value shows it after that many seconds. A negative value hides the whole button, so
            // no close image ever appears.
            if (duration == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(VISIBLE);
                    }
                });
            } else if (duration > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(VISIBLE);
                    }
                }, duration *1000);
            } else setVisibility(GONE);
        }

    }

    /**
     * Hides the ring and reveals the close image; it is called from the posted runnable and from
     * the animator's end and cancel callbacks.
     */
    private void onProgressFinished() {
        if (drawer != null) {
            drawer.setVisibility(GONE);
            drawer.clearAnimation();
        }
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The close image is the view this object was registered on in the constructor, so a click
        // here is a tap on it.
        if (bannerCloseListener != null && v != null)
            bannerCloseListener.onBannerClose();
    }

    /**
     * Draws a translucent black disc with a white arc on top. The arc starts at 270 degrees, the
     * top of the circle, and its sweep grows from 0 to 360 degrees.
     */
    private final class ProgressBarDrawer extends View {

        private Paint paint;
        private Paint bg_paint;
        private RectF rect;

        // radius of circle
        private int RADIUS;
        // X coordinate of center
        private int CENTER_X;
        // Y coordinate of center
        private int CENTER_Y;
        private int START;
        private int END;
        // start animated angle of progress
        private final float startAngle = 270f;

        private float indSweep;
        // width of stroke
        private float STROKE_WIDTH = 10f;
        private ValueAnimator frontEndExtend;

        public ProgressBarDrawer(Context context) {
            super(context);
            rect = new RectF();

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(STROKE_WIDTH);
            paint.setStrokeCap(Paint.Cap.BUTT);

            bg_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg_paint.setColor(Color.BLACK);
            bg_paint.setAlpha(150);
            bg_paint.setStyle(Paint.Style.FILL);

            indSweep = 0;
        }

        protected void dispose() {
            if (frontEndExtend != null) {
                frontEndExtend.removeAllListeners();
                frontEndExtend.cancel();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            animateButton(canvas);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            animateButton(canvas);
        }

        private void animateButton(Canvas canvas) {

            canvas.drawCircle(CENTER_X, CENTER_Y, RADIUS, bg_paint);
            canvas.drawArc(rect, startAngle, indSweep, false, paint);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            // Geometry is recomputed on each layout from the view's own size. Example: a 100 by
            // 100 view gives centre (50, 50), radius 50 and stroke width 2.5. START is then
            // (int)(10 + 1.25) = 11 and END is 100 − 11 = 89, so the arc's square runs from 11 to
            // 89.
            CENTER_X = getWidth() /2;
            CENTER_Y = getHeight() /2;

            RADIUS = Math.min(CENTER_X, CENTER_Y);
            STROKE_WIDTH = RADIUS * 0.05f;

            float add = STROKE_WIDTH / 2f;
            START = (int) (RADIUS * 0.2f + add);
            END = RADIUS * 2 - START;

            rect.left = START;
            rect.top = START;
            rect.right = END;
            rect.bottom = END;
            super.onLayout(changed, left, top, right, bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Any earlier animator is cancelled first, with its listeners detached so the cancel does
         * not trigger onProgressFinished.
         */
        private void progressAnimate () {
            if (frontEndExtend != null) {
                frontEndExtend.removeAllListeners();
                frontEndExtend.cancel();
            }
            frontEndExtend = ValueAnimator.ofInt(0, 360);
            frontEndExtend.setDuration(duration * 1000);
            frontEndExtend.setRepeatCount(0);
            frontEndExtend.setInterpolator(new LinearInterpolator());
            frontEndExtend.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator va) {
                    // The sweep comes from elapsed play time, not from the animated 0–360 value.
                    // With duration 4, at 1000 ms the fraction is 0.25 and the sweep is 0.25 × 100
                    // × 3.6 = 90 degrees. The label shows whole seconds left: 4 − 1000/1000 = 3.
                    float value = (float) va.getCurrentPlayTime() / (float)va.getDuration();
                    indSweep = value * 100f * STEP;
                    invalidate();
                    String text = String.valueOf(duration - va.getCurrentPlayTime() / 1000);
                    if (textView.getText() != text) {
                        textView.setText(text);
                    }
                }
            });
            frontEndExtend.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // End and cancel both detach and cancel the animator, then reveal the close
                    // image.
                    if (frontEndExtend != null) {
                        frontEndExtend.removeAllListeners();
                        frontEndExtend.cancel();
                    }
                    onProgressFinished();
                    super.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (frontEndExtend != null) {
                        frontEndExtend.removeAllListeners();
                        frontEndExtend.cancel();
                    }
                    onProgressFinished();
                    super.onAnimationCancel(animation);
                }
            });
            frontEndExtend.start();
        }
    }
}
