/*
 * Reply for register, login and third-party login: errcode and errmsg plus a LoginData payload.
 */
package com.bradavan.romantoothbrush.result;

public class LoginResult extends BaseResult {
    public LoginData data;
}
