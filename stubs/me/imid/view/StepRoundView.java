// Replacement for the me.imid.view custom views (not published): a ring that shows a value
// against a maximum, with a title, the value and two lines of text in the middle. While a
// measurement runs (startTest to endTest) a segment turns round the ring.
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Every set method ends in show, which clamps value over max to a fraction from 0 to 1 (0 when max
 * is not positive), looks up the title and colour resources, and redraws. onDraw sizes everything
 * from the smaller side of the view: a faint full ring, then either an arc filled from twelve
 * o'clock or, while testing, a 45-degree segment that testFrame moves 10 degrees every 50 ms until
 * endTest.
 */
public class StepRoundView extends View {
    private static final long TEST_FRAME_MILLIS = 50;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float fraction;
    private String title = "";
    private String valueText = "";
    private String line1 = "";
    private String line2 = "";
    private int color = Color.WHITE;
    private boolean testing;
    private int testAngle;

    private final Runnable testFrame = new Runnable() {
        @Override
        public void run() {
            if (testing) {
                testAngle = (testAngle + 10) % 360;
                invalidate();
                postDelayed(this, TEST_FRAME_MILLIS);
            }
        }
    };

    public StepRoundView(Context context) {
        super(context);
    }

    public StepRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StepRoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Kind 14, body temperature, comes in tenths of a degree and shows in degrees. */
    public void setProgcess(int kind, int value, int max, int titleRes, String line1, String line2, int colorRes) {
        show(kind == 14 ? value / 10 : value, max, titleRes, kind == 14 ? String.valueOf(value / 10f) : String.valueOf(value),
                line1, line2, colorRes);
    }

    /** The value is text such as "120/80" or "97%"; its first number fills the ring. */
    public void setBloodPressureProgcess(int kind, String valueText, int max, int titleRes, String unit, String line2,
            int colorRes) {
        String number = valueText.replaceAll("^\\D*(\\d*).*$", "$1");
        show(number.isEmpty() ? 0 : Integer.parseInt(number), max, titleRes, valueText, unit, line2, colorRes);
    }

    public void setDistanceProgcess(int kind, int sportFlag, int distance, String distanceText, int goal, int titleRes,
            String line1, String line2, int colorRes) {
        show(distance, goal, titleRes, distanceText, line1, line2, colorRes);
    }

    public void startTest() {
        if (!testing) {
            testing = true;
            post(testFrame);
        }
    }

    public void endTest() {
        testing = false;
        removeCallbacks(testFrame);
        invalidate();
    }

    /** true while a measurement is shown running. */
    public boolean getThreadState() {
        return testing;
    }

    private void show(int value, int max, int titleRes, String valueText, String line1, String line2, int colorRes) {
        fraction = max > 0 ? Math.max(0f, Math.min(1f, value / (float) max)) : 0f;
        title = getContext().getString(titleRes);
        this.valueText = valueText;
        this.line1 = line1 == null ? "" : line1;
        this.line2 = line2 == null ? "" : line2;
        color = getContext().getResources().getColor(colorRes, null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 16;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - size / 2 + stroke, cy - size / 2 + stroke, cx + size / 2 - stroke, cy + size / 2 - stroke);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(color);
        if (testing) {
            canvas.drawArc(oval, testAngle - 90, 45, false, ringPaint);
        } else {
            canvas.drawArc(oval, -90, 360 * fraction, false, ringPaint);
        }

        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(size / 12);
        canvas.drawText(title, cx, cy - size / 6, textPaint);
        canvas.drawText(line1, cx, cy + size / 6, textPaint);
        canvas.drawText(line2, cx, cy + size / 6 + size / 10, textPaint);
        textPaint.setTextSize(size / 6);
        canvas.drawText(valueText, cx, cy + size / 16, textPaint);
    }
}
