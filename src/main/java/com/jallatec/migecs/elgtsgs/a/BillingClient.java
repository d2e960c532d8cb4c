/*
 * Talks to Google Play's in-app billing v3 bound service for one-time in-app products. startSetup
 * binds to Play and asks isBillingSupported. The query, consume and purchase calls all go through
 * checkSetup, so they throw SetupException until that answer was RESULT_OK and the service is
 * still connected. Query and consume run on a new thread each and post their result through
 * mainHandler. launchPurchaseFlow starts Play's buy screen, and the host activity must pass its
 * result to handleActivityResult, which checks the RSA signature against publicKey before building
 * a Purchase. dispose unbinds and clears the shared state.
 */
package com.jallatec.migecs.elgtsgs.a;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.jallatec.migecs.elgtsgs.Logger;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** Google Play in-app billing v3 over Play's bound service; listeners are called on the main thread. */
public class BillingClient {
    /**
     * Compared against Play's RESPONSE_CODE values; RESULT_ERROR is also used locally for
     * RemoteException, parse and signature failures.
     */
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ERROR = 6;
    private static final int API_VERSION = 3;
    private static final String TYPE = "inapp";

    private final Context context;
    private final String publicKey;
    /**
     * Tied to the main looper so results from the worker threads in queryInventoryAsync and
     * consumeAsync reach their listeners on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private ServiceConnection connection;
    private IInAppBillingService service;
    /**
     * True only after isBillingSupported answered RESULT_OK; checkSetup also requires service !=
     * null, so a disconnect blocks calls even while this stays true.
     */
    private boolean setupDone;
    /**
     * requestCode and purchaseListener describe the single pending purchase flow; a second
     * launchPurchaseFlow overwrites both, so only the last flow's result is delivered.
     */
    private int requestCode;
    private PurchaseListener purchaseListener;

    public BillingClient(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean debug) {
        this.debug = debug;
    }

    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // The listener always gets the raw code, so a caller can tell
                    // RESULT_BILLING_UNAVAILABLE from other codes; a RemoteException becomes
                    // RESULT_ERROR.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), TYPE);
                } catch (RemoteException e) {
                    response = RESULT_ERROR;
                }
                setupDone = response == RESULT_OK;
                listener.onSetupFinished(new PurchaseResult(response, "isBillingSupported : " + response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // setupDone is left as it was, but checkSetup still fails from here on because
                // service is null.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pins the bind intent to Play's package, so only Play's own service can answer it.
        intent.setPackage("com.android.vending");
        // On a refused bind, the listener is called synchronously from startSetup rather than
        // later from onServiceConnected. The connection is cleared so dispose does not unbind a
        // connection that was never bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new PurchaseResult(RESULT_BILLING_UNAVAILABLE, "billing service unavailable"));
        }
    }

    private void checkSetup() throws SetupException {
        if (!setupDone || service == null) {
            throw new SetupException("billing setup not done");
        }
    }

    public void queryInventoryAsync(final QueryListener listener) throws SetupException {
        checkSetup();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                PurchaseResult result = new PurchaseResult(RESULT_OK, "inventory queried");
                try {
                    String continuation = null;
                    // Pages through owned purchases: each non-empty INAPP_CONTINUATION_TOKEN is
                    // passed to the next getPurchases call, and an empty or missing token ends the
                    // loop.
                    do {
                        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), TYPE, continuation);
                        // A non-OK page stops the loop through PayException; purchases added from
                        // earlier pages stay in the inventory that the listener receives.
                        checkResponse(owned.getInt("RESPONSE_CODE"), "getPurchases");
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The data and signature lists are read by the same index; a later entry
                        // with the same sku replaces the earlier one in the map.
                        for (int i = 0; i < data.size(); i++) {
                            Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                            inventory.purchases.put(purchase.sku, purchase);
                        }
                        continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (!TextUtils.isEmpty(continuation));
                } catch (PayException e) {
                    result = e.getResult();
                } catch (Exception e) {
                    result = new PurchaseResult(RESULT_ERROR, "query error : " + e);
                }
                // Copied to a final local because the posted Runnable can only capture final
                // values.
                final PurchaseResult queried = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryFinished(queried, inventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) throws SetupException {
        checkSetup();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PurchaseResult result = new PurchaseResult(RESULT_OK, "consumed " + purchase.sku);
                try {
                    // Consumes by the purchaseToken parsed from the purchase JSON; a non-OK answer
                    // becomes that code's PayException result.
                    checkResponse(service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token), "consumePurchase");
                } catch (PayException e) {
                    result = e.getResult();
                } catch (RemoteException e) {
                    result = new PurchaseResult(RESULT_ERROR, "consume error : " + e);
                }
                final PurchaseResult consumed = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, consumed);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String extraData)
            throws SetupException, PayException, RemoteException, IntentSender.SendIntentException {
        checkSetup();
        // Runs on the caller's thread; failures up to the buy screen reach the caller as
        // exceptions, not through the listener.
        Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, TYPE, extraData);
        checkResponse(buy.getInt("RESPONSE_CODE"), "getBuyIntent");
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        // Stored before the screen starts so handleActivityResult can claim the result carrying
        // this request code.
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for results it does not own so the activity can handle them. The listener
        // is cleared before use, so a repeated result is never delivered twice.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        // A null Intent counts as RESULT_ERROR, but an Intent without a RESPONSE_CODE extra counts
        // as RESULT_OK.
        int response = data == null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            // For example, RESULT_CANCELED with response 0 reports RESULT_USER_CANCELED (1), while
            // response 6 reports 6 whatever the resultCode is.
            int code = response == RESULT_OK ? RESULT_USER_CANCELED : response;
            listener.onPurchaseFinished(new PurchaseResult(code, "purchase not completed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Starts as a failure, so when verify returns false the listener gets RESULT_ERROR and a
        // null purchase.
        PurchaseResult result = new PurchaseResult(RESULT_ERROR, "signature verification failed");
        Purchase purchase = null;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // publicKey must be a Base64 X.509 RSA key. The signature covers the exact UTF-8 bytes
            // of the purchase JSON, so any change to that string fails verification.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes("UTF-8"));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                purchase = new Purchase(purchaseData, signature);
                result = new PurchaseResult(RESULT_OK, "purchase success");
            }
        } catch (Exception e) {
            // A bad key or Base64 text, malformed purchase JSON, or a missing data or signature
            // extra ends here as RESULT_ERROR.
            result = new PurchaseResult(RESULT_ERROR, "bad purchase : " + e);
        }
        if (debug) {
            Logger.log("purchase checked, " + result);
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    private static void checkResponse(int response, String call) throws PayException {
        if (response != RESULT_OK) {
            throw new PayException(response, call + " failed : " + response);
        }
    }

    /**
     * Can be called more than once, because the connection is cleared after unbinding. Clearing
     * setupDone makes later billing calls throw SetupException until startSetup succeeds again.
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        setupDone = false;
        purchaseListener = null;
    }

    public interface SetupListener {
        void onSetupFinished(PurchaseResult result);
    }

    public interface QueryListener {
        void onQueryFinished(PurchaseResult result, Inventory inventory);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, PurchaseResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(PurchaseResult result, Purchase purchase);
    }

    /**
     * Thrown synchronously by every billing call made before setup succeeded or after dispose.
     */
    public static class SetupException extends Exception {
        public SetupException(String message) {
            super(message);
        }
    }
}
