/*
 * Wraps in-app billing for one activity. initSdk builds the IabHelper, waits for setup, then
 * queries an inventory for a fixed SKU list. payBySku launches a purchase; on success the order is
 * recorded in the MonsterData preferences, consumed, and only then reported to PurchaseHelper.
 * Pending orders sit in up to MAX_RECORD numbered slots, so QueryOrderList can re-check each
 * against the inventory, consuming ones still owned and dropping the rest. All callbacks share the
 * static mHelper and the inventory field, and each returns early once mHelper is null; prices and
 * order checks need the inventory query to have finished.
 */
package com.solnerel.intouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.solnerel.intouch.util.IabHelper;
import com.solnerel.intouch.util.IabResult;
import com.solnerel.intouch.util.Inventory;
import com.solnerel.intouch.util.Purchase;
import com.solnerel.intouch.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InTouchHandler {

    public static final String TAG = "InTouchHandler";
    /**
     * Number of order slots, keys order1 through order20, scanned by recordOrder, deleteByOrder
     * and QueryOrderList; an order arriving when all slots are full is not recorded.
     */
    public static final int MAX_RECORD = 20;
    private Activity activity;

    private boolean isInited = false;
    /**
     * While true, payBySku reports success at once without starting billing.
     */
    private boolean isTest = false;

    /**
     * Only the keys are used, as the SKU list sent with the inventory query; every value is an
     * empty string.
     */
    private Map<String,String> defaultPriceStr;
    /**
     * Request code handed to launchPurchaseFlow with each purchase.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Static, so one helper is shared by every instance; the callbacks treat null as meaning the
     * helper is gone and stop.
     */
    public static IabHelper mHelper;
    private Inventory inventory;
    /**
     * SKU of the most recent payBySku call, reported through payFailed if that purchase fails.
     */
    private String paySku;

    public InTouchHandler(Activity activity){
        this.activity = activity;
        initGid();
    }

    private void initGid(){
        defaultPriceStr = new HashMap<String, String>();
        defaultPriceStr.put("double_gold","");
        defaultPriceStr.put("starter_pack","");
        defaultPriceStr.put("expert_pack","");
        defaultPriceStr.put("ultimate_pack","");
        defaultPriceStr.put("gem_pack1","");
        defaultPriceStr.put("gem_pack2","");
        defaultPriceStr.put("gem_pack3","");
    }
    /**
     * 初始化入口
     */
    public void initSdk(){
        // isInited becomes true only after a successful setup, so after a failed setup a later
        // call retries.
        if(isInited){return;}
        InitIabHelper();

    }

    private void InitIabHelper(){
        Log.d(TAG, "Creating IAB helper.");
        String base64EncodedPublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(activity,base64EncodedPublicKey);
        //调试模式
        mHelper.enableDebugLogging(true);
        //准备设置
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                // On failure isInited stays false, so payBySku shows the alert instead of
                // launching a purchase.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                // have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                isInited = true;
                // IAB is fully set up. Now, let's get an inventory of stuff we
                // own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The SKU list comes from the keys of defaultPriceStr; the listener stores the
                // result for price lookups and order checks.
                mHelper.queryInventoryAsync(true,new ArrayList<String>(defaultPriceStr.keySet()),mGotInventoryListener);
            }
        });
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            // Until this assignment runs, getProductPriceStr returns a blank and checkPay returns
            // without doing anything.
            inventory = inv;
        }
    };

    /**
     * Purchase后回调
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) return;
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                // The SKU comes from paySku, the value saved when the purchase was launched.
                PurchaseHelper.payFailed(paySku);
                return;
            }
            Log.d(TAG, "Purchase successful.");
            // The order is saved before consuming, so if consumption never completes
            // QueryOrderList can find the record and retry.
            recordOrder(purchase.getOrderId(), purchase.getSku());
            mHelper.consumeAsync(purchase,mConsumeFinishedListener);
        }
    };


    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            // The game is told only after consumption succeeds, then the saved record is removed;
            // on failure the record stays for a later QueryOrderList.
            if (result.isSuccess()) {
                // successfully consumed, so notify the game of the purchased sku
                PurchaseHelper.paySuccess(purchase.getSku());
                deleteByOrder(purchase.getOrderId());
            } else {
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    // Logs a billing error.
    void complain(String message) {
        // Only logs; nothing is shown to the player.
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


    /**
     * 不同货币获取单价
     */
    public String getProductPriceStr(String gid) {
        // A single space is returned when the inventory is not loaded yet or has no details for
        // gid.
        String price = " ";
        if (null != inventory) {
            if (inventory.hasDetails(gid)) {
                SkuDetails skuDetails = inventory.getSkuDetails(gid);
                price = skuDetails.getPrice();
            }
        }
        return price;
    }

    public int getProductValue(String gid){
        // Looks up the preference stored under gid as a key; a missing key yields "0" and so 0,
        // and a non-numeric value throws NumberFormatException.
        return Integer.parseInt(getProductIdByOrder(gid));
    }

    /**
     * 查询订单
     */
    public void QueryOrderList(){
        // A "0" value, which is also the default for a missing key, marks an empty slot and is
        // skipped.
        SharedPreferences sp = this.activity.getSharedPreferences("MonsterData", Activity.MODE_PRIVATE);
        for (int i = 1;i<=MAX_RECORD;i++){
            String orderName = "order"+i;
            String order=sp.getString(orderName, "0");
            if (!order.equals("0")){checkPay(order);}
        }
    }

    /**
     *  记录改订单
     * @param order
     */
    private void recordOrder(String order,String gid){
        SharedPreferences sp = this.activity.getSharedPreferences("MonsterData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Takes the first empty slot, storing the order ID there and mapping the order ID to its
        // SKU; if all slots hold orders, nothing is written.
        for (int i = 1;i<=MAX_RECORD;i++){
            String currRecord = "order"+i;
            String tmpOrder = sp.getString(currRecord, "0");
            if (tmpOrder.equals("0")){
                editor.putString(currRecord, order);
                editor.putString(order, gid);
                break;
            }
        }
        // commit writes synchronously, so the record is saved before consumeAsync is started.
        editor.commit();
    }

    /**
     * 根据订单删除
     * @param order
     */
    private void deleteByOrder(String order){
        SharedPreferences sp = this.activity.getSharedPreferences("MonsterData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 1;i<=MAX_RECORD;i++){
            String currRecord = "order"+i;
            String tmpOrder = sp.getString(currRecord, "0");
            // Only the first slot holding this order ID is cleared, together with its order-to-SKU
            // entry; the cleared slot then reads as "0", so recordOrder can reuse it. An unknown
            // ID changes nothing.
            if (tmpOrder.equals(order)){
                editor.remove(currRecord);
                editor.remove(order);
                break;
            }
        }
        editor.commit();
    }

    private String getProductIdByOrder(String order){
        SharedPreferences sp = this.activity.getSharedPreferences("MonsterData", Activity.MODE_PRIVATE);
        return sp.getString(order,"0");
    }


    /**
     * 订单核实
     * @param order
     */
    private void checkPay(String order){
        if (null == inventory) {return;}
        // The SKU saved for this order selects the inventory purchase, and its order ID must also
        // match before it is consumed.
        Purchase purchase = inventory.getPurchase(getProductIdByOrder(order));
        if (null != purchase && order.equals(purchase.getOrderId())) {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } else {
            // A record with no matching owned purchase is dropped without notifying the game.
            deleteByOrder(order);
        }
    }

    /**
     * 支付
     */
    public int payBySku(String sku){
        if (isTest) {
            PurchaseHelper.paySuccess(sku);
            // Returns -1 only on the test path; otherwise 0, whether the purchase was launched or
            // the alert shown.
            return -1;
        }
        if(isInited){
            paySku = sku;
            mHelper.launchPurchaseFlow(activity,sku,RC_REQUEST,mPurchaseFinishedListener);
        }else{
            alert("GooglePlay initialization failed. Payment cannot be made at the moment. " +
                    "Please make sure your area supports Google Play payment or restart the game. Try again!");

        }
        return 0;
    }

    /**
     * 退出
     */
    public void exit(){
        // Builds and shows the dialog on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Tips:");
                builder.setMessage("Are you sure exit?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Finishing the activity comes first, then System.exit ends the process.
                        activity.finish();
                        System.exit(0);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }
}
