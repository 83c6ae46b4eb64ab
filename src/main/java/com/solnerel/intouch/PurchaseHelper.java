/*
 * Static bridge between the Unity game and InTouchHandler. init must run first to store the
 * activity and create the handler; after that, initSdk, checkOrders, exit and order each forward
 * their work to the handler on the activity's UI thread. Price and value lookups run directly on
 * the caller's thread. Purchase results come back through paySuccess and payFailed, which send the
 * SKU to the IntouchPurchase object in Unity.
 */
package com.solnerel.intouch;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

/**
 * Purchase helper
 */
public class PurchaseHelper {

    private static String TAG = PurchaseHelper.class.getName();

    private static Activity activity;

    private static PurchaseHelper helper;
    public static InTouchHandler inTouchHandler;
    /**
     * Holds the SKU from the latest order call until the handler reads it; a second order before
     * then replaces it.
     */
    private static String currGid = "0";


    /**
     * Initialize
     * @param activity
     */
    public static void init(Activity activity){
        PurchaseHelper.activity = activity;
        // The instance exists to own myHandler; the no-argument Handler binds to the looper of the
        // thread that calls init.
        PurchaseHelper.helper = new PurchaseHelper();
        inTouchHandler = new InTouchHandler(activity);
    }

    /**
     * Initialize billing sdk
     */
    public static void initSdk(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                inTouchHandler.initSdk();
            }
        });
    }

    public static void checkOrders(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                inTouchHandler.QueryOrderList();
            }
        });
    }

    /**
     * Show the exit confirmation dialog
     */
    public static void  exit(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                inTouchHandler.exit();
            }
        });
    }


    /**
     * 获取当前区域商品价格
     * @param gid 商品ID
     * @return
     */
    public static String getI18nPrice(String gid){
        return inTouchHandler.getProductPriceStr(gid);
    }

    public static int getProductValue(String gid){
        return inTouchHandler.getProductValue(gid);
    }


    /**
     * Do order
     * @param gid 商品ID
     */

    public static void order(String gid){
        // Set before posting, because the handler reads this static field when it runs rather than
        // a captured copy.
        currGid = gid;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Message msg = new Message();
                msg.what =1;
                helper.myHandler.sendMessage(msg);
            }
        });
    }

    Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is the only one handled; it starts payment for currGid on the UI thread.
            switch (msg.what){
                case 1:
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            inTouchHandler.payBySku(currGid);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * 支付成功
     * @param gid
     */
    public static void paySuccess(String gid){
        // UnitySendMessage takes the target GameObject name, the method name and one string
        // argument.
        UnityPlayer.UnitySendMessage("IntouchPurchase", "OnPurchaseSuccess", gid);
    }

    /**
     * 支付失败
     * @param gid
     */
    public static void payFailed(String gid){
        UnityPlayer.UnitySendMessage("IntouchPurchase", "OnPurchaseFailed", gid);
    }
}
