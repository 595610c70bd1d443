/*
 * Holds two static, process-wide page indices, both starting at zero.
 */
package com.dordanor.ui.st;

public class PageDirectionTracker {
	public static int CURRENT_PAGE = 0;
	public static int PREVIOUS_PAGE = 0;
}
