/*
 * Draws a set of window shapes, two quadrilaterals and one oval, offset from an origin. The caller
 * sets the origin, then calls form to build the three paths, then draws them all with one paint
 * whose colour fade can dim.
 */
package de.mimebex.wallpaper;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

public class Fenster extends Drawable {
	
	protected Path paths[] = {new Path(),new Path(),new Path()};
	
	private float x,y;
	
	public Fenster(int color)
	{
		this.color = color;
		this.paint.setColor(color);
	}
	
	/**
	 * Reads x and y, so setOrigin must be called first; the paths are not reset, so a second call
	 * adds another set of outlines.
	 */
	public void form()
	{ 
		// Each quadrilateral closes by returning to its starting point.
		paths[0].moveTo(x+2.903f, y+2.854f);
		paths[0].lineTo(x+2.903f, y+5.207f);
		paths[0].lineTo(x+4.334f, y+5.771f);
		paths[0].lineTo(x+4.334f, y+3.272f);
		paths[0].lineTo(x+2.903f, y+2.854f);
		
		paths[1].moveTo(x+7.031f, y+4.370f);
		paths[1].lineTo(x+7.031f, y+6.729f);
		paths[1].lineTo(x+8.493f, y+7.303f);
		paths[1].lineTo(x+8.493f, y+4.784f);
		paths[1].lineTo(x+7.031f, y+4.370f);
		
		paths[2].addOval(new RectF(x+14.833f, y+2.123f, x+16.375f, y+0.339f), Path.Direction.CCW);
	}

	public void fade(float lightFactor){ paint.setColor(fade(this.color, lightFactor)); }
	
	@Override
	public void draw(Canvas canvas)
	{
		for(Path p : paths) canvas.drawPath(p, paint);
	}

	public void setOrigin(float x, float y)
	{ this.x = x; this.y = y; }
}
