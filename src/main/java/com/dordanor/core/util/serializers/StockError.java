/*
 * Bean with private fields and no setters, so its fields are only filled by reflection, as by a
 * JSON mapper, which needs the no-argument constructor and field names kept. The two flags read as
 * false when absent, while the id and the list stay null when absent.
 */
package com.dordanor.core.util.serializers;

import java.util.ArrayList;

/**
 * Why the server could not set a cart as asked: the cart expired, the sale is inactive, an option
 * ran out (its product option id), or quantities were changed.
 */
public class StockError {

    private Boolean expired;
    private Boolean inactiveSale;
    private Long productOptionId;
    private ArrayList<Object> changedQuantities;

    public StockError() {
    }

    /**
     * Never null, as callers unbox it.
     */
    public Boolean getExpired() {
        return expired != null ? expired : Boolean.FALSE;
    }

    /**
     * Never null, as callers unbox it.
     */
    public Boolean getInactiveSale() {
        return inactiveSale != null ? inactiveSale : Boolean.FALSE;
    }

    public Long getProductOptionId() {
        return productOptionId;
    }

    public ArrayList<Object> getChangedQuantities() {
        return changedQuantities;
    }
}
