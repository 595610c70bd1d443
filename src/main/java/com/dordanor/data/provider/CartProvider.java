/*
 * Cart queries left-join each cart row to the sale options whose server_id equals its
 * sale_option_id. A cart row therefore appears once for each matching option, or once with null
 * option columns when none matches.
 */
package com.dordanor.data.provider;

import android.net.Uri;

import com.dordanor.data.provider.model.DbCart;

/**
 * Cart lines with their option's name, photo and price; a line whose option is not stored locally keeps null there.
 */
public class CartProvider extends BaseProvider {

    @Override
    protected String getTables() {
        return "cart LEFT OUTER JOIN sale_option ON sale_option.server_id = cart.sale_option_id";
    }

    @Override
    protected Uri getContentUri() {
        return DbCart.CONTENT_URI;
    }

    @Override
    protected String getContentType() {
        return DbCart.CONTENT_TYPE;
    }
}
