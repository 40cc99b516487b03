/*
 * Draws a progress button in layers: a light rounded background, a darker bar whose width follows
 * progress, an optional outline, and centred white text. Each setter stores its value and calls
 * invalidate so onDraw repaints.
 */
package com.talrarex.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Button that shows a download's progress as a filled bar behind its text.
 * States: 0 idle, 1 downloading, 2 paused, 3 done.
 */
public class DownloadProgressButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int state;
    private float progress;
    private CharSequence currentText = "";
    private boolean showBorder = true;
    private int buttonRadius;

    public DownloadProgressButton(Context context) {
        this(context, null);
    }

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 16 scaled pixels, so the text follows the user's font size setting.
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setCurrentText(CharSequence text) {
        currentText = text;
        invalidate();
    }

    /** progress runs from 0 to 100; the text shows it as "text 42%". */
    public void setProgressText(String text, float progress) {
        this.progress = progress;
        // The cast truncates: text "Saving" at 42.9 shows as "Saving 42%".
        currentText = text + " " + (int) progress + "%";
        invalidate();
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    public void setButtonRadius(int radius) {
        buttonRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0x7A, 0x9C, 0xC8));
        canvas.drawRoundRect(rect, buttonRadius, buttonRadius, paint);
        // The idle state shows a full bar; otherwise, on a 300-pixel-wide button at progress 42,
        // the bar is 126 pixels wide.
        float filled = state == 0 ? getWidth() : getWidth() * progress / 100f;
        paint.setColor(Color.rgb(0x1E, 0x63, 0xC8));
        canvas.drawRoundRect(new RectF(0, 0, filled, getHeight()), buttonRadius, buttonRadius, paint);
        if (showBorder) {
            // The outline reuses the bar's darker colour, and the style goes back to FILL so the
            // text is drawn filled.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, buttonRadius, buttonRadius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(Color.WHITE);
        // Centres the text vertically: with height 48, ascent -15 and descent 4, the baseline is
        // 24 + 5.5 = 29.5.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(String.valueOf(currentText), getWidth() / 2f, y, paint);
    }
}
