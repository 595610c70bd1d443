/*
 * Shows the shopping cart as a list of rows, a price summary and two ways into checkout: plain
 * checkout and Google Wallet. The host activity must implement both the cart and the checkout
 * interfaces. It delivers cart update events, and each event is cached and then redrawn by
 * handleUpdateCartEvent, which reuses rows by product option id. Quantity changes, swipe-to-remove
 * and undo all go back through the cart helper's addToCart, and the next event redraws the list. A
 * swiped row turns into an undo button, and the timer started by the resulting update slides it
 * out. Checkout either starts directly or first loads a masked wallet, and a pending-order event
 * then opens the order completion screen.
 */
package com.dordanor.ui.fragments;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.WalletClient;
import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.Cart;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.CheckoutConfig;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PromoCode;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.WalletUtil;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.data.api.CheckoutApiHandler;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.checkout.CheckoutCompleteOrderActivity;
import com.dordanor.ui.activities.helpers.bean.UpdateCartEvent;
import com.dordanor.ui.activities.helpers.bean.UpdatePendingOrderEvent;
import com.dordanor.ui.activities.helpers.interfaces.UpdateCartListener;
import com.dordanor.ui.activities.helpers.interfaces.UpdatePendingOrderListener;
import com.dordanor.ui.activities.interfaces.CheckoutInterface;
import com.dordanor.ui.activities.interfaces.ShoppingCartInterface;
import com.dordanor.ui.fragments.checkout.BaseWalletCheckoutFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * Also acts as the gesture listener for cart rows; only onFling does any work, and the other
 * callbacks return false or do nothing.
 */
public class CartFragment extends BaseWalletCheckoutFragment implements GestureDetector.OnGestureListener {

	private final String TAG = CartFragment.class.getName();
	private CheckoutInterface mCheckoutInterface;
	private ShoppingCartInterface mShoppingCartInterface;

	// UI Layout Views
	private LinearLayout mCartList;
	private Button mBeginCheckout;
	private ImageButton mWalletButton;
	private TextView mGrandTotal;
	private TextView mSubTotal;
	private TextView mShipping;
	private TextView mCredits;
	private LinearLayout mCreditsContainer;
	private TextView mEmptyState;

	// State and data
	protected CheckoutConfig mCheckoutConfig;
	/**
	 * Latest cart from an update event, read by getWallet for the price and by the config task to
	 * redraw totals; null until the first event.
	 */
	protected Cart mCart;
	private PromoCode mPromoCode;
	/**
	 * Cached so onResume can redraw from it instead of asking for the cart again.
	 */
	private UpdateCartEvent mLastUpdateCartEvent;
	/**
	 * Set by a wallet load or a wallet result, passed to the order completion screen, then
	 * cleared.
	 */
	private MaskedWallet mMaskedWallet;
	/**
	 * Kept so that a cancelled wallet screen can reload with the same request.
	 */
	private MaskedWalletRequest mwRequest;

	// Drawable manager
	private DrawableManager mDrawableManager;

	// Gesture
	private GestureDetector mGestureDetector;
	/**
	 * The row last touched or swiped. While it holds an undo button, other rows ignore touches and
	 * the removal timer acts on it.
	 */
	private LinearLayout mCurrentGestureLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement both interfaces, or these casts throw
		// ClassCastException.
		mShoppingCartInterface = (ShoppingCartInterface) getActivity();
		mCheckoutInterface = (CheckoutInterface) getActivity();

		mGestureDetector = new GestureDetector(getActivity(), this);
		mDrawableManager = new DrawableManager(getActivity());

		// The listeners are added on the activity here, once each time the fragment is created.
		addCartStateListeners();

		// Get checkout config
		mCheckoutConfig = new CheckoutConfig();

