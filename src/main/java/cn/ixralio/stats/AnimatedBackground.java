/*
 * Draws a rounded stroke that, while its animator runs, shifts back and forth between an edge
 * colour and an accent colour. The animator repeats forever in reverse over 1400 ms, and each
 * frame invalidates the drawable. draw interpolates the colour from the animated fraction and
 * scales its alpha by the drawable's own.
 */
package cn.ixralio.stats;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * A rounded outline in the edge colour that pulses towards the accent colour while started.
 * Settings {"enabled":false} keep it still.
 */
final class AnimatedBackground extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
    private final boolean enabled;
    private final int accentColor;
    private final float radius;
    private int edgeColor;
    private int alpha = 255;

    AnimatedBackground(JSONObject settings, int accentColor, int radius) {
        // Null settings or a missing key leave the pulse enabled.
        this.enabled = settings == null || settings.optBoolean("enabled", true);
        this.accentColor = accentColor;
        this.radius = radius;
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is an eighth of the radius but at least one pixel: radius 24 gives 3, radius
        // 4 gives 1.
        paint.setStrokeWidth(Math.max(1f, radius / 8f));
        pulse.setDuration(1400);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> invalidateSelf());
    }

    void setEdgeColor(int color) {
        edgeColor = color;
        invalidateSelf();
    }

    void start() {
        // A disabled drawable never starts, so it stays drawn in the edge colour.
        if (enabled && !pulse.isStarted()) pulse.start();
    }

    void stop() {
        // Cancelling clears isStarted, so the next draw falls back to fraction 0, the plain edge
        // colour.
        pulse.cancel();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2f;
        frame.set(getBounds());
        // Insetting by half the stroke width keeps the whole stroke inside the bounds.
        frame.inset(inset, inset);
        float fraction = pulse.isStarted() ? (Float) pulse.getAnimatedValue() : 0f;
        int color = (Integer) evaluator.evaluate(fraction, edgeColor, accentColor);
        paint.setColor(color);
        // A colour with alpha 255 and a drawable alpha of 128 draws at 128.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        canvas.drawRoundRect(frame, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
