/*
 * Starts MainActivity under Robolectric with its extras taken from system properties, after
 * starting a MockWebServer that prints each request and answers 200, pointing the http proxy
 * properties at that server, and binding a PlayBillingStandIn as the billing service. It then
 * idles the main looper until a buy-flow request appears, returns that pending intent's saved
 * intent as the activity result, and waits for the activity to finish.
 */
package com.jallatec.migecs.elgtsgs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The start, a host stand-in: runs the payment screen under Robolectric with the extras given as system properties,
 * the Play billing stand-in bound, and one local server for the report and order urls. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class PayHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MockWebServer servers = startServers();
        bindPlay(new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
        MainActivity activity = start(System.getProperty("id"), System.getProperty("amount"),
                System.getProperty("order"), System.getProperty("url"), System.getProperty("key")).get();
        idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        if (shadowOf(activity).getLastIntentSenderRequest() != null) {
            answerBuyFlow(activity);
        }
        idleUntil(activity::isFinishing);
        Thread.sleep(1000);
        servers.shutdown();
    }

    /** Stands in for the report and order servers: prints each request and form, answers 200. */
    static MockWebServer startServers() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("server got : " + request.getRequestLine() + " " + request.getBody().clone().readUtf8());
                return new MockResponse();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    static void bindPlay(PlayBillingStandIn play) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), play);
    }

    static ActivityController<MainActivity> start(String id, String amount, String order, String url, String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("id", id).putExtra("amount", amount).putExtra("order", order)
                .putExtra("url", url).putExtra("key", key);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Five seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the answer that the stand-in's buy intent carries, as Play's buy screen would. */
    static void answerBuyFlow(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, answer);
    }
}
