/*
 * An ActiveAndroid model for the User table. One row is kept per user who has signed in, and the
 * type column marks the signed-in one. getCurrentUser finds that row by type, while getUserByUid
 * finds a row whatever its type, so it also finds logged-out users. The profile columns mirror the
 * server's UserData, except that sex is an int here.
 */
package com.bradavan.romantoothbrush.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * Users who signed in on this phone. A login marks its row with type 1, a logout marks it 2 and
 * keeps it, so the type-1 row is the signed-in user.
 */
@Table(name = "User")
public class UserTable extends Model {
    /**
     * The same uid that keys a user's rows in DeviceTable.
     */
    @Column(name = "uid")
    public String uid;
    @Column(name = "token")
    public String token;
    /**
     * getCurrentUser returns one row, so it is right only while at most one row has type 1.
     */
    @Column(name = "type")
    public int type;
    @Column(name = "userName")
    private String userName;
    /** AES-encrypted when encryption worked at login. */
    @Column(name = "password")
    private String password;
    @Column(name = "icon")
    private String icon;
    @Column(name = "nick")
    private String nick;
    /** yyyy-MM-dd */
    @Column(name = "birth")
    private String birth;
    /** 1 male, 2 female, 0 unset */
    @Column(name = "sex")
    private int sex;
    @Column(name = "province")
    private String province;
    @Column(name = "city")
    private String city;

    /** The signed-in user, or null when nobody is signed in. */
    public static UserTable getCurrentUser() {
        // With several type-1 rows, the row returned follows SQLite's order, since no ORDER BY is
        // given; with none it is null.
        return new Select().from(UserTable.class).where("type = ?", 1).executeSingle();
    }

    public static UserTable getUserByUid(String uid) {
        // Matches rows of any type, which lets a returning user's stored row be found and marked
        // type 1 again.
        return new Select().from(UserTable.class).where("uid = ?", uid).executeSingle();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Stored exactly as given; any encryption must happen before this call.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public int getSex() {
        return sex;
    }

    /**
     * Kept as an int, while UserData sends "1" or "2" as strings, so callers convert before
     * setting it.
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
