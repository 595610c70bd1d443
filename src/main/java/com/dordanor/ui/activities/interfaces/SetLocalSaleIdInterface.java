/*
 * Records a local sale id together with a page position.
 */
package com.dordanor.ui.activities.interfaces;

public interface SetLocalSaleIdInterface {
    public void setLocalSaleId(Long localSaleId, int position);
}
