// Stand-in for Google Wallet's LineItem (not served by any registry): one line of a wallet cart,
// built as the checkout builds it.
package com.google.android.gms.wallet;

public final class LineItem {
    public static final class Role {
        public static final int REGULAR = 0;
        public static final int TAX = 1;
        public static final int SHIPPING = 2;
    }

    /**
     * The currency can be set but not read back: unlike the real LineItem, this one has no
     * getCurrencyCode.
     */
    private String currencyCode, description, quantity, unitPrice, totalPrice;
    private int role = Role.REGULAR;

    public static Builder newBuilder() { return new LineItem().new Builder(); }

    public String getDescription() { return description; }
    public String getQuantity() { return quantity; }
    public String getUnitPrice() { return unitPrice; }
    public String getTotalPrice() { return totalPrice; }
    public int getRole() { return role; }

    public final class Builder {
        public Builder setCurrencyCode(String v) { currencyCode = v; return this; }
        public Builder setDescription(String v) { description = v; return this; }
        public Builder setQuantity(String v) { quantity = v; return this; }
        public Builder setUnitPrice(String v) { unitPrice = v; return this; }
        public Builder setTotalPrice(String v) { totalPrice = v; return this; }
        public Builder setRole(int v) { role = v; return this; }
        public LineItem build() { return LineItem.this; }
    }
}
