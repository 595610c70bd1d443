/*
 * Returns a PullToRefreshAttacher so callers can attach pull-to-refresh behaviour.
 */
package com.dordanor.ui.activities.interfaces;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public interface PullToRefreshProvider {
	public PullToRefreshAttacher get();
}
