/*
 * Draws a circular progress indicator. setProgress and setMax store their value and invalidate the
 * view; onDraw strokes a light grey full ring, then a green arc from the top whose sweep is
 * progress/max of a full circle.
 */
package fidget.spinner.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download progress: a grey ring with an arc of progress/max of the circle over it.
 */
public class CircleProgressBar_fidget extends View {

    float progress = 0;
    int max = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar_fidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils_fidget.dpToPx(6, getResources()));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width, so the 6 dp stroke stays inside the view's
        // bounds.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        paint.setColor(Color.rgb(0x2E, 0xA0, 0x43));
        // Starting at -90 degrees puts the arc's start at twelve o'clock. For example, progress 25
        // with max 100 sweeps 360 * 25 / 100 = 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360 * progress / max, false, paint);
    }
}
