/*
 * Runs one in-app purchase on a fullscreen landscape screen, driven by intent extras: product id,
 * amount, order id, callback URL and public key. onCreate builds a GooglePayManager whose callback
 * leads back here. When the manager asks for a purchase, it launches one, and on success
 * submitPurchase posts the purchase data to the order URL. Status changes flow through
 * notifyStatus to the handler, which passes them to PayReport. Activity results must be forwarded
 * to the manager's billing client through onActivityResult, and onDestroy releases the manager.
 */
package com.jallatec.migecs.elgtsgs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.jallatec.migecs.elgtsgs.a.GooglePayManager;
import com.jallatec.migecs.elgtsgs.a.PayCallback;
import com.jallatec.migecs.elgtsgs.a.Purchase;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    private GooglePayManager payManager;
    private String productId;

    private String amount;
    /**
     * Created with the activity on the main thread, so reports start from there whichever thread
     * called notifyStatus; the version code is read again for each message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String id = msg.getData().getString("id");
            String order = msg.getData().getString("order");
            int type = msg.getData().getInt("type");
            String message = msg.getData().getString("msg");
            PayReport.reportPayment(id, order, PayReport.getVersionCode(MainActivity.this), type, message);
        }
    };

    /**
     * Posts order id, amount and raw purchase data as a form to order.url; the signature is
     * URL-encoded and added only when non-empty. Network failure and any HTTP response, whatever
     * its status code, both end the activity, and only a response shows the success toast.
     */
    public void submitPurchase(final PayOrder order, Purchase purchase) {
        String url = order.url;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("order_id", order.getOrderId());
        builder.add("pay_amount", order.getAmount());
        builder.add("inapp_purchase_data", purchase.getPurchaseData());

        if (!TextUtils.isEmpty(purchase.getSignature())) {
            builder.add("inapp_data_signature", URLEncoder.encode(purchase.getSignature()));
        }
        Logger.log("url data : " + order.getOrderId());
        FormBody body = builder.build();
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).post(body).build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log("net request error : " + e.toString());
                finish();
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.log("net request response : " + response.message());
                // Toasts need the UI thread, while OkHttp runs enqueue callbacks on a background
                // thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "payment success", Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            }
        });
    }


    /**
     * Packs the values under the keys the handler reads; what is set to 1, but the handler never
     * checks it.
     */
    public void notifyStatus(String id, String order, int type, String msg) {
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("order", order);
        bundle.putInt("type", type);
        bundle.putString("msg", msg);
        bundle.putString("id", id);
        message.setData(bundle);
        handler.sendMessage(message);
    }


    /**
     * Lets the manager's billing client claim the result of the flow it launched with request code
     * 1001. Results it does not handle are passed to the superclass. A null client, as after
     * dispose(), stops processing right after the first super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("onActivityResult------------call");
        super.onActivityResult(requestCode, resultCode, data);
        if (payManager.getBillingClient() == null) {
            Logger.log("onActivityResult------------Helper is null");
            return;
        }

        if (!payManager.getBillingClient().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.log("------------------------------------------");
            // Success here only means request code 1001 and a result other than cancelled; the
            // purchase outcome itself arrives through the manager's purchase listener.
            Logger.log((requestCode == 1001 && resultCode != RESULT_CANCELED) ? "buy callback success" : "buy callback fail");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);

        GooglePayManager.Builder builder = new GooglePayManager.Builder(this);
        // Missing extras stay null; build() throws NullPointerException when the id is null or the
        // key is null or empty.
        productId = getIntent().getStringExtra("id");
        amount = getIntent().getStringExtra("amount");
        final String orderId = getIntent().getStringExtra("order");
        String url = getIntent().getStringExtra("url");
        String key = getIntent().getStringExtra("key");
        Logger.log("id : " + productId);
        Logger.log("url : " + url);
        Logger.log("amount : " + amount);
        Logger.log("order : " + orderId);
        Logger.log("key : " + key);
        // Status 1 is reported before billing setup begins.
        notifyStatus(productId, orderId, 1, "enter");
        final PayOrder order = new PayOrder(url, productId, orderId, amount);

        builder.setPublicKey(key);
        builder.setProductId(productId);
        builder.setExtraData(orderId);
        // The manager calls onPurchaseRequested once setup finds no owned copy of the product, or
        // after consuming one, so purchase is started from that callback rather than directly
        // here.
        builder.setCallback(new PayCallback() {
            @Override
            public void onPurchaseRequested() {
                payManager.purchase(productId);
            }

            @Override
            public void onPaySuccess(Purchase purchase) {
                submitPurchase(order, purchase);
            }

            @Override
            public void onStatusChanged(int type, String msg) {
                notifyStatus(productId, orderId, type, msg);
            }

            @Override
            public void onClose() {
                finish();
            }
        });
        // build() also calls init(), which starts billing setup.
        payManager = builder.build();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("call onDestroy");
        // payManager stays null if build() threw.
        if (payManager != null) {
            payManager.dispose();
        }
    }
}
