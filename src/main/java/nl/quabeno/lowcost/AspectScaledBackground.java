/*
 * Paints a bitmap resource stretched over the largest square that fits the canvas, centred on the
 * longer side; the bitmap is loaded from resources on the first draw and kept for later draws.
 */
package nl.quabeno.lowcost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap resource scaled to the largest centered square that fits the
 * canvas.
 */
public class AspectScaledBackground extends Drawable {

	private Bitmap backgroundBitmap;
	private int drawableID;
	private Context mContext;

	public AspectScaledBackground(Context context, int drawableID) {
		backgroundBitmap = null;
		mContext = context;
		this.drawableID = drawableID;
	}

	@Override
	public void draw(Canvas canvas) {
		// For a 1080x1920 canvas, baseSize is 1080, xTranslation 0 and yTranslation 420, so the
		// square sits in the vertical middle.
		float baseSize = Math.min(canvas.getWidth(), canvas.getHeight());
		float xTranslation = (canvas.getWidth() - baseSize)/2F;
		float yTranslation = (canvas.getHeight() - baseSize)/2F;
		if (backgroundBitmap == null) {
			backgroundBitmap = ((BitmapDrawable) mContext.getResources()
					.getDrawable(drawableID)).getBitmap();
		}
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so a non-square bitmap is stretched to exactly baseSize
		// by baseSize.
		matrix.setScale(baseSize / backgroundBitmap.getWidth(),
				baseSize / backgroundBitmap.getHeight());
		
		matrix.postTranslate(xTranslation, yTranslation);

		canvas.drawBitmap(backgroundBitmap, matrix, null);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}
}
