/*
 * Runs the game in a Unity activity that starts the purchase helper on creation and offers
 * purchase-flow results to the billing helper before Unity.
 */
package com.lorvidor.sh.purchase;

import android.content.Intent;
import android.os.Bundle;

import com.solnerel.intouch.InTouchHandler;
import com.solnerel.intouch.PurchaseHelper;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseHelper.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result the helper claims ends here; with no helper yet, or one that returns false
        // because the request is not its open purchase, Unity's own handling runs.
        if (InTouchHandler.mHelper == null || !InTouchHandler.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
