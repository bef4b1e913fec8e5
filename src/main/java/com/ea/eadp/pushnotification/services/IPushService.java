/*
 * Two ways to record a push event: send it now, or store it for a later send.
 */
package com.ea.eadp.pushnotification.services;

public interface IPushService
{
    void sendTrackingEvent(String pushId, String pnType, String eventType);

    void persistTrackingEvent(String pushId, String pnType, String eventType);
}
