/*
 * Paints a bitmap as a circle by putting it in a BitmapShader on the paint and drawing a circle
 * with that paint. onBoundsChange scales and moves the shader so the bitmap's smaller side matches
 * the bounds' smaller side, and draw paints a circle of that diameter from the top left corner.
 * getCircleBitmap reuses both steps by setting square bounds and drawing into a new bitmap.
 */
package polis.app.callrecorder.data;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to a circle, as the contact photos are shown.
 */
public class CircleDrawable extends Drawable {

    private final Bitmap bitmap;
    private final BitmapShader shader;
    private final Paint paint;

    public CircleDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats the edge pixels wherever the circle reaches past the scaled bitmap.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
    }

    /**
     * Scales the bitmap so its smaller side fits the smaller side of the new bounds.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        // E.g. a 200x100 bitmap in 50x50 bounds gives scale 0.5: the image becomes 100x50, and the
        // circle of diameter 50 shows its left half.
        float scale = (float) Math.min(bounds.width(), bounds.height())
                / Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The image's top left is placed at the bounds' top left, where draw also anchors the
        // circle.
        matrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(matrix);
    }

    /**
     * The circle fills the smaller side of the bounds, from their top left corner.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.left + radius, bounds.top + radius, radius, paint);
    }

    /**
     * Returns a new square bitmap, as wide as the smaller side of the original, holding the
     * circle; the corners are transparent.
     */
    public Bitmap getCircleBitmap() {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Setting the bounds runs onBoundsChange, so the shader is scaled to 1 for this size; the
        // drawable keeps these bounds afterwards.
        setBounds(0, 0, size, size);
        draw(canvas);
        return output;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Pixels outside the circle are never painted, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
