package com.ea.eadp.pushnotification.forwarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push host's message broadcast and hands it to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        GcmIntentService.enqueueWork(context, GcmIntentService.class.getName(), intent);
    }
}
