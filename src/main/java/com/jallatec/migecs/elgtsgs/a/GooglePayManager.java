/*
 * Drives a consumable in-app purchase through BillingClient and reports each step to a
 * PayCallback. Builder.build() checks its inputs and calls init(), which starts setup. On success,
 * the inventory query checks whether the product is already owned: it consumes it first if so, and
 * otherwise asks the callback to request a purchase. purchase() launches the flow with request
 * code 1001, and purchaseListener consumes the bought item and hands it to the callback. The
 * listeners share billingClient, productId, initialized and purchasing, and all of them return
 * early once dispose() has nulled the client.
 */
package com.jallatec.migecs.elgtsgs.a;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jallatec.migecs.elgtsgs.Logger;

import java.lang.ref.WeakReference;

public class GooglePayManager {
    private BillingClient billingClient;
    private String productId;
    private String publicKey = "";
    private PayCallback callback;
    private String extraData;
    /**
     * Set only after setup succeeds; purchase() does nothing until then.
     */
    private boolean initialized = false;
    /**
     * Set once a purchase flow is launched; after that, a successful consume no longer triggers
     * another purchase request.
     */
    private boolean purchasing = false;
    /**
     * Held weakly so the manager does not keep the context alive; purchase() casts it to Activity,
     * so the Builder must be given an Activity.
     */
    private final WeakReference<Context> contextRef;

    private GooglePayManager(Builder builder) {
        this.contextRef = new WeakReference<>(builder.context);
        this.productId = builder.productId;
        this.publicKey = builder.publicKey;
        this.callback = builder.callback;
        this.extraData = builder.extraData;
    }


