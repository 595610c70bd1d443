/*
 * Loading dialog that shows a flipping logo with a caption, built from a layout given by the
 * caller that must contain loading_logo and loading_text views. Only the three-argument
 * constructor stores the layout and caption and makes the dialog non-cancelable. The views are
 * bound in onCreate, so setLoadingText before then only stores the text.
 */
package com.dordanor.core.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.core.ui.Flip3DAnimation;

public class FlippingImageViewLoadingDialog extends Dialog {

    protected int layoutResourceId;
    protected FlippingImageView mLoadingImage;
    protected TextView mLoadingText;
    protected String loadingText;
    
    public FlippingImageViewLoadingDialog(Context context,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public FlippingImageViewLoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Cancelling by the back key and by touching outside are both turned off, so only code can
     * dismiss the dialog.
     */
    public FlippingImageViewLoadingDialog(Context context, int layoutResourceId, String loadingText) {
        super(context);
        this.layoutResourceId = layoutResourceId;
        this.loadingText = loadingText;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // The no-title feature has to be requested before setContentView, or the platform throws.
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(layoutResourceId);

       mLoadingImage = (FlippingImageView) findViewById(R.id.loading_logo);
       mLoadingText = (TextView) findViewById(R.id.loading_text);

       mLoadingImage.setRotationFlags(Flip3DAnimation.ROTATE_Y);
       mLoadingImage.setImageResource(R.drawable.logo_black_crown);
       mLoadingText.setText(loadingText);
    }

    public void setLoadingText(String text) {
        this.loadingText = text;
        if (mLoadingText != null) {
            mLoadingText.setText(loadingText);
        }
    }

    /**
     * super.show runs onCreate on first display, so mLoadingImage is bound before the rotation
     * flags are set again here.
     */
    @Override
    public void show() {
        super.show();
        mLoadingImage.setRotationFlags(Flip3DAnimation.ROTATE_Y);
    }
    
    
}
