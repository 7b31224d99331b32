/*
 * Draws a ring-shaped progress indicator with a centred text label, styled by the
 * CircleProgressWithText attributes read in the constructor. onDraw draws the label first, then
 * two arcs starting at the top: the finished arc covers progress/progressMax of the circle and the
 * unfinished arc covers the rest. Paints are created lazily, and the text paint is set up again on
 * every fetch, so it can be resized to fit inside the ring. The setters set the redraw flags and
 * invalidate, and the instance with the trafficCounterProgressBar id passes on only touches that
 * land on the label.
 */
package com.cytabex.vpntube.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cytabex.vpntube.R;
import com.cytabex.vpntube.util.CommonUtils;

public class CircleProgressWithText extends View {
    private Paint unfinishedPaint;
    private Paint finishedPaint;
    private float finishedStrokeWidth;
    private float unfinishedStrokeWidth;
    private int finishedColor;
    private int unfinishedColor;

    private RectF finishedRect = new RectF();
    private RectF unfinishedRect = new RectF();
    private int progressMax = 0;
    private int progress = 0;
    private int defaultTextColor = Color.rgb(66, 145, 241);
    private int textColor;
    private float defaultTextSize;
    private float textSizeBase;
    private float infinityTextSize;
    private float configuredTextSize;
    private float textOffsetY;
    /**
     * Auto-fit measures the text at this fixed size and scales the font linearly from it.
     */
    final float referenceTextSize = 48f;
    private float defaultStrokeWidth;
    private Paint textPaint;
    private String text;
    private boolean autoFitText = false;
    private float textHorizontalPadding;
    private float textFitTolerance;
    private Rect textBounds = new Rect();
    private final int minProgress = 0;
    private Paint innerCirclePaint;
    private int innerCircleColor;
    private final int defaultFinishedColor = Color.rgb(66, 145, 241);
    private final int defaultUnfinishedColor = Color.rgb(204, 204, 204);
    /**
     * drawCenteredText skips drawing while this is false; setText sets it.
     */
    private boolean needsTextRedraw = true;
    private boolean needsArcRedraw = true;

