/*
 * Shows the user's saved addresses as a grid of cards led by a "new address" tile, and records
 * which one is chosen as the shipping address. Each resume reloads the list through
 * GetExistingAddressTask. Tapping a card runs SelectExistingAddressTask, which stores the server's
 * shipping address in CheckoutHelper, where the billing screen reads it for its prefill, and then
 * moves on. Two launch extras steer the flow: "initial_create_checkout_step" opens the new-address
 * screen at once, and "started_for_result" makes a selection return RESULT_OK instead of opening
 * billing selection.
 */
package com.dordanor.ui.fragments.checkout;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordanor.R;
import com.dordanor.beans.Address;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PendingOrder;
import com.dordanor.core.UIUtil;
import com.dordanor.data.api.AddressApiHandler;
import com.dordanor.ui.activities.checkout.CheckoutNewAddressActivity;
import com.dordanor.ui.activities.checkout.CheckoutSelectBillingActivity;
import com.dordanor.ui.activities.helpers.CheckoutHelper;
import com.dordanor.ui.fragments.BaseFragment;

import java.util.ArrayList;

public class CheckoutSelectAddressFragment extends BaseFragment {
    private LinearLayout mCheckoutSelectAddressContainer;
    /**
     * Request code for the new-address tile. A cancel with this code leaves the list open.
     */
    private final int INTENT_CREATE_NEW_ADDRESS = 1;
    /**
     * Request code for the new-address screen opened from onCreate. Cancelling that screen also
     * cancels this one.
     */
    private final int INTENT_CREATE_NEW_ADDRESS_FIRST = 2;
    private Boolean mStartedForResult = false;

