/*
 * Small stand-in for the GaugeView library (org.codeandmagic.android.gauge), written for RTDrive
 * from its callers in MainActivity; only the members RTDrive calls.
 */
package org.codeandmagic.android.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial from 0 to rangeMax over 270 degrees, with major and minor ticks, four coloured range
 * bands and a needle at the target value. A touch reports the value under the finger.
 */
public class GaugeView extends View {

    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final int[] RANGE_COLORS = {Color.rgb(0, 160, 0), Color.rgb(230, 190, 0),
            Color.rgb(220, 0, 0), Color.rgb(120, 0, 0)};

    public interface OnTouchEventListener {
        void onValueReceived(String value);
    }

    private float targetValue = 0;
    private int divisions = 10;
    private int subdivisions = 1;
    private int rangeMax = 100;
    private int[] rangeValues = {100, 100, 100, 100};
    private OnTouchEventListener onTouchEventListener;

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bandRect = new RectF();

    public GaugeView(Context context) {
        super(context);
        init();
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        facePaint.setColor(Color.rgb(40, 40, 40));
        bandPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        needlePaint.setColor(Color.rgb(255, 120, 0));
    }

    public void setTargetValue(float value) {
        // Here the needle jumps straight to the new value at the next draw; the GaugeView library
        // instead moves it toward the target over several frames.
        targetValue = value;
        invalidate();
    }

    public void setDivisions(int divisions, int subdivisions) {
        this.divisions = divisions;
        this.subdivisions = subdivisions;
        invalidate();
    }

    public void setRangeMax(int rangeMax) {
        this.rangeMax = rangeMax;
        invalidate();
    }

    /**
     * Ends of the four bands, in order; each band starts where the one before it ended and is cut
     * at rangeMax.
     */
    public void setRangeValues(int range1, int range2, int range3, int range4) {
        rangeValues = new int[] {range1, range2, range3, range4};
        invalidate();
    }

    /** Redraws the dial after its scale changed. */
    public void DrawGaugeView() {
        invalidate();
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        onTouchEventListener = listener;
    }

    private float angleOf(float value) {
        float fraction = rangeMax > 0 ? Math.max(0, Math.min(1, value / rangeMax)) : 0;
        return START_ANGLE + SWEEP_ANGLE * fraction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.95f;
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, facePaint);

        float bandWidth = radius * 0.08f;
        bandPaint.setStrokeWidth(bandWidth);
        float bandRadius = radius * 0.85f;
        bandRect.set(cx - bandRadius, cy - bandRadius, cx + bandRadius, cy + bandRadius);
        float from = 0;
        for (int i = 0; i < rangeValues.length; i++) {
            float to = Math.min(rangeValues[i], rangeMax);
            if (to > from) {
                bandPaint.setColor(RANGE_COLORS[i]);
                canvas.drawArc(bandRect, angleOf(from), angleOf(to) - angleOf(from), false, bandPaint);
                from = to;
            }
        }

        int ticks = Math.max(1, divisions) * Math.max(1, subdivisions);
        textPaint.setTextSize(radius * 0.12f);
        for (int i = 0; i <= ticks; i++) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / ticks);
            boolean major = i % Math.max(1, subdivisions) == 0;
            float inner = radius * (major ? 0.70f : 0.76f);
            float outer = radius * 0.80f;
            tickPaint.setStrokeWidth(major ? radius * 0.02f : radius * 0.01f);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + outer * cos, cy + outer * sin, tickPaint);
            if (major) {
                float label = radius * 0.55f;
                String text = String.valueOf(Math.round((float) rangeMax * i / ticks));
                canvas.drawText(text, cx + label * cos, cy + label * sin + textPaint.getTextSize() / 3, textPaint);
            }
        }

        double needle = Math.toRadians(angleOf(targetValue));
        needlePaint.setStrokeWidth(radius * 0.03f);
        canvas.drawLine(cx, cy, cx + radius * 0.78f * (float) Math.cos(needle),
                cy + radius * 0.78f * (float) Math.sin(needle), needlePaint);
        canvas.drawCircle(cx, cy, radius * 0.06f, needlePaint);
    }

    /**
     * Reports the value at the finger's angle on the dial, 0..rangeMax, or "-1" when the finger is
     * off the dial or in the gap at its bottom.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchEventListener == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            float radius = Math.min(getWidth(), getHeight()) / 2f * 0.95f;
            String value = "-1";
            if (dx * dx + dy * dy <= radius * radius) {
                float angle = ((float) Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE + 720) % 360;
                if (angle <= SWEEP_ANGLE) {
                    value = String.valueOf(Math.round(rangeMax * angle / SWEEP_ANGLE));
                }
            }
            onTouchEventListener.onValueReceived(value);
        }
        return true;
    }
}
