/*
 * Carries the pending order that update listeners receive after its cart details have been loaded.
 */
package com.dordanor.ui.activities.helpers.bean;

import com.dordanor.beans.PendingOrder;

public class UpdatePendingOrderEvent {
	private PendingOrder pendingOrder;

	public UpdatePendingOrderEvent(PendingOrder po) {
		pendingOrder = po;
	}

	public PendingOrder getPendingOrder() {
		return pendingOrder;
	}

	public void setPendingOrder(PendingOrder pendingOrder) {
		this.pendingOrder = pendingOrder;
	}
}
