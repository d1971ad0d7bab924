/*
 * Draws one of four line icons from a Path that the constructor builds once, in a 24 by 24 unit
 * space. At draw time the canvas is scaled so the icon fits the bounds and sits centred. Every
 * icon uses the same rounded stroke, and because the canvas is scaled, the stroke width scales
 * with the shape.
 */
package app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class StrokeIconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Used as both intrinsic width and height: 22 dp in pixels, never below 1. Example: density
     * 2.75 gives round(60.5) = 61.
     */
    private final int intrinsicSize;

    /**
     * 在 24 单位坐标系中绘制线性图标。
     *
     * @param kind 2：柱状图；3：票据；4：滑杆调节；其他：编辑笔。
     * @param color 线条颜色。
     * @param density 当前显示密度，用于把布局 dp 转为图标像素尺寸。
     */
    public StrokeIconDrawable(int kind, int color, float density) {
        intrinsicSize = Math.max(1, Math.round(22f * density));
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in icon units because draw scales the canvas first; with 24 px bounds it is 1.7
        // px.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // An L-shaped pair of axes plus three vertical bars rising from y 15.5 to different
        // heights.
        if (kind == 2) {
            addSegment(3.5f, 3.5f, 3.5f, 20.5f);
            addSegment(3.5f, 20.5f, 21f, 20.5f);
            addSegment(8f, 15.5f, 8f, 10.5f);
            addSegment(13f, 15.5f, 13f, 5f);
            addSegment(18f, 15.5f, 18f, 8f);
        } else if (kind == 3) {
            // 票据图标：底边锯齿的纸张加三行文字。
            path.moveTo(5f, 21f);
            path.lineTo(5f, 4.5f);
            path.quadTo(5f, 3f, 6.5f, 3f);
            path.lineTo(17.5f, 3f);
            path.quadTo(19f, 3f, 19f, 4.5f);
            path.lineTo(19f, 21f);
            path.lineTo(15.5f, 19f);
            path.lineTo(12f, 21f);
            path.lineTo(8.5f, 19f);
            path.close();
            addSegment(8.5f, 8f, 15.5f, 8f);
            addSegment(8.5f, 12f, 15.5f, 12f);
            addSegment(8.5f, 16f, 12.5f, 16f);
        } else if (kind == 4) {
            // Three vertical tracks, each with a gap where its knob sits. The outer tracks break
            // from 6 to 11 and the middle one from 13 to 18, matching circles of radius 2.5
            // centred at 8.5 and 15.5.
            addSegment(6f, 3.5f, 6f, 6f);
            addSegment(6f, 11f, 6f, 20.5f);
            addSegment(12f, 3.5f, 12f, 13f);
            addSegment(12f, 18f, 12f, 20.5f);
            addSegment(18f, 3.5f, 18f, 6f);
            addSegment(18f, 11f, 18f, 20.5f);
            Path.Direction outward = Path.Direction.CW;
            path.addCircle(6f, 8.5f, 2.5f, outward);
            path.addCircle(12f, 15.5f, 2.5f, outward);
            path.addCircle(18f, 8.5f, 2.5f, outward);
        } else {
            // 编辑图标：开口的方框加一支笔。
            path.moveTo(13f, 3.5f);
            path.lineTo(5.5f, 3.5f);
            path.quadTo(3.5f, 3.5f, 3.5f, 5.5f);
            path.lineTo(3.5f, 18.5f);
            path.quadTo(3.5f, 20.5f, 5.5f, 20.5f);
            path.lineTo(17.5f, 20.5f);
            path.quadTo(19.5f, 20.5f, 19.5f, 18.5f);
            path.lineTo(19.5f, 14.5f);
            addSegment(7f, 8f, 10.5f, 8f);
            addSegment(7f, 12f, 9f, 12f);
            // Closed pen body running from the tip at (11,16) up to the corner at (22,8).
            path.moveTo(11f, 16f);
            path.lineTo(12f, 12f);
            path.lineTo(19f, 5f);
            path.lineTo(22f, 8f);
            path.lineTo(15f, 15f);
            path.close();
            addSegment(17.5f, 6.5f, 20.5f, 9.5f);
        }
    }

    /**
     * Starts a new subpath for each segment so it is not joined to the previous line.
     */
    private void addSegment(float left, float top, float right, float bottom) {
        path.moveTo(left, top);
        path.lineTo(right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // Uses the shorter side so the icon stays square. Example: 48 by 30 bounds give a scale of
        // 1.25, and the translate puts the centre of the 30 px icon at the centre of the bounds.
        float scale = Math.min(bounds.width(), bounds.height()) / 24f;
        // Restoring by count keeps the translate and scale from affecting later drawing on the
        // same canvas.
        int save = canvas.save();
        canvas.translate(bounds.exactCenterX() - 12f * scale, bounds.exactCenterY() - 12f * scale);
        canvas.scale(scale, scale);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        // Clamps to 0..255 before applying the alpha.
        paint.setAlpha(Math.max(0, Math.min(255, alpha)));
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only stroked lines are painted and the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
    }
}
