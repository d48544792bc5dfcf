/*
 * An ActiveAndroid model for the Device table. Static helpers select or delete rows by uid alone,
 * or by uid together with mac; instances are written with Model's save. The counter columns are
 * stored as strings exactly as set, so any arithmetic on them needs the caller to parse them
 * first.
 */
package com.bradavan.romantoothbrush.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

/**
 * Bound toothbrushes, one row per user and mac; the screens rewrite a user's rows from the
 * server's device list. The counters are strings, as the server sends them.
 */
@Table(name = "Device")
public class DeviceTable extends Model {
    /**
     * Links the row to a user's uid in UserTable. No uniqueness on uid and mac is declared here,
     * so saving the same pair twice gives two rows.
     */
    @Column(name = "uid")
    private String uid;
    @Column(name = "mac")
    private String mac;
    @Column(name = "name")
    private String name;
    @Column(name = "brush_head_day")
    private String brush_head_day;
    @Column(name = "used_day")
    private String used_day;
    @Column(name = "used_time")
    private String used_time;
    @Column(name = "last_use_date")
    private String last_use_date;

    /** The user's first stored device, or null when none. */
    public static DeviceTable getDevice(String uid) {
        // The query sets no ORDER BY, so when the user has several devices the returned row is
        // whichever SQLite yields first.
        return new Select().from(DeviceTable.class).where("uid = ?", uid).executeSingle();
    }

    public static void deleteAll(String uid) {
        // Removes every row of this uid and leaves other users' rows untouched.
        new Delete().from(DeviceTable.class).where("uid = ?", uid).execute();
    }

    public static void deleteDevice(String uid, String mac) {
        // The mac is compared as a plain string, so it must be passed in the same form in which it
        // was saved.
        new Delete().from(DeviceTable.class).where("uid = ? AND mac = ?", uid, mac).execute();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setters and getters pass the strings through unchanged; nothing here checks that they hold
     * numbers.
     */
    public String getBrush_head_day() {
        return brush_head_day;
    }

    public void setBrush_head_day(String brush_head_day) {
        this.brush_head_day = brush_head_day;
    }

    public String getUsed_day() {
        return used_day;
    }

    public void setUsed_day(String used_day) {
        this.used_day = used_day;
    }

    public String getUsed_time() {
        return used_time;
    }

    public void setUsed_time(String used_time) {
        this.used_time = used_time;
    }

    public String getLast_use_date() {
        return last_use_date;
    }

    public void setLast_use_date(String last_use_date) {
        this.last_use_date = last_use_date;
    }
}
