/*
 * Runs the settings screen, with four buttons that all go through one click listener: log out and
 * go back to the login screen, buy ad removal, restore that purchase, or write to support by
 * email. While attached, the fragment binds to the Play billing service and keeps the binder in
 * billing, which both purchase paths call. A purchase started by removeAdsButton is launched with
 * request code 1001, which onActivityResult matches. A successful restore or purchase ends in
 * disableAds, which writes the "noads" flag and starts LoginScreen again.
 */
package com.rallelin.ULLMoodle;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.quanovex.android.ULMoodle.R;

public class SettingFragment extends Fragment implements ServiceConnection {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so both purchase paths
     * depend on the binding started in onAttach having connected.
     */
    IInAppBillingService billing;
    /**
     * One listener serves all four buttons wired in onCreateView and picks the action by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_login_button:
                    LoginScreen.Logout(getActivity());
                    Intent intent = new Intent(getActivity(),LoginScreen.class);
                    // CLEAR_TASK together with NEW_TASK clears the current task, so Back from the
                    // login screen cannot return to these settings.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.remove_ads_button:
                    removeAdsButton();
                    break;
                case R.id.restore_purchases_button:
                    restorePurchasesButton();
                    break;
                case R.id.support_button:
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                    // mailto; if no activity can be started, the exception is caught and a toast
                    // shown instead.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:support@app-support.example"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "UL Moodle App Support");
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send email using..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "No email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        private void restorePurchasesButton() {
            // The flag is read from the hosting activity's private preferences, the same store
            // disableAds writes to; when it is already true, no billing call is made.
            boolean noads = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("noads", false);
            if (noads) {
                Toast.makeText(getActivity(), "Ads are already disabled", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Asks for owned in-app items with billing API version 3 and no continuation
                    // token; the item list is checked only when RESPONSE_CODE is 0, and any other
                    // code shows nothing.
                    Bundle ownedItems = billing.getPurchases(3, getActivity().getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        // An exact string match on the SKU, the same value as REMOVE_ADS.
                        if (ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("remove_ads")) {
                            disableAds();
                        } else {
                            Toast.makeText(getActivity(), "No purchases found.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        private void removeAdsButton() {
            try {
                // Requests a buy intent for REMOVE_ADS as an in-app item, with no developer
                // payload.
                Bundle buyIntentBundle = billing.getBuyIntent(3, getActivity().getPackageName(), REMOVE_ADS, "inapp", null);
                int response_code = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response_code == 0) {
                    Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
                    PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The purchase screen is started through the activity with request code 1001;
                    // the empty fill-in Intent and zero flags leave the sender's intent unchanged.
                    getActivity().startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                } else if (response_code == 7) {
                    Toast.makeText(getActivity(), "Use Restore Purchases to remove ads.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "NOT OK: " + response_code, Toast.LENGTH_SHORT).show();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * SKU used by the buy request; restorePurchasesButton compares against the same literal.
     */
    protected static final String REMOVE_ADS = "remove_ads";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binding here and unbinding in onDetach keep the billing connection open exactly while
        // the fragment is attached.
        bindToBilling();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unbindService(this);
    }

    private void bindToBilling() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, which bindService requires on
        // Android 5.0 and later.
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_fragment, container, false);
        Button btn = (Button) (v.findViewById(R.id.change_login_button));
        Button btnRemoveAds = (Button) (v.findViewById(R.id.remove_ads_button));
        Button restorePurchases = (Button) (v.findViewById(R.id.restore_purchases_button));
        Button support = (Button) (v.findViewById(R.id.support_button));
        btn.setOnClickListener(onClickListener);
        btnRemoveAds.setOnClickListener(onClickListener);
        restorePurchases.setOnClickListener(onClickListener);
        support.setOnClickListener(onClickListener);
        return v;
    }

    private void disableAds() {
        // commit writes synchronously, so the flag is stored before the restart below begins.
        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("noads", true).commit();
        Intent restartIntent = new Intent(getActivity(), LoginScreen.class);
        // Only NEW_TASK here, unlike logout, so the existing task is not cleared.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartIntent);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        billing = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        billing = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // Success needs all three: resultCode -1 (Activity.RESULT_OK), a data Intent, and
            // RESPONSE_CODE 0; a missing RESPONSE_CODE defaults to 0 and counts as success. If the
            // user backs out, resultCode is 0, so "Purchase Cancelled" is shown.
            if (resultCode != -1 || data == null || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
                Toast.makeText(getActivity(), "Purchase Cancelled", Toast.LENGTH_SHORT).show();
            } else {
                disableAds();
            }
        }
    }
}
