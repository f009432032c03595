/*
 * Reacts to package broadcasts by recording the action and the package named in the intent data.
 * It ignores removals, and when the broadcast concerns this app's own package it asks AgentManager
 * to save an ODEX hash.
 */
package dorlato.codeguard.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorlato.codeguard.util.BtwLog;

public class APKReceiver extends BroadcastReceiver {
    final String INSTALL = "android.intent.action.PACKAGE_INSTALL";
    final String ADDED = "android.intent.action.PACKAGE_ADDED";
    final String REMOVED = "android.intent.action.PACKAGE_REMOVED";
    final String REPLACED = "android.intent.action.PACKAGE_REPLACED";
    private String mAction;
    private String mPackageName;

    @Override
    public void onReceive(Context context, Intent intent) {

        mAction = intent.getAction();
        // strip the "package:" scheme prefix
        mPackageName = intent.getData().toString().substring(8);
        BtwLog.e("APKReceiver" + mAction + " : " + mPackageName);

        // Only a removal returns early here, so every other action that reaches this receiver
        // falls through to the package comparison.
        if (mAction.equals(REMOVED)) {
            return;
        }

        // The name from the intent is compared with this app's own package, so broadcasts about
        // other apps are only logged.
        if (mPackageName.equals(context.getApplicationContext().getPackageName())) {
            AgentManager.getInstance().saveODexHash(context);
            BtwLog.e("save dex");

        }
    }
}
