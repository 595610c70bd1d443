/*
 * Keeps a Wallet client connected while the fragment is started and records whether the user is
 * pre-authorized. It also turns connection failures into a resolution activity, an error dialog, a
 * delayed retry or a toast. onCreate builds the client and the retry handler only when the wallet
 * flag is on; onStart and onStop then connect and disconnect under the same flag. A failed
 * connection is stored with a request code and is acted on at once only when one of the two "when
 * ready" flags is set; otherwise it waits until resolveUnsuccessfulConnectionResult is called.
 * Retries go through a static handler that holds the fragment weakly and reconnects after a delay
 * that doubles each time.
 */
package com.dordanor.ui.fragments.checkout;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.wallet.WalletClient;
import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.ui.fragments.BaseFragment;

import java.lang.ref.WeakReference;

/**
 * A BaseWalletCheckoutFragment implements the required connection callbacks methods of the
 * {@link com.google.android.gms.common.GooglePlayServicesClient} class.
 */
public abstract class BaseWalletCheckoutFragment extends BaseFragment implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        WalletClient.OnPreAuthorizationDeterminedListener {

    /**
     * Request codes passed to startResolutionForResult or the error dialog; results come back to
     * the host activity's onActivityResult under these values.
     */
    public static final int REQUEST_CODE_RESOLVE_ERR = 1000;
    public final static int REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET = 1001;
    protected final static int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1002;
    protected final static int REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET = 1003;

    protected WalletClient mWalletClient;
    /**
     * When either flag is true, onConnectionFailed resolves the failure immediately instead of
     * only storing it.
     */
    protected boolean mHandleMaskedWalletWhenReady = false;
    protected boolean mHandleFullWalletWhenReady = false;

    /**
     * Holds the last failed connection result and is reset to null after each resolve attempt, so
     * resolveUnsuccessfulConnectionResult needs a failure stored first.
     */
    protected ConnectionResult mConnectionResult;
    private RetryHandler mRetryHandler;
    /**
     * Counts retries scheduled by this instance; with MAX_RETRIES of 3, the fourth reconnect
     * request reports an error instead.
     */
    private int mRetryCounter = 0;
    /**
     * Base delay in milliseconds; the retries fire after 3000, 6000 and 12000 ms (3000 *
     * 2^counter).
     */
    private static final long INITIAL_RETRY_DELAY = 3000;
    private static final int MESSAGE_RETRY_CONNECTION = 1010;
    private static final int MAX_RETRIES = 3;

    protected boolean isPreauthorized = false;
    protected int mRequestCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Constants.Google.WALLET_ENABLED) {
            // Retaining the instance keeps the client and retry handler alive across configuration
            // changes.
            setRetainInstance(true);

            // The client is bound to the account name stored in preferences.
            String accountName = PreferencesManager.getPreferenceString("google_wallet_email_address", getActivity());

            // Initialize the WalletClient
            mWalletClient = new WalletClient(getActivity(), Constants.Google.WALLET_ENVIRONMENT, accountName, this, this);

            // Create a Handler for retry attempts for processing connection result errors.
            mRetryHandler = new RetryHandler(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Constants.Google.WALLET_ENABLED) {
            // Connect to the Wallet.
            mWalletClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Constants.Google.WALLET_ENABLED) {
            mWalletClient.disconnect();
            // Dropping queued retry messages stops a delayed retry from reconnecting a stopped
            // fragment.
            mRetryHandler.removeMessages(MESSAGE_RETRY_CONNECTION);
        }
    }

    /**
     * Callback methods from the {@link com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks} interface.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Determine whether we are pre-authorized for Wallet.
        mWalletClient.checkForPreAuthorization(this);
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Only the flag is kept; the ConnectionResult passed here is not read.
     */
    @Override
    public void onPreAuthorizationDetermined(ConnectionResult result,
                                             boolean isPreAuthorized) {
        isPreauthorized = isPreAuthorized;
    }

    /**
     * Callback methods from the {@link com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener} interface.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mConnectionResult = result;
        // Overwrites any request code set earlier, so a resolution started from this failure
        // reports back under REQUEST_CODE_RESOLVE_ERR.
        mRequestCode = REQUEST_CODE_RESOLVE_ERR;
        if (mHandleMaskedWalletWhenReady || mHandleFullWalletWhenReady) {
            resolveUnsuccessfulConnectionResult();
        }
    }

    /**
     * Tries three paths in order: a resolution the result carries, then a dialog for
     * user-recoverable codes, then a backoff retry for codes 7 and 8 and handleError for the rest.
     */
    protected void resolveUnsuccessfulConnectionResult() {
        if (mConnectionResult.hasResolution()) {
            // Google Play services has a resolution for this error, start the resolution
            try {
                // With no request code set, the resolution reports back under the masked-wallet
                // code.
                if (mRequestCode == 0) {
                    mRequestCode = REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET;
                }
                mConnectionResult.startResolutionForResult(getActivity(), mRequestCode);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, falls back to a delayed reconnect that
                // counts against MAX_RETRIES.
                reconnect();
            }
        } else {
            int errorCode = mConnectionResult.getErrorCode();
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                // Cancelling this dialog reconnects at once, without going through the retry
                // counter.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(),
                        REQUEST_CODE_RESOLVE_ERR, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Handle canceling the dialog
                                mWalletClient.connect();
                            }
                        });
                dialog.show();
            } else {
                switch (errorCode) {
                    case 7:
                    case 8:
                        reconnect();
                        break;
                    default:
                        handleError(errorCode);
                        break;
                }
            }
        }
        // Cleared on every path, including after a retry has been scheduled.
        mConnectionResult = null;
    }

    private void reconnect() {
        if (mRetryCounter < MAX_RETRIES) {
            Message msg = mRetryHandler.obtainMessage(MESSAGE_RETRY_CONNECTION);
            // Exponential backoff between retries
            long delay = (long) (INITIAL_RETRY_DELAY * Math.pow(2, mRetryCounter));
            mRetryHandler.sendMessageDelayed(msg, delay);
            mRetryCounter++;
        } else {
            // Once the retries are used up, reports code 402, which handleError sends to the
            // generic unavailable toast.
            handleError(402);
        }
    }

    /**
     * Code 406 shows the spending-limit message with the code as a format argument, 408 shows
     * nothing, and any other code shows the generic toast; subclasses may override this.
     */
    protected void handleError(int errorCode) {
        switch (errorCode) {
            case 406:
                Toast.makeText(getActivity(), getString(R.string.google_spending_limit_exceeded, errorCode), Toast.LENGTH_LONG).show();
                break;
            case 408:
                break;
            default:
                displayGoogleWalletErrorToast(errorCode);
                break;
        }
    }

    /**
     * Every code shows the same message text.
     */
    private void displayGoogleWalletErrorToast(int errorCode) {
        String errorMessage = getString(R.string.google_wallet_unavailable);
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Helper class to handle connection retries to the wallet client in the case it is unavailable.
     */
    private static class RetryHandler extends Handler {
        /**
         * The weak reference stops queued delayed messages from keeping a destroyed fragment
         * alive.
         */
        private WeakReference<BaseWalletCheckoutFragment> mWeakReference;

        protected RetryHandler(BaseWalletCheckoutFragment fragment) {
            mWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_RETRY_CONNECTION:
                    BaseWalletCheckoutFragment fragment = mWeakReference.get();
                    // If the fragment has already been garbage-collected, the retry is silently
                    // dropped.
                    if (fragment != null) {
                        fragment.mWalletClient.connect();
                    }
                    break;
            }
        }
    }
}
