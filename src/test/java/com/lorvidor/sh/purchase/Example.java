/*
 * Plays a session against a store that prices two products. It prints three prices, one of them
 * for a product the store lacks, then orders, checks orders, reads the stored gold value and
 * prints the exit prompt. The plain Stub answers every buy unpaid, and idle runs the posted
 * billing work before the gold value is read.
 */
package com.lorvidor.sh.purchase;

import com.android.vending.billing.IInAppBillingService;
import com.solnerel.intouch.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** The game's part, printing what comes back. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // Must be set before initSdk, which registers the store with this activity's application.
        PurchaseHelperTest.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PurchaseHelperTest.initSdk(new IInAppBillingService.Stub(Map.of("gem_pack1", "$0.99", "starter_pack", "$1.99")));
        for (String gid : new String[] {"gem_pack1", "starter_pack", "gem_pack3"}) {
            System.out.println("price of " + gid + ": [" + PurchaseHelper.getI18nPrice(gid) + "]");
        }
        PurchaseHelper.order("gem_pack1");
        PurchaseHelper.checkOrders();
        PurchaseHelperTest.idle();
        System.out.println("value of gold: " + PurchaseHelper.getProductValue("gold"));
        PurchaseHelper.exit();
        System.out.println("exit: " + Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
