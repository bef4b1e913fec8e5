/*
 * Sends a JSON string as the body of an HTTP POST and returns the status code; AndroidPushService
 * uses it to deliver tracking events.
 */
package com.ea.eadp.http.services;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpService
{
    /**
     * Posts a JSON body to the URL and returns the HTTP response code.
     */
    public int postJson(String url, String body) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The try-with-resources closes the body stream before getResponseCode, which
            // completes the request and reads the status.
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        }
        finally
        {
            // Runs in finally, so the connection is released whether the write or the read threw
            // or a code came back.
            connection.disconnect();
        }
    }
}
