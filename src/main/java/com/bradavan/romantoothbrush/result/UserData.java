package com.bradavan.romantoothbrush.result;

/**
 * The server's profile of the user. sex is "1" (male) or "2" (female), sent as a string.
 */
public class UserData {
    /**
     * sex arrives as text. Parse it before storing it in UserTable's int column.
     */
    private String image;
    private String nickname;
    private String birth;
    private String sex;
    private String province;
    private String city;

    public String getImage() {
        return image;
    }

    public String getNickname() {
        return nickname;
    }

    public String getBirth() {
        return birth;
    }

    public String getSex() {
        return sex;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
