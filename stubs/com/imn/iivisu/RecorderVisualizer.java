// Stand-in for the iiVisu audio visualizer library (not served by any registry here): a view that
// draws one bar per entry of getAmps(), scrolled so that the cursor sits in the middle.
package com.imn.iivisu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RecorderVisualizer extends View {
    /** Raw amplitude to bar height, as a fraction of the view's height. */
    public interface AmpNormalizer {
        float a(int amp);
    }

    /** Ticks received since the last bar was made. */
    public final List<Integer> q = new ArrayList<>();
    private final List<Float> amps = new ArrayList<>();
    private final AmpNormalizer ampNormalizer = amp -> Math.min(1f, Math.abs(amp) / 32767f);
    private final Paint paint = new Paint();
    private int tickDuration = 1;
    private int approximateBarDuration = 100;
    private int tickPerBar = 1;
    private int barDuration = 100;
    private float cursorPosition;

    public RecorderVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x4F, 0xC3, 0xF7));
    }

    public List<Float> getAmps() { return amps; }
    public AmpNormalizer getAmpNormalizer() { return ampNormalizer; }
    public int getTickDuration() { return tickDuration; }
    public void setTickDuration(int tickDuration) { this.tickDuration = tickDuration; }
    public int getApproximateBarDuration() { return approximateBarDuration; }
    public int getTickPerBar() { return tickPerBar; }
    public void setTickPerBar(int tickPerBar) { this.tickPerBar = tickPerBar; }
    public void setBarDuration(int barDuration) { this.barDuration = barDuration; }
    public void setCursorPosition(float cursorPosition) { this.cursorPosition = cursorPosition; }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = 8 * getResources().getDisplayMetrics().density;
        float perTick = barWidth / Math.max(1, tickPerBar);
        float middle = getWidth() / 2f, centreY = getHeight() / 2f;
        for (int i = 0; i < amps.size(); i++) {
            float left = middle - (cursorPosition - i * tickPerBar) * perTick;
            float half = Math.max(1f, amps.get(i) * centreY);
            canvas.drawRect(left, centreY - half, left + barWidth * 0.7f, centreY + half, paint);
        }
        canvas.drawLine(middle, 0, middle, getHeight(), paint);
    }
}
