/*
 * Adds a selection underline on top of normal TextView drawing. The bar's colour is read from the
 * text colour at every draw, so a colour change shows on the next redraw.
 */
package cn.zaldalio.hezhen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws a bar along its bottom edge, in its text colour, while Selected is true.
 * Callers set the field and then call invalidate().
 */
public class TextViewLine extends TextView {
	/**
	 * Public and not observed: setting it does not trigger a redraw by itself.
	 */
	public boolean Selected = false;

	/**
	 * Reused across draws so onDraw allocates nothing; its colour is reset before each use.
	 */
	private Paint linePaint = new Paint();

	public TextViewLine(Context context) {
		super(context);
	}

	public TextViewLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Selected) {
			// 3dp high, e.g. 9 px at density 3.
			float lineHeight = 3 * getResources().getDisplayMetrics().density;
			linePaint.setColor(getCurrentTextColor());
			// The canvas is translated by the scroll offset, so the bar follows the visible area.
			canvas.drawRect(getScrollX(), getScrollY() + getHeight() - lineHeight,
					getScrollX() + getWidth(), getScrollY() + getHeight(), linePaint);
		}
	}
}
