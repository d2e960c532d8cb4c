package com.jallatec.migecs.elgtsgs;

import static com.jallatec.migecs.elgtsgs.PayHost.answerBuyFlow;
import static com.jallatec.migecs.elgtsgs.PayHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Its productId, developerPayload and purchaseToken must match the gem_100 sku, the A1001
     * order and the token that consumePurchase looks up.
     */
    private static final String DATA = "{\"productId\":\"gem_100\",\"developerPayload\":\"A1001\",\"purchaseToken\":\"token-1\"}";

    /**
     * Records each getBuyIntent call as "sku payload", which shows the order id is sent as the
     * developer payload.
     */
    private final List<String> buyRequests = new ArrayList<>();
    /**
     * Every request taken from the server so far; it is kept across request() calls, so a later
     * search can still match an earlier request.
     */
    private final List<String> received = new ArrayList<>();
    private KeyPair keys;
    private String key;
    private MockWebServer servers;
    private PlayBillingStandIn play;

    @Before
    public void setUp() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        servers = PayHost.startServers();
        play = new PlayBillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                buyRequests.add(sku + " " + developerPayload);
                return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }
        };
        // Bound before any activity starts, so the activity's bind during setup reaches this
        // instance.
        PayHost.bindPlay(play);
    }

    @After
    public void tearDown() throws Exception {
        servers.shutdown();
    }

    @Test
    public void opensFullscreenLandscapeAndReportsEnter() throws Exception {
        MainActivity activity = start("gem_100", key).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("POST http://api.payment.example/report/payReport HTTP/1.1 product_id=gem_100&order_id=A1001"
                + "&app_id=YOUR_APP_ID&channel_id=188&type=1&version=1&extend=enter", request("type=1"));
    }

    @Test
    public void missingIdOrEmptyKeyStopsTheStart() {
        assertThrows(NullPointerException.class, () -> start(null, key));
        assertThrows(NullPointerException.class, () -> start("gem_100", ""));
    }

    @Test
    public void unpaidAnswerReportsFailureAndCloses() throws Exception {
        MainActivity activity = startBuying();
        // pay() must use this same request code, or handleActivityResult will not claim the
        // result.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(List.of("gem_100 A1001"), buyRequests);
        request("type=2");
        // The canceled answer arrives with RESPONSE_CODE 1, which handleActivityResult reports as
        // RESULT_USER_CANCELED.
        answerBuyFlow(activity);
        assertTrue(request("type=5").contains("extend=fail%20error"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidPurchaseIsConsumedAndSubmitted() throws Exception {
        MainActivity activity = startBuying();
        // Held only after the buy flow started, so the pre-buy inventory check cannot consume it;
        // the consume after payment then finds token-1.
        hold();
        pay(activity, sign(DATA));
        request("type=4");
        String order = request("pay_amount");
        assertTrue(order.startsWith("POST /order "));
        // split(" ", 4)[3] keeps only the form body: "POST /order HTTP/1.1 body" splits into
        // method, path, version and body.
        assertEquals("order_id=A1001&pay_amount=0.99&inapp_purchase_data=" + DATA + "&inapp_data_signature="
                + URLEncoder.encode(sign(DATA), "UTF-8"), URLDecoder.decode(order.split(" ", 4)[3], "UTF-8"));
        // Consuming and finishing happen asynchronously after the order post, so the test idles
        // until both are done.
        idleUntil(() -> activity.isFinishing() && play.purchaseData.isEmpty());
        assertTrue(activity.isFinishing() && play.purchaseData.isEmpty());
        assertEquals("payment success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchaseThatPlayDoesNotHoldReportsConsumeError() throws Exception {
        pay(startBuying(), sign(DATA));
        assertTrue(request("type=7").contains("consumePurchase%20failed%20%3A%208"));
    }

    @Test
    public void forgedSignatureReportsFailureAndCloses() throws Exception {
        MainActivity activity = startBuying();
        // A signature over different data fails verification, so no Purchase is built and no order
        // is posted.
        pay(activity, sign(DATA.replace("token-1", "token-2")));
        request("type=5");
        assertTrue(activity.isFinishing());
        assertTrue(received.stream().noneMatch(r -> r.contains("pay_amount")));
    }

    @Test
    public void heldPurchaseIsConsumedBeforeBuying() throws Exception {
        // Held before start, so the inventory query finds the purchase and consumes it before the
        // one buy intent is requested.
        hold();
        startBuying();
        assertTrue(play.purchaseData.isEmpty());
        request("type=6&version=1&extend=consume%20suceess");
        assertEquals(List.of("gem_100 A1001"), buyRequests);
    }

    @Test
    public void refusedBindStartsNoBuyFlow() throws Exception {
        // Makes bindService return false, so startSetup reports RESULT_BILLING_UNAVAILABLE at once
        // and no buy intent is requested.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        MainActivity activity = start("gem_100", key).get();
        request("type=1");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(buyRequests.isEmpty());
    }

    @Test
    public void destroyUnbindsFromPlay() {
        ActivityController<MainActivity> screen = start("gem_100", key);
        // Lets the service connection complete first, so destroy has a bound connection to
        // release.
        shadowOf(Looper.getMainLooper()).idle();
        screen.destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    private ActivityController<MainActivity> start(String id, String key) {
        return PayHost.start(id, "0.99", "A1001", servers.url("/order").toString(), key);
    }

    private MainActivity startBuying() throws InterruptedException {
        MainActivity activity = start("gem_100", key).get();
        // Setup and the pre-buy query cross the main looper and a worker thread, so the buy screen
        // appears only after some idling.
        idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return activity;
    }

    /** Paid: test code alone. */
    private void pay(Activity activity, String signature) throws InterruptedException {
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", DATA).putExtra("INAPP_DATA_SIGNATURE", signature));
        // Runs the main-looper work that the activity result queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first request that the servers received holding the text: request line and form. */
    private String request(String text) throws InterruptedException {
        // Up to 100 rounds, each rescanning earlier requests, idling the main looper and waiting
        // 50 ms for a new request: about five seconds before failing.
        for (int i = 0; i < 100; i++) {
            for (String request : received) {
                if (request.contains(text)) {
                    return request;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest next = servers.takeRequest(50, TimeUnit.MILLISECONDS);
            if (next != null) {
                received.add(next.getRequestLine() + " " + next.getBody().readUtf8());
            }
        }
        throw new AssertionError("no request holding " + text + " in " + received);
    }

    private void hold() throws Exception {
        // Added at the same index in both lists, as getPurchases and consumePurchase expect.
        play.purchaseData.add(DATA);
        play.signatures.add(sign(DATA));
    }

    private String sign(String data) throws Exception {
        // Same algorithm and UTF-8 bytes as BillingClient's verifier, so these signatures verify
        // against key.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
