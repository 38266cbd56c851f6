/*
 * A custom view that draws a right triangle rising from left to right, and fills the part left of
 * the current progress as a smaller triangle. It acts as a seek bar from 0 to maxProgress. Touches
 * are accepted only while enable is true. Each one maps its x position to progress, clamps the
 * value, tells the listener and redraws. The drawing size comes from the triangle width and height
 * attributes, which default to 200 by 100 dp, not from the measured layout size.
 */
package com.dalvito.rtdrive;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TriangleSeekBar extends View {

    /**
     * While false, onTouchEvent returns false and touches are not consumed. setProgress still
     * works.
     */
    public boolean enable = false;
    
    private Paint trianglePaint;
    private Paint progressPaint;
    private OnTriangleSeekBarChangeListener listener;

    /**
     * These are the drawing size in pixels. They stay zero until onSizeChanged or a triangle
     * setter copies the triangle dimensions into them.
     */
    private int height;
    private int width;

    private float triangleWidth;
    private float triangleHeight;

    private int progress = 0;
    private int maxProgress = 100;

    public TriangleSeekBar(Context context) {
        super(context);
        init(null);
    }

    public TriangleSeekBar(Context context,
                           AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TriangleSeekBar(Context context,
                           AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

    	trianglePaint = new Paint();
        trianglePaint.setColor(getResources().getColor(R.color.mcpa_green3));
        trianglePaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.mcpa_green));
        progressPaint.setStyle(Paint.Style.FILL);        
        
        if (attrs != null) {
            // getDimension returns pixels. The finally block recycles the array even if a read
            // throws.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TriangleSeekBar);

            try {
                triangleWidth = typedArray.getDimension(R.styleable.TriangleSeekBar_triangle_width, dpToPx(200));
                triangleHeight = typedArray.getDimension(R.styleable.TriangleSeekBar_triangle_height, dpToPx(100));
            } finally {
                typedArray.recycle();
            }

        } else {
            triangleWidth = dpToPx(200);
            triangleHeight = dpToPx(100);
        }
    }

    private float dpToPx(float dp) {
        // For example, 200 dp at density 2.0 gives 400 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w,
                                 int h,
                                 int oldw,
                                 int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawing size is taken from the triangle dimensions, not from w and h. It is
        // refreshed here and by the two triangle setters.
        width = (int) triangleWidth;
        height = (int) triangleHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = getTrianglePath(width, height);
        // The full triangle is drawn first so the progress fill paints over it.
        canvas.drawPath(path, trianglePaint);
        Path progressPath = getProgressPath(calculateProgressWidth(), height);
        canvas.drawPath(progressPath, progressPaint);
    }

    /**
     * The vertices are bottom-left (0,h), top-right (w,0) and bottom-right (w,h), so the slanted
     * edge climbs to the right.
     */
    private Path getTrianglePath(int width,
                                 int height) {
        Path path = new Path();
        path.moveTo(0, height);
        path.lineTo(width, 0);
        path.lineTo(width, height);
        path.close();
        return path;
    }

    private Path getProgressPath(float progress,
                                 int height) {
        Path path = new Path();
        path.moveTo(0, height);
        // The tip sits on the slanted edge at y = h − (x/w)·h. For example, with w=400, h=200 and
        // x=100, y is 150.
        path.lineTo(progress, height - ((progress / width) * height));
        path.lineTo(progress, height);
        path.close();
        return path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	if (enable == true) {
    		        
	        int action = event.getAction();
	        switch (action) {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_MOVE:
	                float currentPosition = event.getX();
	                // For example, with width 400 and max 100, a touch at x=130 gives 32.5, which
	                // the cast truncates to 32. Touches left of 0 or past the width clamp to 0 or
	                // maxProgress.
	                progress = (int) ((currentPosition / width) * maxProgress);
	                if (progress <= 0) {
	                    progress = 0;
	                } else if (progress >= maxProgress) {
	                    progress = maxProgress;
	                }
	                if (listener != null) {
	                    listener.onTriangleProgressChanged(progress);
	                }
	                invalidate();
	                break;
	
	            default:
	                // Other actions, such as ACTION_UP, go to View's default handling and return
	                // its result.
	                return super.onTouchEvent(event);
	        }
    	} else {
    		return false;
    	}

        // Consuming ACTION_DOWN keeps the following MOVE events coming to this view.
        return true;
    }

    /**
     * Neither clamps the value nor notifies the listener. Only touch input does that.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setTriangleWidth(float triangleWidth) {
        this.triangleWidth = triangleWidth;
        // width is updated right away, so the next draw uses it without waiting for onSizeChanged.
        width = (int) triangleWidth;
        requestLayout();
        invalidate();
    }

    public void setTriangleHeight(float triangleHeight) {
        this.triangleHeight = triangleHeight;
        height = (int) triangleHeight;
        requestLayout();
        invalidate();
    }

    private float calculateProgressWidth() {
        // The float cast avoids integer division. For example, progress 25 with max 100 and width
        // 400 gives 100 px, while int division would give 0.
        return ((float) progress / maxProgress) * width;
    }

    public interface OnTriangleSeekBarChangeListener {

        /**
         * Called with the clamped value on each ACTION_DOWN and ACTION_MOVE while enabled.
         */
        void onTriangleProgressChanged(int progress);

    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public int getProgress() {
        return progress;
    }

    public float getTriangleHeight() {
        return triangleHeight;
    }

    public float getTriangleWidth() {
        return triangleWidth;
    }

    public void setOnSeekBarChangeListener(OnTriangleSeekBarChangeListener listener) {
        this.listener = listener;
    }

}
