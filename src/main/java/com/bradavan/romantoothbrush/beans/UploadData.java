/*
 * Serializable holder for one usage record stored as seven strings: date, stime, used_time, and
 * max and min frequency each with its time. Values are kept as given with no parsing or checks.
 * The class offers getters, setters and a toString that lists every field.
 */
package com.bradavan.romantoothbrush.beans;

import java.io.Serializable;

public class UploadData implements Serializable {

    private String date;
    private String stime;
    private String used_time;
    private String max_frequency;
    private String max_frequency_time;
    private String min_frequency;
    private String min_frequency_time;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStime() {
        return stime;
    }

    public void setStime(String stime) {
        this.stime = stime;
    }

    public String getUsed_time() {
        return used_time;
    }

    public void setUsed_time(String used_time) {
        this.used_time = used_time;
    }

    public String getMax_frequency() {
        return max_frequency;
    }

    public void setMax_frequency(String max_frequency) {
        this.max_frequency = max_frequency;
    }

    public String getMax_frequency_time() {
        return max_frequency_time;
    }

    public void setMax_frequency_time(String max_frequency_time) {
        this.max_frequency_time = max_frequency_time;
    }

    public String getMin_frequency() {
        return min_frequency;
    }

    public void setMin_frequency(String min_frequency) {
        this.min_frequency = min_frequency;
    }

    public String getMin_frequency_time() {
        return min_frequency_time;
    }

    public void setMin_frequency_time(String min_frequency_time) {
        this.min_frequency_time = min_frequency_time;
    }

    @Override
    public String toString() {
        // Fields are printed in declaration order inside single quotes, so an unset field shows as
        // date='null'.
        return "UploadData{" +
                "date='" + date + '\'' +
                ", stime='" + stime + '\'' +
                ", used_time='" + used_time + '\'' +
                ", max_frequency='" + max_frequency + '\'' +
                ", max_frequency_time='" + max_frequency_time + '\'' +
                ", min_frequency='" + min_frequency + '\'' +
                ", min_frequency_time='" + min_frequency_time + '\'' +
                '}';
    }
}
