// Stand-in for Google Play's billing service, v3 (not rebuilt here): the calls IabHelper makes, and
// Stub, a store that serves its catalog's prices, owns nothing and answers every purchase unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Unlike the AIDL-generated Stub, which is abstract and relays calls over Binder, this one is
     * concrete and answers every call itself.
     */
    class Stub extends Binder implements IInAppBillingService {
        private final Map<String, String> catalog;

        public Stub(Map<String, String> catalog) {
            this.catalog = catalog;
        }

        /**
         * A plain cast, unlike the generated asInterface, which wraps a foreign binder in a proxy;
         * any binder that is not a Stub throws here.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return (IInAppBillingService) binder;
        }

        public IBinder asBinder() {
            return this;
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (catalog.containsKey(sku)) {
                    details.add(new JSONObject(Map.of("productId", sku, "price", catalog.get(sku))).toString());
                }
            }
            return answer("DETAILS_LIST", details);
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 1);
            return answer;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return answer("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }

        // a successful answer: no RESPONSE_CODE reads as 0
        protected static Bundle answer(String key, ArrayList<String> list) {
            Bundle answer = new Bundle();
            answer.putStringArrayList(key, list);
            return answer;
        }
    }
}
