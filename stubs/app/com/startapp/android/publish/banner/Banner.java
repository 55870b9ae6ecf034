/*
 * Stand-in for the StartApp banner view (not served here; ads are not rebuilt): an empty layout
 * that shows no ad and takes no room.
 */
package com.startapp.android.publish.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
