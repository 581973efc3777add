/*
 * Draws a lightning bolt as a thin stroked line: form rebuilds the path as a zigzag of five points
 * running from near (x, y) to near (nx, ny), and the inherited draw strokes it with the colour and
 * width set in the constructor.
 */
package de.mimebex.wallpaper;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class Blitz extends Drawable {

	public Blitz()
	{
		this.paint.setColor(Color.rgb(255, 219, 254));
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(0.3f);
	}
	
	
	public void form(float x, float y, float nx, float ny)
	{
		// Reset first so each call replaces the previous bolt instead of adding to it.
		path.reset();
		path.setFillType(Path.FillType.EVEN_ODD);
		// Each coordinate gets a random offset of Math.random()*10-5, within [-5, 5); a draw of
		// 0.8 shifts it by +3, so every call yields a different bolt.
		path.moveTo(x + (((float) Math.random()) * 10f) - 5f, y + (((float) Math.random()) * 10f) - 5f);
		path.lineTo(x - 5f  + (((float) Math.random()) * 10f) - 5f, y + 10f  + (((float) Math.random()) * 10f) - 5f);
		path.lineTo(x + 3f  + (((float) Math.random()) * 10f) - 5f, y + 15f + (((float) Math.random()) * 10f) - 5f);
		path.lineTo(x - 7f  + (((float) Math.random()) * 10f) - 5f, y + 22f + (((float) Math.random()) * 10f) - 5f);	
		path.lineTo(nx  + (((float) Math.random()) * 10f) - 5f,ny  + (((float) Math.random()) * 10f) - 5f);
	}
	
}
