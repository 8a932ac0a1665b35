/*
 * Posts a JSON string to the configured server URL over HttpURLConnection and wraps the status
 * code and the parsed JSON body in a ResponceEntity. It blocks the calling thread, which is why
 * EventSender runs it on its worker.
 */
package com.mivetro.utilities.net;

import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class HTTPRequest {
    /**
     * POSTs the JSON body to the server URL and blocks for the answer. Returns null when the server
     * can't be reached or answers no JSON.
     */
    public static ResponceEntity sendRequest(String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Configuration.getInstance().getServerURL()).openConnection();
            // Allows up to 15 seconds to connect, plus up to 15 seconds without data on each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            ResponceEntity responce = new ResponceEntity();
            // Any status still yields a responce carrying the code. Only a 200 body is read, so
            // data stays null for every other status.
            responce.code = connection.getResponseCode();
            if (responce.code == 200) {
                // The \\A delimiter makes next() return the whole stream as one token; an empty
                // body leaves data null.
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                if (scanner.hasNext()) {
                    responce.data = new JSONObject(scanner.next());
                }
            }
            return responce;
        } catch (Exception e) {
            Log.log("[HTTPRequest][sendRequest] Error! " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the return after an exception.
                connection.disconnect();
            }
        }
    }
}
