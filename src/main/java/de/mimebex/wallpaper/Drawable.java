/*
 * Base for the wallpaper's shapes: subclasses fill the shared path and paint, and draw paints that
 * path onto the canvas.
 */
package de.mimebex.wallpaper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class Drawable {
	protected Paint paint = new Paint();
	protected Path path = new Path();
	
	public int color;

	public void draw(Canvas canvas){ canvas.drawPath(path, paint); }

	/**
	 * Scales each RGB channel by lightFactor and returns an opaque colour; rgb(200,100,50) at 0.5
	 * becomes rgb(100,50,25). Channels stay within 0..255 only for factors between 0 and 1.
	 */
	protected int fade(int color, float lightFactor)
	{
		return Color.rgb((int) (Color.red(color)*lightFactor), (int) (Color.green(color)*lightFactor), (int) (Color.blue(color)*lightFactor));
	}

	public void setColor(int color){ paint.setColor(color); }
}
