/*
 * Draws a stroked circle and a filled arrow rotated about the centre by 45 degrees per sector.
 * setOritation stores the sector and requests a redraw, and onDraw rebuilds the arrow from the
 * current size on each pass.
 */
package com.melbelio.jinxingda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A compass arrow in eight heading sectors: 0 ahead, each step 45 degrees clockwise. */
public class OritationView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private int oritation;

    public OritationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
    }

    public void setOritation(int sector) {
        oritation = sector;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is 3 px short of the smaller half-side, which leaves room for the 3-px
        // stroke.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - 3;
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, paint);
        arrow.reset();
        arrow.moveTo(cx, cy - r);
        arrow.lineTo(cx - r / 3, cy + r / 3);
        arrow.lineTo(cx + r / 3, cy + r / 3);
        arrow.close();
        canvas.save();
        // Positive canvas angles turn clockwise, so sector 2 turns the arrow 90 degrees to point
        // right. save and restore keep the rotation from outlasting this draw.
        canvas.rotate(oritation * 45, cx, cy);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
