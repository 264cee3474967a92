/*
 * Fills the canvas with a shader through a reused Paint. The PaintFlagsDrawFilter built from the
 * constructor bits is applied only for that draw, and nothing is drawn without a shader.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class ShaderDrawable extends Drawable {
    private final Paint paint;
    private final DrawFilter drawFilter;
    private Shader shader;
    public ShaderDrawable() {
        this(0, 0);
    }
    /**
     * Paint flag masks to clear and set. The no-argument form passes 0 and 0, which leaves flags
     * unchanged.
     */
    public ShaderDrawable(int clearBits, int setBits) {
        super();
        paint = new Paint();
        drawFilter = new PaintFlagsDrawFilter(clearBits, setBits);
    }
    @Override
    public void draw(Canvas canvas) {
        if (shader != null) {
            // drawPaint covers the whole clip, not just the bounds. The previous filter is
            // restored afterwards.
            int saveCount = canvas.save();
            DrawFilter oldDrawFilter = canvas.getDrawFilter();
            canvas.setDrawFilter(drawFilter);
            paint.setShader(shader);
            canvas.drawPaint(paint);
            canvas.setDrawFilter(oldDrawFilter);
            canvas.restoreToCount(saveCount);
        }
    }
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
    @SuppressLint("Override")
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }
    /**
     * Returns the argument without calling invalidateSelf, so the change shows on the next draw.
     */
    public Shader setShader(Shader shader) {
        if (this.shader != shader) {
            this.shader = shader;
        }
        return shader;
    }
}
