/*
 * Callback that receives a sale's sections, ordered by ordinal, once they have loaded.
 */
package com.dordanor.ui.cursorloaders.interfaces;

import com.dordanor.beans.SaleSection;

import java.util.ArrayList;

public interface OnLoadedSaleSectionsListener {

    public void onLoad(ArrayList<SaleSection> saleSections);

}
