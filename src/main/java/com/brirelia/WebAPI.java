/*
 * Sends REST requests to the base URL from ApplicationLibrary plus a relative path, with a bearer
 * Authorization header on every request. Each of get, post, put and delete opens a fresh
 * connection into the shared mHttpClient field and records the status in mResponseCode. Each
 * returns true only for HTTP 200 and retries other failures. Afterwards getResponse,
 * getJsonResponse or getMessage read the body of that same connection, so they must follow a
 * request method, and close disconnects it. Because the connection and code are instance fields,
 * one instance holds the state of one request at a time.
 */
package com.brirelia;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class WebAPI {
    private static final String TAGS = "WebAPI";

    /**
     * Connection from the most recent attempt; replaced on each attempt and read by the response
     * getters.
     */
    private HttpURLConnection mHttpClient;
    /**
     * Status of the last attempt that received one; keeps its previous value when an attempt
     * throws before a status arrives.
     */
    private int mResponseCode;
    /**
     * Maximum number of request attempts per call, counting the first.
     */
    private static final int RETRIES = 3;
    private static final int RETRY_DELAY_MS = 1000;

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Returns the raw body stream of the last connection, or null when opening it throws, with the
     * error only logged; nothing here closes the stream.
     */
    public InputStream getResponse () {
        InputStream content = null;
        try {
            content = mHttpClient.getInputStream();
        } catch (Exception e) {
            Log.w(TAGS, e.getMessage());
        }
        return content;
    }

    /**
     * Reads the whole body line by line and joins the lines with no separator, so line breaks are
     * dropped; on a read error whatever was read so far is kept. The regex then removes one
     * leading and one trailing double quote, so "abc" becomes abc while an unquoted body passes
     * through unchanged.
     */
    public String getJsonResponse () {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            InputStream inputStream = mHttpClient.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String receiveString = "";

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
        } catch (Exception e) {
            Log.w(TAGS, e.getMessage());
        }

        // Strip the quotes surrounding a JSON string response
        return stringBuilder.toString().replaceAll("^\"|\"$", "");
    }

    /**
     * Same line-joining read as getJsonResponse but without quote stripping; put uses it to add
     * the body of a 409 reply to its log message.
     */
    public String getMessage () {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            InputStream inputStream = mHttpClient.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String receiveString = "";

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
        } catch (Exception e) {
            Log.w(TAGS, e.getMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * Does nothing before the first request; called before each retry so the failed connection is
     * released before mHttpClient is replaced.
     */
    public void close () {
        if (mHttpClient != null)
            mHttpClient.disconnect();
    }

    /**
     * Sends a GET and returns true only on status 200. Any other status except 409, or any
     * exception, marks the attempt for retry, while 409 ends the loop at once. Trace: statuses
     * 500, 500, 500 make attempt 1, 2, 3, then attempt reaches RETRIES and false is returned.
     */
    public boolean get (String api, String contentType) {
        boolean ret = false;

        int retry = 0;
        int attempt = 0;
        do {
            try {
                if (retry != 0) {
                    // Waits a random whole number of seconds, 0 to 4, before a retry; an interrupt
                    // here jumps to the outer catch and stops all further attempts.
                    Thread.sleep(new Random().nextInt(5) * 1000);
                    close();
                }

                try {
                    String apiurl = ApplicationLibrary.getInstance().getAPIURL();
                    if (apiurl != "") {
                        final String uri = apiurl + api;
                        final URL url = new URL(uri);

                        // Cleared before connecting so that only a failing status or an exception
                        // below sets it again for the loop test.
                        retry = 0;
                        mHttpClient = (HttpURLConnection) url.openConnection();
                        mHttpClient.setRequestProperty("Content-type", contentType);
                        mHttpClient.addRequestProperty("Authorization", String.format("Bearer %s", "YOUR_API_TOKEN"));

                        // getResponseCode sends the request and waits for the status line; if it
                        // throws, the catch below counts the attempt as retryable.
                        mResponseCode = mHttpClient.getResponseCode();
                        if (mResponseCode == 200)
                            ret = true;
                        else {
                            Log.w(TAGS, "Failed : HTTP error code : " + mResponseCode);
                            // A conflict (409) is not retried
                            if (mResponseCode != 409) retry = 1; else retry = 0;
                        }
                    }

                } catch (Exception ex) {
                    Log.w(TAGS, ex.getMessage());
                    retry = 1;
                }
            } catch(InterruptedException e) {
                Log.w(TAGS, e.getMessage());
                break;
            }
            // Counts every pass, including one where no request was made because the base URL test
            // failed.
            attempt++;
        } while (retry != 0 && attempt < RETRIES);

        return ret;
    }

    /**
     * Overload that sends a JSON Content-type header.
     */
    public boolean get (String api) {
        return get(api, "application/json");
    }

    /**
     * Same retry loop as get, but sends data as a UTF-8 body with POST.
     */
    public boolean post (String api, String data) {
        boolean ret = false;

        int retry = 0;
        int attempt = 0;
        do {
            try {
                if (retry != 0) {
                    Thread.sleep(new Random().nextInt(5) * 1000);
                    close();
                }

                try {
                    String apiurl = ApplicationLibrary.getInstance().getAPIURL();
                    if (apiurl != "") {
                        final String uri = apiurl + api;
                        final URL url = new URL(uri);

                        retry = 0;
                        mHttpClient = (HttpURLConnection) url.openConnection();
                        mHttpClient.setRequestProperty("Content-type", "application/json");
                        mHttpClient.setRequestMethod("POST");
                        mHttpClient.setDoOutput(true);
                        mHttpClient.setDoInput(true);
                        // A chunk length of 0 lets HttpURLConnection choose its default chunk
                        // size, so the body streams without a Content-Length header.
                        mHttpClient.setChunkedStreamingMode(0);
                        mHttpClient.addRequestProperty("Authorization", String.format("Bearer %s", "YOUR_API_TOKEN"));

                        OutputStream out = new BufferedOutputStream(mHttpClient.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                        writer.write(data);
                        // Flushing pushes the buffered body into the connection before
                        // getResponseCode completes the request; the writer is not closed here.
                        writer.flush();

                        mResponseCode = mHttpClient.getResponseCode();
                        if (mResponseCode == 200)
                            ret = true;
                        else {
                            Log.w(TAGS, "Failed : HTTP error code : " + mResponseCode);
                            if (mResponseCode != 409) retry = 1; else retry = 0;
                        }
                    }

                } catch (Exception ex) {
                    Log.w(TAGS, ex.getMessage());
                    retry = 1;
                }
            } catch(InterruptedException e) {
                Log.w(TAGS, e.getMessage());
                break;
            }
            attempt++;
        } while (retry != 0 && attempt < RETRIES);

        return ret;
    }

    /**
     * Same as post but with PUT, and on 409 it also reads the reply body into the log message.
     */
    public boolean put (String api, String data) {
        boolean ret = false;

        int retry = 0;
        int attempt = 0;
        do {
            try {
                if (retry != 0) {
                    Thread.sleep(new Random().nextInt(5) * 1000);
                    close();
                }

                try {
                    String apiurl = ApplicationLibrary.getInstance().getAPIURL();
                    if (apiurl != "") {
                        final String uri = apiurl + api;
                        final URL url = new URL(uri);

                        retry = 0;
                        mHttpClient = (HttpURLConnection) url.openConnection();
                        mHttpClient.setRequestProperty("Content-type", "application/json");
                        mHttpClient.setRequestMethod("PUT");
                        mHttpClient.setDoOutput(true);
                        mHttpClient.setDoInput(true);
                        mHttpClient.setChunkedStreamingMode(0);
                        mHttpClient.addRequestProperty("Authorization", String.format("Bearer %s", "YOUR_API_TOKEN"));

                        OutputStream out = new BufferedOutputStream(mHttpClient.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                        writer.write(data);
                        writer.flush();

                        mResponseCode = mHttpClient.getResponseCode();
                        if (mResponseCode == 200)
                            ret = true;
                        else {
                            // Stays empty for every status except 409, so other failures log only
                            // the code.
                            String Message = "";
                            if (mResponseCode == 409) {
                                Message = getMessage();
                            }

                            Log.w(TAGS, String.format("Failed : HTTP error code : %s %s", mResponseCode, Message));
                            if (mResponseCode != 409) retry = 1; else retry = 0;
                        }
                    }

                } catch (Exception ex) {
                    Log.w(TAGS, ex.getMessage());
                    retry = 1;
                }
            } catch(InterruptedException e) {
                Log.w(TAGS, e.getMessage());
                break;
            }
            attempt++;
        } while (retry != 0 && attempt < RETRIES);

        return ret;
    }

    /**
     * Same retry loop as get, using DELETE with no request body.
     */
    public boolean delete (String api) {
        boolean ret = false;

        int retry = 0;
        int attempt = 0;
        do {
            try {
                if (retry != 0) {
                    Thread.sleep(new Random().nextInt(5) * 1000);
                    close();
                }

                try {
                    String apiurl = ApplicationLibrary.getInstance().getAPIURL();
                    if (apiurl != "") {
                        final String uri = apiurl + api;
                        final URL url = new URL(uri);

                        retry = 0;
                        mHttpClient = (HttpURLConnection) url.openConnection();
                        mHttpClient.setRequestProperty("Content-type", "application/json");
                        mHttpClient.setRequestMethod("DELETE");
                        mHttpClient.addRequestProperty("Authorization", String.format("Bearer %s", "YOUR_API_TOKEN"));

                        mResponseCode = mHttpClient.getResponseCode();
                        if (mResponseCode == 200)
                            ret = true;
                        else {
                            Log.w(TAGS, "Failed : HTTP error code : " + mResponseCode);
                            if (mResponseCode != 409) retry = 1; else retry = 0;
                        }
                    }

                } catch (Exception ex) {
                    Log.w(TAGS, ex.getMessage());
                    retry = 1;
                }
            } catch(InterruptedException e) {
                Log.w(TAGS, e.getMessage());
                break;
            }
            attempt++;
        } while (retry != 0 && attempt < RETRIES);

        return ret;
    }

}
