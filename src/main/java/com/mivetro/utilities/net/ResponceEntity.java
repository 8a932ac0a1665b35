package com.mivetro.utilities.net;

import org.json.JSONObject;

/**
 * The server's answer: the HTTP code and the body parsed as JSON (null when there is none).
 */
public class ResponceEntity {
    public int code;
    public JSONObject data;
}
