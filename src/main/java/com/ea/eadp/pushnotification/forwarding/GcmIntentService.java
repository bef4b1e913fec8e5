package com.ea.eadp.pushnotification.forwarding;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

public class GcmIntentService extends JobIntentService
{
    /**
     * JobIntentService expects one job id per service class. Every enqueue must use this constant,
     * or work for the same class is scheduled under conflicting ids.
     */
    protected static final int JOB_ID = 5566;

    private static final String LOG_TAG = "GcmIntentService";
    private IPushService pushManager;

    public static void enqueueWork(Context context, String intentServiceClassName, Intent work)
    {
        try
        {
            // If the class name cannot be loaded, the trace is printed and the work is dropped
            // without being enqueued.
            enqueueWork(context, Class.forName(intentServiceClassName), JOB_ID, work);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        if(extras == null)
        {
            Log.Helper.LOGE(this, "Skipping Push Notification: Incomplete Intent.  Missing expected extras bundle.");
            return;
        }
        
        GoogleCloudMessaging pushMessageBroker = GoogleCloudMessaging.getInstance(getApplicationContext()); 
        String messageType = pushMessageBroker.getMessageType(intent);

        if (!extras.isEmpty()) 
        {  // has effect of unparcelling Bundle
            /* 
             * Filter messages based on message type. Since it is likely that GCM will be
             * extended in the future with new message types, just ignore any message types you're
             * not interested in, or that you don't recognize. 
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) ) 
            {
                Log.Helper.LOGIS(LOG_TAG, "Error received: " + extras.toString());
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
            {
                Log.Helper.LOGIS(LOG_TAG, "Deleted messages on server: " + extras.toString());
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
                onHandleMessage(intent);
            }
        }
    }
    
    protected void onHandleMessage(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        if(extras == null)
        {
            Log.Helper.LOGE(this, "Skipping Push Notification: Incomplete Intent.  Missing expected extras bundle.");
            return;
        }
        
        Log.Helper.LOGIS(LOG_TAG, "Message received: " + extras.toString());
        // Returning false only suppresses the notification. The received-event tracking below
        // still runs.
        if (displayNotification(extras))
        {
            postNotification(getApplicationContext(), extras);
        }

        int ensEventsFlag = EnsEventFlags.ALL_ENABLED; // send all events by default unless overriden by sender
        String ensEventsString = extras.getString(PushIntentExtraKeys.ENS_EVENTS);
        // An unparseable value leaves the default of all events enabled.
        if (ensEventsString != null) try
        {
            ensEventsFlag = Integer.parseInt(ensEventsString);
        }
        catch (NumberFormatException e)
        {
            Log.Helper.LOGWS(LOG_TAG, "ensEvents flag found but not parseable as integer");
        }

        // Values 2 and 3 send the received event and 0 and 1 skip it. Anything above 3 or below 0
        // also sends, so the check depends on the numeric order of the flags, not on individual
        // bits.
        if (extras.containsKey(PushIntentExtraKeys.PUSH_ID) && (ensEventsFlag >= EnsEventFlags.RECEIVED_ENABLED || ensEventsFlag < EnsEventFlags.ALL_DISABLED))
        {
            if (pushManager == null)
            {
                // Created once per service instance. The HTTP service comes from getHttpService(),
                // which returns null unless a subclass overrides it.
                pushManager = new AndroidPushService(getApplicationContext(), getHttpService());
            }

            // When the main application is not running, the event is stored instead of sent.
            if (ApplicationEnvironment.isMainApplicationRunning())
            {
                pushManager.sendTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID), extras.getString(PushIntentExtraKeys.PN_TYPE), "NOTIFICATION_RECEIVED");
            }
            else 
            {
                // stored so that it can be sent later
                pushManager.persistTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID), extras.getString(PushIntentExtraKeys.PN_TYPE), "NOTIFICATION_RECEIVED");
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void postNotification(Context context, Bundle extras)
    {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            // Also deliver to the application while it is in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        intent.putExtras(extras);
        // Restricts the broadcast to this application's own receivers.
        intent.setPackage(context.getPackageName());
        
        ComponentName broadcastForwarderComponent = this.getBroadcastForwarderComponent();
        
        // In the foreground no notification is posted. The message reaches the app only through
        // the broadcast, and only if a forwarder receiver exists.
        if (this.isInForeground())
        {
            /*
             * In the foreground the message is forwarded directly as a broadcast.
             */
            
            if(broadcastForwarderComponent != null)
            {
                intent.setComponent(broadcastForwarderComponent);
                sendBroadcast(intent);
            }
            else
            {
                Log.Helper.LOGW(this, "Broadcast listener for action 'com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST' was not found. Not sending broadcast");
            }
        }
        else
        {
            /* 
             * Notifications received when the application is in the background will be sent to the notification area. 
             * 
             * Clicking such notifications will forward the incoming message to the forwarder component
             *   through a broadcast PendingIntent.
             */

            String pushId = extras.getString(PushIntentExtraKeys.PUSH_ID);
            // The push id hash is both the notification id and the PendingIntent request code. A
            // repeated pushId replaces its earlier notification. Every message without a pushId
            // shares id 0, so those replace one another.
            int notificationId = (pushId != null) ? pushId.hashCode() : 0;

            // The channel id can be overridden through application meta-data.
            String channelId = "nimble_default";

            try
            {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (app.metaData != null && app.metaData.containsKey("com.ea.nimble.pushtng.channel.id"))
                {
                    channelId = app.metaData.getString("com.ea.nimble.pushtng.channel.id");
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // The lookup failed, so the default channel id is kept.
                android.util.Log.e("Nimble", String.format("%s>%s.postNotification():\n%s", LOG_TAG, LOG_TAG, e.getMessage()));
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

            if(broadcastForwarderComponent != null)
            {
                String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);

                // Pass the collapse key along unless it is "do_not_collapse".
                if(collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse"))
                {
                    intent.putExtra(PushIntentExtraKeys.COLLAPSE_KEY, collapseKey);
                }

                intent.setComponent(broadcastForwarderComponent);
                // The request code comes from the push id hash, so messages with different push
                // ids keep separate PendingIntents unless their hashes collide.
                PendingIntent launchIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);  // an existing PendingIntent with the same request code gets its extras updated
                notificationBuilder.setContentIntent(launchIntent);
            }
            else
            {
                // Without a forwarder the notification is still posted, but tapping it delivers
                // nothing.
                Log.Helper.LOGW(this, "Broadcast listener for action 'com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST' was not found. Not setting ContentIntent");
            }

            this.customizeNotification(notificationBuilder, extras);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                // Notifications sharing a collapse key replace each other
                String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);

                // Tagged notifications are keyed by (tag, id), so all messages with the same
                // collapse key share id 0 and replace each other. A missing key, or
                // "do_not_collapse" in any letter case, falls back to the push id hash.
                if(collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse"))
                    notificationManager.notify(collapseKey, 0, notificationBuilder.build());
                else
                    notificationManager.notify(notificationId, notificationBuilder.build());
            }
            else
            {
                Log.Helper.LOGE(this,"Notification Manager is not available or is inaccessible.  Skipping Notification formatting.");
            }
        }
    }

    protected boolean isInForeground() { return PushLifecycleCallbacks.inForeground; }
    protected void customizeNotification(NotificationCompat.Builder notificationBuilder, Bundle extras)
    {
        String alert = extras.getString(PushIntentExtraKeys.ALERT);
        Resources resources = getApplicationContext().getResources();
        String packageName = getApplicationContext().getPackageName();

        String appName = resources.getString(
                resources.getIdentifier("app_name", "string", packageName));

        /*
         * By default, we create a rich Notification with a small icon, title and big text.
         * Default sound and lights are used; vibration only if the permission is granted.
         */
        try
        {
            notificationBuilder.setSmallIcon(resources.getIdentifier("pn_icon","drawable", packageName));
        }
        catch(Exception e)
        {
            Log.Helper.LOGE(LOG_TAG, "PN NOT DISPLAYED: Unable to set application icon due to exception: " + e.toString());
        }

        int notificationFlags = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

        // The vibration default is added only when the VIBRATE permission is held. Sound and
        // lights are always requested.
        boolean canVibrate = (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED);
        if (canVibrate)
        {
            notificationFlags |= Notification.DEFAULT_VIBRATE;
        }

        notificationBuilder.setContentTitle(appName).setStyle(new NotificationCompat.BigTextStyle().bigText(alert)).setContentText(alert).setAutoCancel(true).setDefaults(notificationFlags);
    }

    /** Override this if you would like to prevent a particular push notification from being posted to the system tray */
    protected boolean displayNotification(Bundle extras)
    {
        return true; // allow the default behaviour to proceed
    }

    protected HttpService getHttpService()
    {
        /*
         * Subclasses supply the HttpService used to send tracking events.
         */
        return null;
    }

    /**
     * The default implementation will return the first matching ComponentName that handles the 'FORWARD_AS_ORDERED_BROADCAST' action.
     * Override this method to return a ComponentName that this message is sent to as a broadcast.
     */
    protected ComponentName getBroadcastForwarderComponent()
    {
        Log.Helper.LOGFUNC(this);
        PackageManager pm = getApplicationContext().getPackageManager();
        ComponentName componentName = null;

        Intent intent = new Intent("com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST");
        intent.setPackage(getApplicationContext().getPackageName());

        // Only receivers in this package match, and the first one is used when several exist. No
        // match returns null, which callers treat as "no forwarder".
        List<ResolveInfo> resolveList = pm.queryBroadcastReceivers(intent, 0);
        if (!resolveList.isEmpty())
        {
            ActivityInfo info = resolveList.get(0).activityInfo;
            componentName = new ComponentName(info.packageName, info.name);
        }
        return componentName;
    }

    public static interface EnsEventFlags
    {
        /**
         * The ordering 0 < 1 < 2 < 3 matters because onHandleMessage compares these values with >=
         * and <. Renumbering them changes which events are sent.
         */
        int ALL_DISABLED = 0;
        int CLICK_ENABLED = 1;
        int RECEIVED_ENABLED = 2;
        int ALL_ENABLED = 3;
    }

    public static interface PushIntentExtraKeys
    {
        String ALERT = "alert";
        String DEEP_LINK_URL = "deepLinkUrl";
        String PUSH_ID = "pushId";
        String PN_TYPE = "pnType";
        String ENS_EVENTS = "ensEvents";
        String COLLAPSE_KEY = "collapse_key";
    }
}
