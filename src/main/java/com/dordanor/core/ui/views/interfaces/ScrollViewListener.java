/*
 * Callback for scroll changes, given the view plus new and old left and top offsets.
 */
package com.dordanor.core.ui.views.interfaces;

import android.view.View;

public interface ScrollViewListener {

    boolean onScrollChanged(View v, int l, int t, int oldl, int oldt);
    
}