    /**
     * Must run before purchase(); setup completes asynchronously, so initialized stays false until
     * onSetupFinished sees success.
     */
    public void init() {
        Logger.log("google pay init");
        billingClient = new BillingClient(contextRef.get(), publicKey);
        billingClient.enableDebugLogging(true);
        billingClient.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(PurchaseResult result) {
                if (!result.isSuccess()) {
                    Logger.log("google pay init fail");
                } else if (billingClient == null) {
                    Logger.log("google pay init fail, error : Hepler is null");
                } else {
                    Logger.log("google pay init complete,start query");
                    initialized = true;
                    try {
                        billingClient.queryInventoryAsync(queryListener);
                    } catch (BillingClient.SetupException e) {
                        e.printStackTrace();
                        Logger.log("query error : " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Handles the inventory query after setup. An owned copy of the product is consumed first, and
     * consumeListener then requests the purchase; otherwise the purchase is requested right away.
     * On query failure it only logs, and the callback is never told.
     */
    BillingClient.QueryListener queryListener = new BillingClient.QueryListener() {
        @Override
        public void onQueryFinished(PurchaseResult result, Inventory inventory) {
            if (billingClient == null) {
                Logger.log("Query Helper is null");
                return;
            }
            if (result.isFailure()) {
                Logger.log("google pay query fail" + result.message);
                return;
            }
            boolean contain = inventory.hasPurchase(productId);
            Logger.log("contain commodity : " + productId + "===" + contain);
            if (contain) {
                Purchase purchase = inventory.getPurchase(productId);
                Logger.log("query commodity sku : " + purchase.getSku());
                try {
                    // The success message is logged before consumeAsync is called; if the call
                    // throws, only the fail message follows and no callback runs.
                    Logger.log("contain commodity " + productId + " no expense,call consumeAsync  -->  success");
                    billingClient.consumeAsync(purchase, consumeListener);
                } catch (Exception e) {
                    Logger.log("contain commodity " + productId + " no expense,call consumeAsync  -->  fail");
                }
            } else {
                callback.onPurchaseRequested();
            }
        }
    };

    /**
     * Runs after a consume, whether of a leftover item found by the query or of a fresh purchase.
     * Status 6 and a new purchase request happen only while purchasing is false, that is, for the
     * leftover item; after a real purchase it only logs. A failed consume reports status 7 in both
     * cases.
     */
    BillingClient.ConsumeListener consumeListener = new BillingClient.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, PurchaseResult result) {
            if (billingClient == null) {
                return;
            }
            Logger.log("call consume finish");
            Logger.log("current comodity id : " + productId);
            String msg = result.getMessage();
            Logger.log("consume result : " + result.isSuccess());
            if (result.isSuccess()) {
                // The consumed sku must match the current product id; a consume of any other
                // product is ignored.
                if (purchase.getSku().equals(productId) && productId != ("")) {
                    Logger.log("consume commodity " + productId + " success");
                    if (!purchasing) {
                        callback.onStatusChanged(6, "consume suceess");
                        callback.onPurchaseRequested();
                    }
                }
            } else {
                callback.onStatusChanged(7, "error : " + msg);
                Logger.log("consume commidty " + productId + " fail , error : " + msg);
            }
        }
    };

    /**
     * Receives the outcome of launchPurchaseFlow. Failure reports status 5 and closes. Success
     * reports status 4, starts consuming the item and passes it to onPaySuccess, then returns
     * without onClose. If either call throws, control falls through to onClose.
     */
    BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {

        @Override
        public void onPurchaseFinished(PurchaseResult result, Purchase purchase) {
            if (billingClient == null) {
                return;
            }
            if (result.isFailure()) {
                callback.onStatusChanged(5, "fail error : " + result);
                Logger.log("Error purchasing: " + result);
                callback.onClose();
                return;
            }
            if (result.isSuccess()) {
                try {
                    callback.onStatusChanged(4, "success");
                    billingClient.consumeAsync(purchase, consumeListener);
                    Logger.log("buy commodity " + productId + " success,call expense right now");
                    callback.onPaySuccess(purchase);
                    return;
                } catch (Exception e) {
                    Logger.log("buy commodity " + productId + " fail");
                }
            } else {
                // Reached only when the result is neither failure nor success.
                callback.onStatusChanged(5, "fail error");
            }
            callback.onClose();
        }
    };

    /**
     * Ignored until setup has succeeded. Reports status 2 before launching and status 3 if
     * launching throws. The id given here replaces the Builder's, so the listeners compare against
     * it.
     */
    public void purchase(String productId) {
        if (!initialized) {
            Logger.log("google pay isn't complete");
            return;
        }
        try {
            callback.onStatusChanged(2, "success");
            this.productId = productId;
            purchasing = true;
            billingClient.launchPurchaseFlow((Activity) contextRef.get(), productId, 1001, purchaseListener, extraData);
            Logger.log("buy commodity id : " + this.productId);
        } catch (Exception e) {
            callback.onStatusChanged(3, "error : " + e.toString());
            Logger.log("subscribe error : " + e.toString());
        }
    }


    /**
     * MainActivity routes activity results through this; it returns null after dispose().
     */
    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * Nulling the client makes every listener that fires later return early; a second call only
     * clears productId again.
     */
    public void dispose() {
        if (billingClient != null) {
            billingClient.dispose();
            billingClient = null;
        }
        productId = "";
    }


    /**
     * Collects the manager's inputs. The default callback ignores every event, so a manager built
     * without setCallback never starts a purchase.
     */
    public static class Builder {
        Context context;
        String productId;
        String publicKey = "";
        String extraData = "";
        PayCallback callback = new PayCallback() {

            @Override
            public void onPaySuccess(Purchase purchase) {

            }

            @Override
            public void onStatusChanged(int status, String msg) {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onPurchaseRequested() {

            }
        };

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCallback(PayCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        /**
         * Throws NullPointerException when the context or product id is null, or the public key is
         * null or empty; otherwise the new manager starts setup before it is returned.
         */
        public GooglePayManager build() {
            if (context == null || productId == null || TextUtils.isEmpty(publicKey)) {
                throw new NullPointerException();
            }
            GooglePayManager manager = new GooglePayManager(this);
            manager.init();
            return manager;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * Passed to launchPurchaseFlow along with the purchase; MainActivity sets it to its order
         * id.
         */
        public Builder setExtraData(String extraData) {
            this.extraData = extraData;
            return this;
        }
    }
}
