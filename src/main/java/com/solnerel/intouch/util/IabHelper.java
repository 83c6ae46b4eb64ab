/*
 * Binds to the Play Store's billing service and turns its calls into callback-style operations:
 * setup, inventory query, purchase and consume. startSetup must come first, since its connection
 * fills the shared service field that every other call goes through. Queries and consumes are
 * posted to a main-thread handler and report through their listener later. A purchase opens Play's
 * buy screen, and its outcome arrives through handleActivityResult, which the host activity must
 * call from onActivityResult. Every outcome is an IabResult, with ERROR_CLIENT for remote or
 * parsing failures on this side.
 */
package com.solnerel.intouch.util;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Client of Google Play's in-app billing service, version 3, for one-time products. */
public class IabHelper {

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    // response code of a call that failed on this side of the service
    static final int ERROR_CLIENT = -1001;

    private final Context context;
    private final String packageName;
    /**
     * Bound to the main looper: posted queries and consumes run on the main thread after the
     * calling method returns, in the order posted, and their listeners are called there too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    /**
     * Filled by the connection from startSetup and cleared on disconnect; every method other than
     * startSetup calls through it, so setup must have connected first.
     */
    private IInAppBillingService service;
    private int requestCode;
    /**
     * Set, together with requestCode, only while a purchase flow is open; handleActivityResult
     * uses both to recognise its own result.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        packageName = context.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the Play Store package makes the intent explicit, which bindService requires on
        // newer Android versions.
        intent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Kept when there is no service, so a failed bind reports billing unavailable
                // rather than success.
                int response = 3; // billing unavailable
                try {
                    // Asks whether version 3 supports one-time ("inapp") products for this app; 0
                    // means yes.
                    if (service != null) response = service.isBillingSupported(3, packageName, "inapp");
                } catch (RemoteException e) {
                    response = ERROR_CLIENT;
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // no billing service to bind: set up as with none
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) connection.onServiceConnected(null, null);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Runs later on the main thread; the caller learns the outcome only through the listener.
        handler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                int response;
                try {
                    Bundle owned = service.getPurchases(3, packageName, "inapp", null);
                    response = owned.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        // Purchases are keyed by SKU, so a second entry for the same product
                        // replaces the first.
                        for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) inv.addPurchase(new Purchase(json));
                    }
                    // Details are asked for only after the purchase query succeeded, and their
                    // response code then decides the result.
                    if (response == 0 && querySkuDetails) {
                        Bundle asked = new Bundle();
                        // Copied into an ArrayList because Bundle stores only that list type.
                        asked.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                        Bundle details = service.getSkuDetails(3, packageName, "inapp", asked);
                        response = details.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            for (String json : details.getStringArrayList("DETAILS_LIST")) inv.addSkuDetails(new SkuDetails(json));
                        }
                    }
                } catch (RemoteException | JSONException e) {
                    // Purchases parsed before the failure stay in the inventory, which is still
                    // handed over.
                    response = ERROR_CLIENT;
                }
                listener.onQueryInventoryFinished(new IabResult(response, "Inventory query"), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (debug) Log.d("IabHelper", "Buying " + sku);
        int response;
        try {
            Bundle buy = service.getBuyIntent(3, packageName, sku, "inapp", "");
            response = buy.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // Play answers through the activity's onActivityResult with this request code,
                // which must be passed on to handleActivityResult.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Stored only after the launch succeeded, so a failed launch leaves no open flow
                // to match.
                this.requestCode = requestCode;
                purchaseListener = listener;
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            response = ERROR_CLIENT;
        }
        // Failures reach the listener at once, inside this call, while success arrives later.
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
    }

    /** Takes the result of the purchase flow; returns false when it was not ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result is refused and the listener may
        // start a new flow.
        purchaseListener = null;
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // No data counts as cancelled (1); data without a RESPONSE_CODE extra counts as 0.
        int response = data == null ? 1 : data.getIntExtra("RESPONSE_CODE", 0);
        Purchase purchase = null;
        try {
            // For example, RESULT_OK with purchase JSON and no code gives a Purchase and result 0.
            // RESULT_CANCELED with the same extras gives no purchase and, since its code is 0,
            // result 1. Unparsable JSON gives -1001.
            if (resultCode == Activity.RESULT_OK && response == 0 && json != null) purchase = new Purchase(json);
        } catch (JSONException e) {
            response = ERROR_CLIENT;
        }
        // a purchase that did not complete, with no response code, was cancelled (1)
        listener.onIabPurchaseFinished(new IabResult(purchase != null ? 0 : response == 0 ? 1 : response,
                "Purchase flow result " + resultCode), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                int response;
                try {
                    // The token is the purchase's purchaseToken, or empty if its JSON had none.
                    response = service.consumePurchase(3, packageName, purchase.getToken());
                } catch (RemoteException e) {
                    response = ERROR_CLIENT;
                }
                listener.onConsumeFinished(purchase, new IabResult(response, "Consumption"));
            }
        });
    }
}