    public CircleProgressWithText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressWithText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The defaults are converted to pixels before the attributes are read, because
        // readAttributes falls back to them.
        defaultTextSize = CommonUtils.spToPx(getResources(), 18);
        defaultStrokeWidth = CommonUtils.dpToPx(getResources(), 10);
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressWithText, defStyleAttr, 0);
        this.readAttributes(attributes);
        // A TypedArray must be recycled after use so the framework can reuse it.
        attributes.recycle();
    }

    private Paint createPaint(int color, float strokeWidth) {
        final Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setStrokeWidth(strokeWidth);
        return p;
    }

    private void drawCenteredText(Canvas canvas) {
        if(!needsTextRedraw) {
            return;
        }

        Paint paint = getTextPaint();
        // ascent is negative, so the sum is usually negative, and subtracting it lowers the
        // baseline to centre the glyphs: ascent -30 and descent 8 give -22, so a 200 px tall view
        // puts the baseline at 111.
        float textHeight = paint.descent() + paint.ascent();
        float textBaseX = (getWidth() - paint.measureText(getText())) / 2.0f;
        float textBaseY = (getHeight() - textHeight) / 2.0f + textOffsetY;
        canvas.drawText(getText(), textBaseX, textBaseY, paint);
    }

    /**
     * textBounds still holds the width from the last measurement. If the new width at the
     * reference size is within textFitTolerance of it, the previous size is kept; otherwise the
     * size is scaled so the text spans targetWidth. For example, text 100 px wide at 48 with a
     * target of 200 gets size 96.
     */
    private void adjustTextSize(Paint paint, float targetWidth, String textToDraw) {
        int width = textBounds.width();
        float textSizeBeforeAdjustment = paint.getTextSize();
        paint.setTextSize(referenceTextSize);
        paint.getTextBounds(textToDraw, 0, textToDraw.length(), textBounds);
        int nextTextBoundsWidth = textBounds.width();
        if (Math.abs(nextTextBoundsWidth - width) <= textFitTolerance) {
            paint.setTextSize(textSizeBeforeAdjustment);
        } else {
            float textSize = referenceTextSize * targetWidth / nextTextBoundsWidth;
            paint.setTextSize(textSize);
        }
    }

    private void fitTextSize(Paint paint, String textToDraw) {
        float strokeWidth = Math.max(unfinishedStrokeWidth, finishedStrokeWidth);
        // Room is left for the stroke on both sides, but the padding is taken off only once: width
        // 300, stroke 10 and padding 20 give a target of 260.
        float targetWidth = getWidth() - (strokeWidth * 2) - textHorizontalPadding;
        adjustTextSize(paint, targetWidth, textToDraw);
    }

    private void drawProgressArcs(Canvas canvas) {
        if(!needsArcRedraw) {
            return;
        }

        // Both arcs share the same rectangle, inset by the thicker stroke width so neither stroke
        // is cut off at the view's edges.
        float strokeWidth = Math.max(finishedStrokeWidth, unfinishedStrokeWidth);
        finishedRect.set(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
        unfinishedRect.set(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);

        // Progress 25 of 100 gives 90 degrees, so the finished arc runs clockwise from 270 (the
        // top) to 3 o'clock and the unfinished arc covers the other 270.
        float finishedSweepAngle = (((float) progress) / getProgressMax() * 360);
        float unfinishedSweepAngle = 360 - finishedSweepAngle;
        canvas.drawArc(finishedRect, 270, finishedSweepAngle, false, getFinishedPaint());
        canvas.drawArc(unfinishedRect, 270 + finishedSweepAngle, unfinishedSweepAngle, false, getUnFinishedPaint());
    }

    private Paint getFinishedPaint() {
        if (finishedPaint == null) {
            finishedPaint = createPaint(finishedColor, finishedStrokeWidth);
        }
        return finishedPaint;
    }

    private Paint getInnerCirclePaint() {
        if (innerCirclePaint == null) {
            innerCirclePaint = new Paint();
            innerCirclePaint.setAntiAlias(true);
        }

        // The colour is set on every fetch, so a change to innerCircleColor takes effect without
        // creating a new paint.
        innerCirclePaint.setColor(innerCircleColor);
        return innerCirclePaint;
    }

    private Paint getTextPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }

        // The text paint is shared, so its colour and size are set again on each fetch instead of
        // only when it is created.
        textPaint.setColor(textColor);
        if (autoFitText) {
            fitTextSize(textPaint, this.getText());
        } else {
            textPaint.setTextSize(getTextSize());
        }

        // When an infinity size is set (0 means unset), the infinity sign uses it in place of both
        // the auto-fit and the configured size.
        if("\u221e".equals(getText()) && (infinityTextSize != 0)) {
            textPaint.setTextSize(infinityTextSize);
        }

        return textPaint;
    }

    private Paint getUnFinishedPaint() {
        if (unfinishedPaint == null) {
            unfinishedPaint = createPaint(unfinishedColor, unfinishedStrokeWidth);
        }
        return unfinishedPaint;
    }

    protected void readAttributes(TypedArray attributes) {
        // Without a text attribute the label starts empty, so it can be measured and drawn.
        text = attributes.hasValue(R.styleable.CircleProgressWithText_cpt_text) ? attributes.getString(R.styleable.CircleProgressWithText_cpt_text) : "";
        configuredTextSize = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_textSize, defaultTextSize);
        textSizeBase = configuredTextSize;
        infinityTextSize = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_infinityTextSize, 0);
        textColor = attributes.getColor(R.styleable.CircleProgressWithText_cpt_textColor, defaultTextColor);
        textOffsetY = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_textOffsetY, 0);
        autoFitText = attributes.getBoolean(R.styleable.CircleProgressWithText_cpt_autoFitText, false);
        textHorizontalPadding = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_textHorizontalPadding, 0);
        textFitTolerance = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_textFitTolerance, 0);
        finishedStrokeWidth = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_finishedStrokeWidth, defaultStrokeWidth);
        unfinishedStrokeWidth = attributes.getDimension(R.styleable.CircleProgressWithText_cpt_unfinishedStrokeWidth, defaultStrokeWidth);
        finishedColor = attributes.getColor(R.styleable.CircleProgressWithText_cpt_finishedColor, defaultFinishedColor);
        unfinishedColor = attributes.getColor(R.styleable.CircleProgressWithText_cpt_unfinishedColor, defaultUnfinishedColor);
        // The max must be set before progress, because setProgress clamps to it. Without cpt_max
        // the max stays 0, so a positive cpt_progress is clamped to 0.
        setProgressMax(attributes.getInt(R.styleable.CircleProgressWithText_cpt_max, 0));
        setProgress(attributes.getInt(R.styleable.CircleProgressWithText_cpt_progress, 0));
        innerCircleColor = attributes.getColor(R.styleable.CircleProgressWithText_cpt_innerCircleColor, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        // Only the instance with this id filters its touches; every other instance dispatches them
        // as usual.
        if(R.id.trafficCounterProgressBar == this.getId()) {
            float tx = event.getX();
            float ty = event.getY();

            Paint paint = getTextPaint();
            float textHeight = paint.descent() + paint.ascent();
            float textBaseX = (getWidth() - paint.measureText(getText())) / 2.0f;
            float textBaseY = (getHeight() - textHeight) / 2.0f + textOffsetY;

            // textHeight is negative, so the text box spans from textBaseY + textHeight to textBaseY - textHeight
            if((tx >= textBaseX && tx <= textBaseX + paint.measureText(getText())) &&
               (ty >= textBaseY + textHeight && ty <= textBaseY - textHeight)) {
                // A touch outside the label bounds is not dispatched and returns false, so neither
                // this view nor its children handle it.
                result = super.dispatchTouchEvent(event);
            }
        } else {
            result = super.dispatchTouchEvent(event);
        }

        return result;
    }

    public int getProgressMax() {
        return progressMax;
    }

    public String getText() {
        return text;
    }

    public float getTextSize() {
        // Both fields come from the same attribute, so as things stand this returns the configured
        // size in either branch.
        return configuredTextSize == defaultTextSize ? textSizeBase : configuredTextSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Because the label is drawn first, an arc that overlaps it is painted on top.
        drawCenteredText(canvas);
        drawProgressArcs(canvas);
    }

    public void setProgress(int progress) {
        // An unchanged value returns early, so it causes no redraw.
        if (progress == this.progress) {
            return;
        }

        // Values at or above the max are clamped to it, while negative values are stored as they
        // are.
        if (progress >= getProgressMax()) {
            this.progress = getProgressMax();
        } else {
            this.progress = progress;
        }

        needsArcRedraw = true;
        invalidate();
    }

    public void setProgressMax(int progressMax) {
        // A value of zero or less is ignored and the previous max is kept.
        if (progressMax <= 0) {
            return;
        }

        this.progressMax = progressMax;
        needsArcRedraw = true;
        invalidate();
    }

    public void setText(String value) {
        // Null is ignored, and so is a value equal to the current text, which avoids a needless
        // redraw.
        if(value == null || value.equals(this.text)) {
            return;
        }

        this.text = value;
        needsTextRedraw = true;
        invalidate();
    }
}
