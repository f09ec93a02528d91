/*
 * Callback for a click on a list item, passing the clicked view, its position and the item.
 */
package com.dorraro.callback;

import android.view.View;

public interface ItemClickListener<T> {
	public void onItemClick(View view, int position,T t);
}
