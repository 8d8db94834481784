/*
 * Stand-in for the device's app store, which serves IInAppBillingService.
 * It answers unpaid: nothing is owned until a test's own call to own() says so,
 * and a buy answers with a BUY_INTENT for the purchase screen, whose result the caller waits for.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StoreStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final ArrayList<String> owned = new ArrayList<String>();

    public StoreStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: marks an item as bought. */
    public void own(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.contains(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                    .putExtra("packageName", packageName).putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        return answer;
    }
}
