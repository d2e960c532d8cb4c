/*
 * Sends payment status events to a fixed reporting endpoint as form posts without waiting for
 * them. MainActivity's handler calls reportPayment with the version code from getVersionCode, and
 * the outcome is only logged.
 */
package com.jallatec.migecs.elgtsgs;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PayReport {
    /**
     * Returns 0 when the package info lookup throws, so reports then carry version 0.
     */
    public static synchronized int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void reportPayment(String productId, String order, int versionCode, int type, String msg) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("product_id", productId);
        builder.add("order_id", order);
        builder.add("app_id", "YOUR_APP_ID");
        builder.add("channel_id", "188");
        // type and version are sent as decimal strings; for example, type 4 becomes "4".
        builder.add("type", "" + type);
        builder.add("version", "" + versionCode);
        builder.add("extend", msg);
        Logger.log("net data : " + order + "---type : " + type + "---code : " + versionCode + "---extend : " + msg);

        FormBody body = builder.build();
        // A new client is built for each report. Nothing retries a failed post, and any HTTP
        // status is only logged.
        OkHttpClient httpClient = new OkHttpClient();
        String url = "http://api.payment.example/report/payReport";

        Request request = new Request.Builder().url(url).post(body).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log("net request ----------- fail" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.log("net request ----------- " + response.code());
            }
        });
    }


}
