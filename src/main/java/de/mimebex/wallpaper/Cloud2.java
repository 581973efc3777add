/*
 * Builds a cloud outline from five overlapping ovals around a centre oval and fades its stored
 * base colour into the paint when fade is called.
 */
package de.mimebex.wallpaper;

import android.graphics.Path;
import android.graphics.RectF;

public class Cloud2 extends Drawable {

	/*
	 * size is the radius of the cloud center oval
	 */
	public void form(float x, float y, float size)
	{
		// With x=0, y=100 and size=10 this centre oval spans 0..20 across and 90..100 down; the
		// path is not reset, so each call adds more ovals.
		path.addOval(new RectF(x, y-size, x+2f*size, y), Path.Direction.CW);
		path.addOval(new RectF(x+size, y-size*1.5f, x+2f*size, y-size*0.5f), Path.Direction.CW);
		path.addOval(new RectF(x+2f*size, y-size*1.5f, x+3f*size, y-size*0.5f), Path.Direction.CW);
		path.addOval(new RectF(x+2.5f*size, y-size*1f, x+3.5f*size, y), Path.Direction.CW);
		path.addOval(new RectF(x+1.5f*size, y-size, x+(2.60f*size), y+(0.5f*size)), Path.Direction.CW);

	}


	public void setColor(int color){ this.color = color; }
	public void fade(float lightFactor){ paint.setColor(fade(this.color, lightFactor)); }

}
