/*
 * Delivers push tracking events, each a JSON object of pushId, pnType and eventType, to a URL read
 * from the app's manifest meta-data. A backlog is kept in SharedPreferences as one JSON array
 * string. sendTrackingEvent loads the backlog, appends the new event, tries a POST for each event
 * in order and writes back only the failures, so one successful pass also drains older events.
 * persistTrackingEvent only appends to the backlog and makes no network call. Both methods are
 * synchronized, so on one instance the load, change and save of the backlog never interleave.
 */
package com.ea.eadp.pushnotification.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ea.eadp.http.services.HttpService;
import com.ea.nimble.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends push tracking events to the tracking server as JSON, one POST each. Events that are not
 * sent are kept in the app's SharedPreferences and go with the next send.
 */
public class AndroidPushService implements IPushService
{
    private static final String LOG_TAG = "AndroidPushService";
    private static final String PREFS_NAME = "PushTrackingEvents";
    private static final String EVENTS_KEY = "events";
    private static final String TRACKING_URL_KEY = "com.ea.nimble.pushtng.tracking.url";

    private final Context context;
    private final HttpService httpService;

    public AndroidPushService(Context context, HttpService httpService)
    {
        this.context = context;
        // A null HttpService is replaced by a default one, so callers may pass null.
        this.httpService = (httpService != null) ? httpService : new HttpService();
    }

    @Override
    public synchronized void sendTrackingEvent(String pushId, String pnType, String eventType)
    {
        JSONArray events = loadEvents();
        events.put(toJson(pushId, pnType, eventType));

        String url = getTrackingUrl();
        JSONArray unsent = new JSONArray();
        // Each event, stored or new, gets its own POST. With no URL every send returns false, so
        // all events, the new one included, go back to storage.
        for (int i = 0; i < events.length(); i++)
        {
            JSONObject event = events.optJSONObject(i);
            if (!send(url, event))
            {
                unsent.put(event);
            }
        }
        // Overwrites the stored backlog with only the failures; if every send succeeded, an empty
        // array is stored.
        saveEvents(unsent);
    }

    @Override
    public synchronized void persistTrackingEvent(String pushId, String pnType, String eventType)
    {
        JSONArray events = loadEvents();
        events.put(toJson(pushId, pnType, eventType));
        saveEvents(events);
    }

    private boolean send(String url, JSONObject event)
    {
        if (url == null)
        {
            Log.Helper.LOGWS(LOG_TAG, "No tracking URL in meta-data " + TRACKING_URL_KEY + "; event kept.");
            return false;
        }
        try
        {
            int responseCode = httpService.postJson(url, event.toString());
            // Integer division accepts any 2xx code: 204 / 100 is 2, while 302 / 100 is 3 and
            // counts as a failure.
            if (responseCode / 100 == 2)
            {
                return true;
            }
            Log.Helper.LOGWS(LOG_TAG, "Tracking server answered " + responseCode + "; event kept.");
        }
        catch (IOException e)
        {
            Log.Helper.LOGWS(LOG_TAG, "Tracking event not sent: " + e + "; event kept.");
        }
        return false;
    }

    private String getTrackingUrl()
    {
        try
        {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle and a missing key both give null, which send treats as an
            // event to keep.
            return (app.metaData != null) ? app.metaData.getString(TRACKING_URL_KEY) : null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.Helper.LOGWS(LOG_TAG, "Package not found: " + e.getMessage());
            return null;
        }
    }

    private static JSONObject toJson(String pushId, String pnType, String eventType)
    {
        try
        {
            return new JSONObject().put("pushId", pushId).put("pnType", pnType).put("eventType", eventType);
        }
        catch (JSONException e)
        {
            // The keys are fixed literals and the values are strings, so the checked exception is
            // rethrown unchecked rather than handled.
            throw new IllegalStateException(e);
        }
    }

    private SharedPreferences preferences()
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private JSONArray loadEvents()
    {
        try
        {
            // An absent key reads as "[]", an empty backlog.
            return new JSONArray(preferences().getString(EVENTS_KEY, "[]"));
        }
        catch (JSONException e)
        {
            // Unparseable content is replaced by an empty array, and the next save overwrites it.
            Log.Helper.LOGWS(LOG_TAG, "Stored tracking events unreadable; dropped.");
            return new JSONArray();
        }
    }

    private void saveEvents(JSONArray events)
    {
        preferences().edit().putString(EVENTS_KEY, events.toString()).commit();
    }
}
