/*
 * Holds a scroll position and offset pair, with a null argument stored as zero so neither getter
 * returns null.
 */
package com.dordanor.ui.activities.beans;

public class ScrollState {
	private Integer position;
	private Integer offset;
	
	public ScrollState(Integer p, Integer o) {
		position = p;
		offset = o;
		
		if (position == null)
			position = 0;
		
		if (offset == null)
			offset = 0;
	}

	public Integer getPosition() {
		return position;
	}

	public Integer getOffset() {
		return offset;
	}
}