		// Until this task returns, the default config built above is what populateSummaryDisplay
		// reads.
		new GetCheckoutConfigTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_cart, null);
		mCartList = (LinearLayout) root.findViewById(R.id.cart_list_linear);
		mGrandTotal = (TextView) root.findViewById(R.id.display_grand_total);
		mSubTotal = (TextView) root.findViewById(R.id.display_subtotal);
		mCreditsContainer = (LinearLayout) root.findViewById(R.id.checkout_credit_container);
		mCredits = (TextView) root.findViewById(R.id.display_credits);
		mShipping = (TextView) root.findViewById(R.id.display_shipping);
		mBeginCheckout = (Button) root.findViewById(R.id.button_checkout);
		mEmptyState = (TextView) root.findViewById(R.id.empty_state_text);
		mWalletButton = (ImageButton) root.findViewById(R.id.wallet_button);
		// An empty cart only flashes the empty-state text, and no network shows a toast. Otherwise
		// a preauthorized wallet goes through getWallet, and everything else starts plain checkout
		// behind a loader.
		mBeginCheckout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEmptyCart) {
					flashEmptyCart();
				} else {
					if (!BaseUtil.isNetworkAvailable(getActivity())) {
						DordaNorUtil.showNoConnectionToast(getActivity());
					} else {
						// Preauthorization comes from the base class, and both it and the wallet
						// switch must be true to take the wallet path.
						if (isPreauthorized && Constants.Google.WALLET_ENABLED) {
							getWallet();
						} else {
							mCheckoutInterface.getCheckoutHelper().beginCheckout();
							mLoadingDialog.setLoadingText(getString(R.string.loading_start_checkout));
							mLoadingDialog.show();
						}
					}
				}
			}
		});

		// With the wallet disabled its button is hidden, so only the checkout button leads to
		// checkout.
		if (Constants.Google.WALLET_ENABLED) {
			bindWallet();
		} else {
			mWalletButton.setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new loading dialog is made on each resume, before anything below uses it.
		newLoadingDialog();
		// A cached event is redrawn locally, and the checkout helper gets this fragment's loader
		// manager. With no event yet, the cart is requested and the loader stays until
		// handleUpdateCartEvent hides it.
		if (mLastUpdateCartEvent != null) {
			handleUpdateCartEvent(mLastUpdateCartEvent);
			mCheckoutInterface.getCheckoutHelper().updateLoaderManager(getLoaderManager());
		} else {
			mShoppingCartInterface.getCartHelper().getCart();
			mLoadingDialog.setLoadingText(getString(R.string.loading_cart));
			mLoadingDialog.show();
		}
	}

	/**
	 * Uses the same guards as the checkout button, but always takes the wallet path without
	 * checking preauthorization.
	 */
	private void bindWallet() {
		mWalletButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEmptyCart) {
					flashEmptyCart();
				} else {
					if (!BaseUtil.isNetworkAvailable(getActivity())) {
						DordaNorUtil.showNoConnectionToast(getActivity());
					} else {
						getWallet();
					}
				}
			}
		});
	}

	/**
	 * Without a wallet client, the account picker runs first, and its result under
	 * INTENT_CHOOSE_ACCOUNT calls this method again. With a client, the cart price is formatted
	 * with two decimals, so 19.5 becomes 19.50, and the load result goes to
	 * mOnMaskedWalletLoadedListener.
	 */
	private void getWallet() {
		mLoadingDialog.setLoadingText(getString(R.string.starting_google_wallet));
		mLoadingDialog.show();

		if (mWalletClient == null) {
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
			startActivityForResult(intent, INTENT_CHOOSE_ACCOUNT);
		} else {
			DecimalFormat df = new DecimalFormat("0.00");
			String price = df.format(mCart.getPrice());
			mwRequest = WalletUtil.createMaskedWalletRequest(price, getActivity());
			// Lets the listener open a resolution screen if the load needs the user to act.
			mHandleMaskedWalletWhenReady = true;
			mWalletClient.loadMaskedWallet(mwRequest, mOnMaskedWalletLoadedListener);
		}

	}

    @Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, which asks for the cart again only when no event is cached.
		mShoppingCartInterface.destroyCartLoader();
	}

	private void addCartStateListeners() {
		mShoppingCartInterface.addUpdateCartListener(new UpdateCartListener() {
			@Override
			public void onUpdate(UpdateCartEvent event) {
				// Cached before drawing so onResume can redraw the same cart.
				mLastUpdateCartEvent = event;
				handleUpdateCartEvent(event);
			}
		});

		mCheckoutInterface.addUpdatePendingOrderListener(new UpdatePendingOrderListener() {
			@Override
			public void onUpdate(UpdatePendingOrderEvent event) {
                event.getPendingOrder();
				// The masked wallet rides along only when checkout went through the wallet. It is
				// cleared afterwards so a later plain checkout does not carry it.
				Intent i = new Intent().setClass(getActivity(), CheckoutCompleteOrderActivity.class);
                if(mMaskedWallet != null){
                    i.putExtra("extra_masked_wallet", mMaskedWallet);
                }
				startActivity(i);
                mMaskedWallet = null;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Wallet authorization and masked-wallet resolution share one result path, while account
		// choice and error resolution each have their own.
		switch (requestCode) {

			case INTENT_GET_WALLET_AUTH:
			case REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET:
				switch (resultCode) {

					case Activity.RESULT_OK:
						// RESULT_OK carries the masked wallet, and buyWithGoogleWallet then starts
						// checkout with it.
						mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
						buyWithGoogleWallet();
						break;

					case Activity.RESULT_CANCELED:
						// Load the masked wallet again so payment and address
						// information can be edited.
						mWalletClient.loadMaskedWallet(mwRequest, mOnMaskedWalletLoadedListener);
						break;

					default:
						// Handle all other results.
						int errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", 0);
						// A missing error extra falls back to 0 before handleError runs.
						handleError(errorCode);
						mLoadingDialog.hide();
						break;
				}
				break;
			case INTENT_CHOOSE_ACCOUNT:
				// The chosen account name is saved as a preference before getWallet retries; a
				// cancelled picker just hides the loader.
				if (resultCode == Activity.RESULT_OK) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					PreferencesManager.setPreferenceString("google_wallet_email_address", accountName, getActivity());
					getWallet();
				} else {
					mLoadingDialog.hide();
				}
				break;
			case REQUEST_CODE_RESOLVE_ERR:
				// Reconnect the WalletClient
				mWalletClient.connect();
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing once the wallet is disabled. A present wallet starts checkout and a stored
	 * failed connection is resolved. Otherwise the loader stays up and the flag makes the next
	 * loaded wallet count.
	 */
	private void buyWithGoogleWallet() {
		if (!mGoogleWalletDisabled) {
			if (mMaskedWallet != null) {
				mCheckoutInterface.getCheckoutHelper().beginCheckout();
			} else if (mConnectionResult != null) {
				resolveUnsuccessfulConnectionResult();
			} else {
				// Reset flags and wait for the MaskedWallet again.
				mLoadingDialog.show();
				mHandleMaskedWalletWhenReady = true;
			}
		}
	}

	/**
	 * Fires once, 2 s after start, because the tick interval equals the total. It is restarted on
	 * every cart update and does nothing unless mCurrentGestureLayout is a swiped row
	 * showing its undo button.
	 */
	CountDownTimer mCountDownToRemoveView = new CountDownTimer(2000, 2000) {

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// Acts only on a row that has already become an undo button, so an update with no
			// swipe before it does nothing here.
			if (mCurrentGestureLayout != null && mCurrentGestureLayout.findViewById(R.id.undo_btn) != null) {
				// The row's height is how far it and the rows below move up over 400 ms, while the
				// row fades out in 350 ms.
				int heightToTranslate = mCurrentGestureLayout.getHeight();
                int animDuration = 400;
				// slide out the current view that is being removed
				Animator outAlphaAnimation = ObjectAnimator.ofFloat(mCurrentGestureLayout, "alpha", 1f, 0f).setDuration(350);
				Animator outAnimation = ObjectAnimator.ofFloat(mCurrentGestureLayout, "translationY", 0, -heightToTranslate).setDuration(
						animDuration);

				// When the fade ends the row is removed and each remaining row's translation is
				// reset to 0, because the removed row's space is now gone from the layout.
				outAlphaAnimation.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mCartList.removeView(mCurrentGestureLayout);
						for (int i = 0; i < mCartList.getChildCount(); i++) {
							LinearLayout ll = (LinearLayout) mCartList.getChildAt(i);
							ll.setTranslationY(0);
						}
						mCurrentGestureLayout = null;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});

				AnimatorSet peopleLeave = new AnimatorSet();
				ArrayList<Animator> allAnimations = new ArrayList<Animator>();
				boolean found = false;
				// Rows after the first one whose id equals the removed row's id slide up together
				// with it.
				for (int i = 0; i < mCartList.getChildCount(); i++) {
					LinearLayout currentLayout = (LinearLayout) mCartList.getChildAt(i);
					if (found == true) {
						Animator ats = ObjectAnimator.ofFloat(currentLayout, "translationY", 0, -heightToTranslate).setDuration(
								animDuration);
						allAnimations.add(ats);
					}
					if (currentLayout.getId() == mCurrentGestureLayout.getId()) {
						found = true;
					}
				}

				allAnimations.add(outAlphaAnimation);
				allAnimations.add(outAnimation);

				peopleLeave.playTogether(allAnimations);

				peopleLeave.start();

			}
		}
	};

	/**
	 * Redraws the list in place from the event. Rows are matched by product option id, so a row
	 * keeps its views and spinner across updates. Any exception is caught and is logged only when
	 * THROW_CAUGHT_EXCEPTIONS is set.
	 */
	private void handleUpdateCartEvent(UpdateCartEvent event) {
		try {
			LayoutInflater inflater = getLayoutInflater(null);
			mLoadingDialog.hide();
			// New rows are collected here and added after the matching pass, so the inner loops
			// only scan rows that existed before this event.
			ArrayList<View> viewToAddToLayout = new ArrayList<View>();
			mCart = event.getCart();
			// An empty cart clears every row but a swiped one showing undo, and shows the empty
			// state; the checkout buttons then only flash it until a cart with items comes.
			if (event.getCart().getItems().size() == 0) {
				mEmptyCart = true;
				mEmptyState.setVisibility(View.VISIBLE);
				// Walks backwards so that removing a child does not shift the ones still to be
				// checked.
				for (int i = mCartList.getChildCount() - 1; i >= 0; i--) {
					if (mCartList.getChildAt(i).findViewById(R.id.undo_btn) == null) {
						mCartList.removeViewAt(i);
					}
				}
			} else {
				mEmptyCart = false;
				mEmptyState.setVisibility(View.GONE);
				// EFFICIENTLY REWRITE THE CART
				// Remove all components not in incoming tag, but a swiped row showing undo
				for (int i = 0; i < mCartList.getChildCount(); i++) {
					boolean foundView = false;
					View oldView = mCartList.getChildAt(i);
					CartItem oldCartItem = (CartItem) oldView.getTag();
					for (CartItem ci : event.getCart().getItems()) {
						// Two rows match when their product option ids are equal; each row's tag
						// is its CartItem.
						if (oldCartItem.getProductOptionId().equals(ci.getProductOptionId())) {
							foundView = true;
						}
					}
					if (foundView == false && oldView.findViewById(R.id.undo_btn) == null) {
						mCartList.removeView(oldView);
						// the next child shifted into this index
						i--;
					}
				}
				// add new view components to top of cart, or update existing
				// components
				for (CartItem ci : event.getCart().getItems()) {
					boolean found = false;
					for (int i = 0; i < mCartList.getChildCount(); i++) {
						if (!found) {
							View oldView = mCartList.getChildAt(i);
							CartItem oldCartItem = (CartItem) oldView.getTag();
							if (oldCartItem.getProductOptionId().equals(ci.getProductOptionId())) {
								// Update existing component
								Spinner cartItemQuantity = (Spinner) oldView.findViewById(R.id.cart_item_quantity);
								TextView cartItemTotal = (TextView) oldView.findViewById(R.id.cart_item_total);
								// The selection index is the quantity itself, so index i of
								// getQuantityList must hold quantity i; the listener below sends
								// the selected position back as the new quantity. For example,
								// position 3 means a quantity of 3.
								cartItemQuantity.setSelection(ci.getQuantity().intValue(), false);
								// Totals show as whole dollars, and DecimalFormat rounds
								// half-even, so 12.50 shows as $12 and 13.50 as $14.
								DecimalFormat df = new DecimalFormat("$0");
								cartItemTotal.setText(df.format(ci.getTotalPrice()));
								// The unit price is kept on the total view's tag.
								cartItemTotal.setTag(ci.getPrice());
								// Undo re-adds the row's tag, so it follows the new quantity.
								oldView.setTag(ci);
								found = true;
							}
						}
					}
					if (!found) {
						// Add new component
						View itemView = inflater.inflate(R.layout.component_cart_item, null);
						// This tag is what the matching passes, the quantity listener and the
						// swipe read back.
						itemView.setTag(ci);
						CacheableImageView cartPic = (CacheableImageView) itemView.findViewById(R.id.cart_item_image);
						TextView cartItemName = (TextView) itemView.findViewById(R.id.cart_item_name);
						Spinner cartItemQuantity = (Spinner) itemView.findViewById(R.id.cart_item_quantity);
						TextView cartItemTotal = (TextView) itemView.findViewById(R.id.cart_item_total);
						TextView cartItemOption = (TextView) itemView.findViewById(R.id.cart_item_option);
						// The image loads through the drawable manager, with a white background
						// until it arrives.
						mDrawableManager.queue(new UIDrawableToLoad(ci.getPhotoUrl(), cartPic, R.drawable.bg_white), getActivity());
						cartItemName.setText(ci.getName());
						cartItemQuantity.setSelection(ci.getQuantity().intValue());

						// An option name that is null or empty hides the option line.
						if (ci.getOptionName() != null && !TextUtils.isEmpty(ci.getOptionName())) {
							cartItemOption.setText(ci.getOptionName());
						} else {
							cartItemOption.setVisibility(View.GONE);
						}
						DecimalFormat df = new DecimalFormat("$0");
						cartItemTotal.setText(df.format(ci.getTotalPrice()));
						cartItemTotal.setTag(ci.getPrice());
						// The spinner lists the cart helper's quantities, so positions map to
						// quantities as described above.
						ArrayList<Integer> qtys = mShoppingCartInterface.getCartHelper().getQuantityList();
						cartItemQuantity.setAdapter(new QuantityAdapter(qtys));
						// The false argument sets the selection without animating to it.
						cartItemQuantity.setSelection(ci.getQuantity().intValue(), false);
						viewToAddToLayout.add(itemView);
						cartItemQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// Climbs from the selected item view to the cart row (id
								// top_level_component_cart_item), whose tag is the CartItem set
								// above. It checks at most five levels above the grandparent, so a
								// deeper layout reads the tag of some other view.
								View parentRow = (View) view.getParent().getParent();
								if (parentRow.getId() != R.id.top_level_component_cart_item) {
									parentRow = (View) parentRow.getParent();
								}
								if (parentRow.getId() != R.id.top_level_component_cart_item) {
									parentRow = (View) parentRow.getParent();
								}
								if (parentRow.getId() != R.id.top_level_component_cart_item) {
									parentRow = (View) parentRow.getParent();
								}
								if (parentRow.getId() != R.id.top_level_component_cart_item) {
									parentRow = (View) parentRow.getParent();
								}
								if (parentRow.getId() != R.id.top_level_component_cart_item) {
									parentRow = (View) parentRow.getParent();
								}

								CartItem ci = (CartItem) parentRow.getTag();
								// The selected position is sent as the new quantity for this
								// product option, and the next cart event redraws the row.
								mShoppingCartInterface.getCartHelper().addToCart(ci.getProductOptionId(), position);
								mLoadingDialog.setLoadingText(getString(R.string.updating_cart));
								mLoadingDialog.show();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						itemView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// While a swiped row shows undo, other rows cannot be swiped.
								if (mCurrentGestureLayout != null && mCurrentGestureLayout.findViewById(R.id.undo_btn) != null) {
									return false;
								}
								// The touched row is remembered so onFling and the timer know
								// which row to act on.
								mCurrentGestureLayout = (LinearLayout) v;
								return mGestureDetector.onTouchEvent(event);
							}
						});
					}
				}
				// addView appends, so new rows go after the existing ones, in cart order.
				for (View itemView : viewToAddToLayout) {
					mCartList.addView(itemView);
				}
			}
			// Totals are worked out again on every event, empty or not.
			populateSummaryDisplay(event.getCart());
            // A swipe sends a zero quantity, and the event that results starts this timer, which
            // then slides the undo row out.
            mCountDownToRemoveView.start();
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e(TAG, "errr", ex);
			}
		}
	}

	/**
	 * True while the latest cart has no items; in that state both checkout buttons only flash the
	 * empty-state text.
	 */
	private boolean mEmptyCart = false;
	/**
	 * Counts the finished fade cycles of the current flash and goes back to 0 after the last one.
	 */
	private int mEmptyCartFlashes = 0;
	/**
	 * Each cycle fades the text to half opacity and back, 500 ms each way, so two cycles last
	 * about two seconds.
	 */
	private final int EMPTY_FLASH_COUNT = 2;
	/**
	 * Request code for the account picker, matched in onActivityResult.
	 */
	private final int INTENT_CHOOSE_ACCOUNT = 11;
	/**
	 * Request code passed to startResolutionForResult and matched in onActivityResult.
	 */
	public static final int INTENT_GET_WALLET_AUTH = 169;
	/**
	 * When true, buyWithGoogleWallet does nothing.
	 */
	private boolean mGoogleWalletDisabled = false;

	/**
	 * Chains a fade-out and a fade-in, then calls itself until EMPTY_FLASH_COUNT cycles have run.
	 */
	private void flashEmptyCart() {
		ObjectAnimator mAnim = ObjectAnimator.ofFloat(mEmptyState, "alpha", 1f, 0.5f);
		mAnim.setDuration(500);
		mAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				ObjectAnimator mAnim = ObjectAnimator.ofFloat(mEmptyState, "alpha", .5f, 1f);
				mAnim.setDuration(500);
				mAnim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mEmptyCartFlashes++;
						if (mEmptyCartFlashes < EMPTY_FLASH_COUNT) {
							flashEmptyCart();
						} else {
							mEmptyCartFlashes = 0;
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
				mAnim.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		mAnim.start();
	}

	/**
	 * Does nothing for a null cart, so the config task can call it before any cart has arrived.
	 * Shipping is free unless the pre-discount price is under 25, and then 5 is added. For
	 * example, a price of 20 with 10 percent off gives a discount of 2, a total of 18, shipping of
	 * 5 and a grand total of 23, while the subtotal still shows 20.
	 */
	public void populateSummaryDisplay(Cart c) {
        if(c != null) {
            try {
                mShipping.setText(getString(R.string.free));
                DecimalFormat df = new DecimalFormat("$0");
                // The credit line is display only. It shows when credits are enabled and positive,
                // and the grand total below is built from price, discount and shipping alone.
                if (mCheckoutConfig.getEnableCredits()) {
                    Double creditToApply = c.getCreditToApply();
                    if (creditToApply > 0) {
                        mCredits.setText(df.format(creditToApply));
                        mCreditsContainer.setVisibility(View.VISIBLE);
                    }
                }
                Double price = c.getPrice();
                Double discountOfPrice = 0d;
                if (mCheckoutConfig != null && mCheckoutConfig.getBlanketPercentOff() > 0) {
                    discountOfPrice = price * (mCheckoutConfig.getBlanketPercentOff() / 100.0);
                }

                Double totalPrice = price - discountOfPrice;
                // Handle free shipping over threshold ----------------------------
                Double shipping = 0d;
                if (price < 25) {
                    shipping = 5d;
                    mShipping.setText(df.format(shipping));
                }
                mSubTotal.setText(df.format(price));
                mGrandTotal.setText(df.format(totalPrice + shipping));
            } catch (Exception ex) {

            }
        }
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * The direction comes from comparing the raw x of the start and the end: a fling that ends
	 * left of where it started moves the row left by its full width.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float xTranslation = mCurrentGestureLayout.getWidth();
		if (e1.getRawX() > e2.getRawX()) {
			xTranslation = -xTranslation;
		}

		mCurrentGestureLayout.animate().translationX(xTranslation).alpha(0).setDuration(200).withLayer()
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						// A row that already shows undo is not handled again. Otherwise its views
						// are swapped for the undo button and the item is set to quantity 0. The
						// row keeps its CartItem tag, so later updates still match it and the
						// removal passes keep it.
						if (mCurrentGestureLayout.findViewById(R.id.undo_btn) == null) {
							CartItem itemToRemove = (CartItem) mCurrentGestureLayout.getTag();
							View undoView = getActivity().getLayoutInflater().inflate(R.layout.component_undo_button, null);
							Button undoButton = (Button) undoView.findViewById(R.id.undo_btn);
							// The undo button carries the removed item, quantity included.
							undoButton.setTag(itemToRemove);
							undoButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View view) {
									// Puts the item back with its quantity; the cart event adds a new row.
									CartItem item = (CartItem) view.getTag();
									mCartList.removeView(mCurrentGestureLayout);
									mCurrentGestureLayout = null;
									mShoppingCartInterface.getCartHelper().addToCart(item.getProductOptionId(), item.getQuantity());
									mLoadingDialog.setLoadingText(getString(R.string.updating_cart));
									mLoadingDialog.show();
								}
							});

							mCurrentGestureLayout.removeAllViews();
							mCurrentGestureLayout.addView(undoView);
							// The row is moved back into place and faded in, so the undo button
							// appears where the item was.
							mCurrentGestureLayout.setTranslationX(0);
							mCurrentGestureLayout.setVisibility(View.VISIBLE);
							mCurrentGestureLayout.animate().alpha(1f).setDuration(200).withLayer();

							// update the cart in the ui and service
							mShoppingCartInterface.getCartHelper().addToCart(itemToRemove.getProductOptionId(), 0);
							mLoadingDialog.setLoadingText(getString(R.string.updating_cart));
							mLoadingDialog.show();

							mCurrentGestureLayout.setClickable(false);
						}
					}

					@Override
					public void onAnimationCancel(Animator animator) {

					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				}).start();
		return false;
	}

	/**
	 * Loads checkout settings off the main thread. Any failure or exception yields null, which
	 * leaves the current config in place.
	 */
	class GetCheckoutConfigTask extends AsyncTask<Void, Void, CheckoutConfig> {

		@Override
		protected CheckoutConfig doInBackground(Void... params) {
			try {
				DordaNorResponse<CheckoutConfig> config = CheckoutApiHandler.getCheckoutConfig(getActivity());
				if (config.isSuccess()) {
					return config.getResult();
				}
			} catch (Exception ex) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS) {
					Log.e(TAG, "get checkout config exception", ex);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(CheckoutConfig checkoutConfig) {
			if (checkoutConfig != null) {
				mCheckoutConfig = checkoutConfig;
				// Only a positive blanket percent builds a promo and redraws the totals, which
				// then apply that discount.
				if (mCheckoutConfig.getBlanketPercentOff() > 0) {
					mPromoCode = new PromoCode(mCheckoutConfig.getBlanketPromoDisplay(), mCheckoutConfig.getBlanketPercentOff(),
							!mCheckoutConfig.getEnableCredits());
					populateSummaryDisplay(mCart);
				}
			}
		}
	}

	/**
	 * Spinner adapter over a fixed list. Observers are ignored, so the list is not expected to
	 * change once set, and item ids equal positions.
	 */
	private class QuantityAdapter implements SpinnerAdapter {

		private ArrayList<Integer> quantity;

		public QuantityAdapter(ArrayList<Integer> qty) {
			this.quantity = qty;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drop-down rows use the same layout as the closed spinner.
			return this.getView(position, convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public int getCount() {
			return this.quantity.size();
		}

		@Override
		public Object getItem(int position) {
			return this.quantity.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is reused when the spinner passes a convertView, and only its text is rebound.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.component_quantity_cart_spinner_item, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.spinner_text);
			textView.setText(this.quantity.get(position).toString());

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.component_quantity_cart_spinner_item;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

	}

	/**
	 * Stores the wallet even when loading fails. A resolution is started only while
	 * mHandleMaskedWalletWhenReady is set, and its result comes back to onActivityResult under
	 * INTENT_GET_WALLET_AUTH. Otherwise the loader is hidden, with an error when there is no
	 * resolution.
	 */
	private WalletClient.OnMaskedWalletLoadedListener mOnMaskedWalletLoadedListener = new WalletClient.OnMaskedWalletLoadedListener() {
		@Override
		public void onMaskedWalletLoaded(ConnectionResult connectionResult, MaskedWallet maskedWallet) {
			mMaskedWallet = maskedWallet;
			// On success the flag is cleared and checkout goes on through buyWithGoogleWallet.
			if (connectionResult.isSuccess()) {
				mHandleMaskedWalletWhenReady = false;
				buyWithGoogleWallet();
			} else {
				if (connectionResult.hasResolution()) {
					try {
						if (mHandleMaskedWalletWhenReady) {
							connectionResult.startResolutionForResult(getActivity(), INTENT_GET_WALLET_AUTH);
							// Cleared so that a later failed load hides the loader instead of
							// opening the resolution again.
							mHandleMaskedWalletWhenReady = false;
						} else {
							mLoadingDialog.hide();
						}
					} catch (IntentSender.SendIntentException e) {
						// A resolvable connection error, try again after
						// connecting.
						mWalletClient.connect();
					}
				} else {
					handleError(connectionResult.getErrorCode());
					mLoadingDialog.hide();
				}
			}
		}
	};

}
