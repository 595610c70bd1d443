package com.dordanor.ui.activities.interfaces;

public interface SaleInformationListener {
    /**
     * Prices arrive as boxed Doubles and may be null; inventory is a primitive int.
     */
    public void setCurrentProductDetails(Double productPrice, Double salePrice, String name, String brand, String description, int inventory, boolean backorderable, boolean visible);

    /**
     * Signals that the view for a {@link com.dordanor.ui.fragments.ScrollSection} is empty.
     */
    public void noSaleData();
}
