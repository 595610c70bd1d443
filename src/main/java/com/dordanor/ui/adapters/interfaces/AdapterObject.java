/*
 * Gives an item a display string and a Long id for use in adapters.
 */
package com.dordanor.ui.adapters.interfaces;

public interface AdapterObject {
	public String getAdapterDisplayValue();
	public Long getAdapterId();
}
