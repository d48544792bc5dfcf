/*
 * Serializable login payload of uid, token and a numeric time, nested in LoginResult.
 */
package com.bradavan.romantoothbrush.result;

import java.io.Serializable;

public class LoginData implements Serializable {
    public long time;
    public String token;
    public String uid;
}
