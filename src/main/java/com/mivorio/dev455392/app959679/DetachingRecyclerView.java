/*
 * A RecyclerView that clears its adapter whenever it is detached from its window, and otherwise
 * behaves like the stock view.
 */
package com.mivorio.dev455392.app959679;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true recycles the current item views instead of keeping them for a later
		// adapter.
		this.swapAdapter(null, true);
	}
}
