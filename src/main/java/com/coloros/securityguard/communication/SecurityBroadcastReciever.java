/*
 * Receives broadcasts, reads up to five extras from the intent and logs them. Only when the action
 * matches the security broadcast action does it pass them unchanged to SmsHelper.insertEvent,
 * together with the receiving context.
 */
package com.coloros.securityguard.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import sms.SmsHelper;

public class SecurityBroadcastReciever extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // Locals start as null and 0 so the log and the action check still run if reading the
        // intent throws partway; extras read before the failure keep their values.
        String action = null;
        int type=0;
        String identify=null;
        String detail =null;
        String extend=null;
        String appendix=null;

        try {
            action = intent.getAction();
            type = intent.getIntExtra("type",0);
            identify = intent.getStringExtra("identify");
            detail = intent.getStringExtra("detail");
            extend = intent.getStringExtra("extend");
            appendix = intent.getStringExtra("appendix");
        }
        catch (Exception e){
            // any failure discards the "extend" extra
            extend = null;
            Log.d("SecurityBroadcastReciever","onReceive   intent is error ");
        }
        Log.d("SecurityBroadcastReciever","onReceive action="+action);
        Log.d("SecurityBroadcastReciever"," SecurityBroadcast onReceive type = "+type+"   identify = "+identify
                +"   detail = "+detail+"   extend = "+extend+"    appendix = "+appendix);
        // TextUtils.equals treats a null action as unequal to the string, so an intent with no
        // action never reaches insertEvent.
        if (TextUtils.equals(action, "com.coloros.security.BROADCAST_SECURITY")) {
            SmsHelper.insertEvent(context,type,identify,detail,extend,appendix);
        }
    }
}
