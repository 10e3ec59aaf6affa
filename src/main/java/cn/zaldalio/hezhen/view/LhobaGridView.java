/*
 * GridView subclass adding no behaviour; its constructors only forward to GridView's, allowing
 * creation from code or XML layouts.
 */
package cn.zaldalio.hezhen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class LhobaGridView extends GridView {
	public LhobaGridView(Context context) {
		super(context);
	}

	public LhobaGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LhobaGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