    public static CheckoutSelectAddressFragment newInstance(){
        return new CheckoutSelectAddressFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // getBoolean returns false for a missing key, so both flags default to off.
        if(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("started_for_result")){
            mStartedForResult = true;
        }

        // The new-address screen starts from onCreate, before the list is shown, so a first-time
        // checkout goes straight to creating an address.
        if(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("initial_create_checkout_step")){
            Intent newAddressIntent = new Intent().setClass(getActivity(), CheckoutNewAddressActivity.class);
            startActivityForResult(newAddressIntent, INTENT_CREATE_NEW_ADDRESS_FIRST);
            getActivity().overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkout_select_address, null);
        mCheckoutSelectAddressContainer = (LinearLayout) v.findViewById(R.id.checkout_select_address_container);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a child activity, so the list reflects
        // addresses created elsewhere.
        new GetExistingAddressTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result finishes with OK, whatever the request code. A cancel finishes this screen
        // only for the automatic first launch.
        if(resultCode == Activity.RESULT_OK){ // if we got back okay from creating a new address
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if(resultCode == Activity.RESULT_CANCELED && requestCode == INTENT_CREATE_NEW_ADDRESS_FIRST){
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    /**
     * In the normal flow, billing selection opens and this activity finishes, so Back does not
     * return here. When started for a result, it just reports OK.
     */
    private void nextActivity(DordaNorResponse<PendingOrder> gst){
        if(!mStartedForResult){
            Intent intent = new Intent().setClass(getActivity(), CheckoutSelectBillingActivity.class);
            startActivity(intent);
            getActivity().finish();
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    class SelectExistingAddressTask extends AsyncTask<Long, Void, DordaNorResponse<PendingOrder>> {
        @Override
        protected void onPreExecute() {
            // A new dialog is created before each show, and onPostExecute later dismisses it.
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.loading_select_address));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<PendingOrder> doInBackground(Long... params) {
            // The id comes from the tag of the tapped address card.
            return AddressApiHandler.selectedShippingAddress(params[0], getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<PendingOrder> result) {
            // A failed selection keeps the list showing. The stored address is what the billing
            // screen prefills from.
            if(result == null || !result.isSuccess()) {
                mLoadingDialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                return;
            }
            // The value stored is the shipping address inside the returned PendingOrder, not the
            // Address object that was tapped.
            CheckoutHelper.setSelectedShippingAddress(result.getResult().getShippingAddress());
            mLoadingDialog.dismiss();
            nextActivity(result);
        }
    }

    class GetExistingAddressTask extends AsyncTask<Void, Void, DordaNorResponse<ArrayList<Address>>> {
        @Override
        protected void onPreExecute() {
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.loading_getting_saved_addresses));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<ArrayList<Address>> doInBackground(Void... params) {
            return AddressApiHandler.getAddresses(getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<ArrayList<Address>> result) {
            // If the fragment was detached meanwhile, its views and resources are not used. The
            // loading dialog is then not dismissed either.
            if (!isAdded()) {
                return;
            }
            // A null response or list leaves the current views in place. An empty list runs no
            // loop iterations, so no cards and no "new address" tile are added.
            if (result != null && result.getResult() != null) {
                // Old cards are removed before rebuilding, because this task runs on every resume.
                mCheckoutSelectAddressContainer.removeAllViews();

                LayoutInflater li = getLayoutInflater(null);

                int count = 0;
                LinearLayout horizontalContainer = null;
                Point p = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(p);
                Resources r = getResources();
                // The dimension is read as its text form, and the last five characters are cut off
                // before parseInt. A value shown as "160.0dip" therefore parses as 160. Anything
                // that doesn't leave a whole number makes parseInt throw.
                String stringDimensions = getResources().getString(R.dimen.page_select_address_item_width);
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        Integer.parseInt(stringDimensions.substring(0, stringDimensions.length() - 5)), r.getDisplayMetrics()
                );
                // Floors the display width divided by the item width in pixels. A 1080 px screen
                // with 480 px items gives 2.25, which becomes 2 per line. This must be at least 1
                // for the width division below.
                int numPerLine = (int) Math.floor(p.x/px);

                // Margin and outer padding are parsed the same way, must also be dp values and are
                // converted to pixels like the item width.
                String stringSpaceDimension = getResources().getString(R.dimen.page_select_address_item_margin);
                String leftRightPadding = getResources().getString(R.dimen.page_shopping_cart_outer_padding);
                int horizontalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(
                        stringSpaceDimension.substring(0, stringSpaceDimension.length() - 5)
                ), r.getDisplayMetrics());

                int outsideSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(
                        leftRightPadding.substring(0, leftRightPadding.length() - 5)
                ), r.getDisplayMetrics());

                Point screenSize = UIUtil.getScreenSize(getActivity());

                // Screen width minus a margin on both sides of each item and the outer padding on
                // both sides, split evenly. For 1080 px, 2 per line, spacing 8 px and outside 16 px:
                // (1080 − 32 − 32) / 2 = 508.
                int gridViewWidth = (screenSize.x - (numPerLine * 2 * horizontalSpacing) - (outsideSpacing * 2)) / numPerLine;
                // A single column is narrowed by another 50 px.
                if(numPerLine == 1){
                    gridViewWidth -= 50;
                }

                // count tracks grid cells, including the "new address" tile. A new row starts
                // whenever count is a multiple of numPerLine.
                for (final Address address : result.getResult()) {
                    if (count % numPerLine == 0) {
                        horizontalContainer = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        horizontalContainer.setLayoutParams(lp);
                        mCheckoutSelectAddressContainer.addView(horizontalContainer);
                    }

                    // Inflated without a parent, the view has no layout params until it is added
                    // to a container. For that reason its width is set only after addView.
                    final View v = li.inflate(R.layout.component_select_address_item, null);
                    v.setTag(address.getId());

                    TextView mSelectAddressName = (TextView) v.findViewById(R.id.select_address_name);
                    TextView mSelectAddressCompany = (TextView) v.findViewById(R.id.select_address_company);
                    TextView mSelectAddressAddress1 = (TextView) v.findViewById(R.id.select_address_address_1);
                    TextView mSelectAddressAddress2 = (TextView) v.findViewById(R.id.select_address_address_2);
                    TextView mSelectAddressCityStatePostal = (TextView) v.findViewById(R.id.select_address_city_state_postal);
                    TextView mSelectAddressCountry = (TextView) v.findViewById(R.id.select_address_country);

                    mSelectAddressName.setText(address.getFullName());
                    if(address.getCompanyName() != null && !address.getCompanyName().equals("")) {
                        mSelectAddressCompany.setText(address.getCompanyName());
                    } else {
                        mSelectAddressCompany.setVisibility(View.GONE);
                    }
                    mSelectAddressAddress1.setText(address.getAddress());
                    mSelectAddressAddress2.setText(address.getAddress2());
                    mSelectAddressCityStatePostal.setText(address.getCityStateZip());
                    mSelectAddressCountry.setText(address.getCountry().getName());

                    // The "new address" tile goes into the first cell, before the first address,
                    // and counts as a cell. With 2 per line, the rows become [new, A1], [A2, A3],
                    // and so on.
                    if(horizontalContainer != null){
                        if (count == 0) {
                            View newItemView = li.inflate(R.layout.component_select_address_item_new, null);
                            newItemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent().setClass(getActivity(), CheckoutNewAddressActivity.class);
                                    startActivityForResult(intent, INTENT_CREATE_NEW_ADDRESS);
                                    getActivity().overridePendingTransition(android.R.anim.fade_in, 0);
                                }
                            });
                            horizontalContainer.addView(newItemView);
                            newItemView.getLayoutParams().width = gridViewWidth;

                            // With one item per line, the tile fills the first row, and the modulo
                            // check won't run again until the next address. So a second row is
                            // opened here for the first address.
                            if(numPerLine == 1){
                                // in this case we need to add a new container
                                horizontalContainer = new LinearLayout(getActivity());
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );
                                horizontalContainer.setLayoutParams(lp);
                                mCheckoutSelectAddressContainer.addView(horizontalContainer);
                            }

                            count++;
                        }

                        horizontalContainer.addView(v);
                    }

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag set at inflation holds the address id, which is passed to
                            // the selection task.
                            Long addressId = (Long)v.getTag();
                            new SelectExistingAddressTask().execute(addressId);
                        }
                    });


                    count++;
                    // Each card gets the computed width once it is inside a row container and has
                    // layout params.
                    v.getLayoutParams().width = gridViewWidth;
                }
            }

            // The dialog is dismissed whether or not the list was rebuilt.
            mLoadingDialog.dismiss();
        }
    }
}
