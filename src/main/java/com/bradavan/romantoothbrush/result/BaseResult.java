/*
 * Common response envelope with errcode and errmsg, which typed results extend.
 */
package com.bradavan.romantoothbrush.result;

public class BaseResult {
    public int errcode;
    public String errmsg;

}
