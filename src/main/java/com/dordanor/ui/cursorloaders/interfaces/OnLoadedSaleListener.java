/*
 * Callback that receives the Sale built once a sale cursor has loaded.
 */
package com.dordanor.ui.cursorloaders.interfaces;

import com.dordanor.beans.Sale;

public interface OnLoadedSaleListener {

    public void onLoad(Sale sale);

}
