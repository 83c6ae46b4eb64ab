/*
 * Tests the purchase helper end to end on Robolectric through MainActivity. Each test builds a
 * fresh activity and may register a billing store for the exact bind intent IabHelper uses, then
 * runs the main looper so posted callbacks complete. Outcomes are read from the MonsterData
 * preferences, from the InTouchHandler and UnityPlayer log tags, and from the latest alert dialog.
 */
package com.lorvidor.sh.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.solnerel.intouch.PurchaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    /** A store that sells and consumes: test code only. */
    static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Purchase JSON strings that getPurchases reports as owned.
         */
        final ArrayList<String> owned = new ArrayList<String>();

        PaidStore() {
            super(Map.of());
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            // Any PendingIntent lets the launch succeed, since the missing RESPONSE_CODE reads as
            // 0; the tests then deliver the purchase result themselves through onActivityResult.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return answer("INAPP_PURCHASE_DATA_LIST", owned);
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }
    }

    static MainActivity activity;
    SharedPreferences data;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        data = activity.getSharedPreferences("MonsterData", Activity.MODE_PRIVATE);
    }

    static void initSdk(IInAppBillingService.Stub store) {
        // Answers the exact intent IabHelper.startSetup binds with this store. Without it, as in
        // withoutPlaySetupFailsAndOrderAlerts, setup ends with no service and fails.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        PurchaseHelper.initSdk();
        // Runs the posted connection and the work it starts, so prices are loaded when this
        // returns.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String log(String tag) {
        // Joins that tag's messages with newlines, so an assertEquals against one message also
        // proves no other was logged.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void plainStoreServesPricesAndLeavesOrdersUnpaid() {
        initSdk(new IInAppBillingService.Stub(Map.of("gem_pack1", "$0.99")));
        assertEquals("$0.99", PurchaseHelper.getI18nPrice("gem_pack1"));
        // A product the store does not list is priced as a single space, not as empty or null.
        assertEquals(" ", PurchaseHelper.getI18nPrice("gem_pack3"));
        // The plain Stub answers every buy with code 1, so the order fails and the game hears
        // OnPurchaseFailed.
        PurchaseHelper.order("gem_pack2");
        idle();
        assertTrue(log("InTouchHandler").contains("Error purchasing"));
        assertEquals("IntouchPurchase.OnPurchaseFailed(gem_pack2)", log("UnityPlayer"));
    }

    @Test
    public void withoutPlaySetupFailsAndOrderAlerts() {
        PurchaseHelper.initSdk();
        idle();
        assertTrue(log("InTouchHandler").contains("Problem setting up"));
        assertEquals(" ", PurchaseHelper.getI18nPrice("gem_pack1"));
        PurchaseHelper.order("gem_pack1");
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("GooglePlay init"));
    }

    @Test
    public void paidOrderIsRecordedConsumedAndDelivered() {
        initSdk(new PaidStore());
        PurchaseHelper.order("gem_pack1");
        idle();
        // Request code 10001 must equal the one the helper launched with, or handleActivityResult
        // declines; the missing RESPONSE_CODE extra reads as success.
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{orderId:GPA.1,productId:gem_pack1}"));
        // Before idle the order is already recorded as orderId to SKU, while consumption and
        // delivery are still pending.
        assertEquals("gem_pack1", data.getString("GPA.1", null));
        idle();
        assertEquals("IntouchPurchase.OnPurchaseSuccess(gem_pack1)", log("UnityPlayer"));
        assertTrue(data.getAll().isEmpty());
    }

    @Test
    public void checkOrdersDeliversOwnedAndDropsGone() {
        // Two pending orders, each stored as a key to its order id plus that order id to its SKU:
        // four entries.
        data.edit().putString("order1", "GPA.7").putString("GPA.7", "gem_pack2")
                .putString("order2", "GPA.8").putString("GPA.8", "gem_pack1").commit();
        PurchaseHelper.checkOrders();
        idle();
        assertEquals(4, data.getAll().size());

        PaidStore store = new PaidStore();
        store.owned.add("{orderId:GPA.7,productId:gem_pack2}");
        // The store owns GPA.7 only, so gem_pack2 is delivered and GPA.8's entries are dropped
        // without delivery.
        initSdk(store);
        PurchaseHelper.checkOrders();
        idle();
        assertEquals("IntouchPurchase.OnPurchaseSuccess(gem_pack2)", log("UnityPlayer"));
        assertTrue(data.getAll().isEmpty());
    }

    @Test
    public void productValueReadsStoredNumber() {
        data.edit().putString("gold", "120").commit();
        // Values are stored as strings and read as integers; a missing key gives 0.
        assertEquals(120, PurchaseHelper.getProductValue("gold"));
        assertEquals(0, PurchaseHelper.getProductValue("silver"));
    }

    @Test
    public void exitAsksAndNoKeepsPlaying() {
        PurchaseHelper.exit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure exit?", shadowOf(dialog).getMessage().toString());
        // The negative answer closes the dialog and leaves the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing() || activity.isFinishing());
    }
}
