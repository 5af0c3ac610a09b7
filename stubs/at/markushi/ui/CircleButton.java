/*
 * Small replacement for a circle button library: an ImageView that draws itself as a filled circle
 * (a darker shade while pressed) with its image on top. Written from this project's layouts and
 * calls; not the library. The colour is the view's android:backgroundTint (give it no
 * android:background), else DEFAULT_COLOR.
 */
package at.markushi.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleButton extends ImageView {

	public static final int DEFAULT_COLOR = 0xFF3F51B5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleButton(Context context) {
		this(context, null);
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ColorStateList tint = getBackgroundTintList();
		int color = tint != null ? tint.getDefaultColor() : DEFAULT_COLOR;
		if (isPressed()) {
			color = Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5,
					Color.blue(color) * 4 / 5);
		}
		paint.setColor(color);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
		super.onDraw(canvas);
	}
}
