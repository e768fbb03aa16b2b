package au.com.evrevio.evrevio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A level meter: a needle from the bottom centre, lying left at 0 degrees and swinging
 * clockwise by the angle that UIMain sets (up to about 160 degrees).
 */
public class VolumeMeter extends View {
    float angle = 0;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VolumeMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6);
        paint.setColor(0xFFD03020);
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0f, cy = getHeight();
        // The radius fits both half the width and the full height, with a 10 percent margin.
        float r = Math.min(cx, cy) * 0.9f;
        double a = Math.toRadians(angle);
        // sin is subtracted because screen y grows downward. So 90 degrees points straight up and
        // 180 points right.
        canvas.drawLine(cx, cy, cx - r * (float)Math.cos(a), cy - r * (float)Math.sin(a), paint);
    }
}
