/*
 * Wraps the server's user profile reply: BaseResult's fields plus a UserData body.
 */
package com.bradavan.romantoothbrush.result;

public class UserResult extends BaseResult {
    private UserData data;

    public UserData getData() {
        return data;
    }
}
