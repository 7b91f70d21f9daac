/*
 * Draws a circle exactly size by size pixels with a stroked glyph on it, choosing colours and
 * shape by type. TYPE_CONFIRM gives the tick; any other value gives the cross.
 */
package com.quanovex.cameraview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A round button of size by size pixels shown after a capture: type 1 (cancel) is a light circle
 * with a dark cross, type 2 (confirm) a green circle with a white tick.
 */
public class TypeButton extends View {
    /**
     * Only this value is tested, so every other type, 1 included, draws the cancel look.
     */
    public static final int TYPE_CONFIRM = 2;

    private final int type;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TypeButton(Context context, int type, int size) {
        super(context);
        this.type = type;
        this.size = size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so a parent's limits never shrink the button.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float c = size / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(type == TYPE_CONFIRM ? Color.rgb(0x2E, 0x9E, 0x44) : Color.rgb(0xEE, 0xEE, 0xEE));
        canvas.drawCircle(c, c, c, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke is one twentieth of the size: 5 px for a 100 px button.
        paint.setStrokeWidth(size / 20f);
        paint.setColor(type == TYPE_CONFIRM ? Color.WHITE : Color.DKGRAY);
        // For size 100: c = 50 and d = 20. The tick runs (30,50) to (43.3,63.3) to (70,36.7); the
        // cross runs (30,30) to (70,70) and (70,30) to (30,70).
        float d = size / 5f;
        // The path is reused on every draw, so it must be cleared first or old strokes would pile
        // up.
        path.reset();
        if (type == TYPE_CONFIRM) {
            path.moveTo(c - d, c);
            path.lineTo(c - d / 3, c + d * 2 / 3);
            path.lineTo(c + d, c - d * 2 / 3);
        } else {
            path.moveTo(c - d, c - d);
            path.lineTo(c + d, c + d);
            path.moveTo(c + d, c - d);
            path.lineTo(c - d, c + d);
        }
        canvas.drawPath(path, paint);
    }
}
