// Stand-in for Google Wallet's Cart (not served by any registry): currency, total and line items,
// built as the checkout builds it.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class Cart {
    private String currencyCode, totalPrice;
    private final List<LineItem> lineItems = new ArrayList<LineItem>();

    public static Builder newBuilder() { return new Cart().new Builder(); }

    public String getCurrencyCode() { return currencyCode; }
    public String getTotalPrice() { return totalPrice; }
    public List<LineItem> getLineItems() { return lineItems; }

    public final class Builder {
        public Builder setCurrencyCode(String v) { currencyCode = v; return this; }
        public Builder setTotalPrice(String v) { totalPrice = v; return this; }
        public Builder addLineItem(LineItem v) { lineItems.add(v); return this; }
        public Cart build() { return Cart.this; }
    }
}
