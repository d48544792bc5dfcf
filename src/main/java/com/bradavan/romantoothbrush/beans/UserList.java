/*
 * Server reply wrapper holding errcode, errmsg and a list of DataBean records. Each record has the
 * same six strings as UploadData without date. Values are stored as given, with getters and
 * setters only and no checks or conversion.
 */
package com.bradavan.romantoothbrush.beans;

import java.io.Serializable;
import java.util.List;

public class UserList implements Serializable {

    /**
     * An int field, so it reads 0 until set.
     */
    private int errcode;
    private String errmsg;
    /**
     * Stays null until set, and getData returns the stored reference as is.
     */
    private List<DataBean> data;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One record of the list, with stime, used_time and the max and min frequency fields with
     * their times, all kept as strings.
     */
    public static class DataBean {

        private String stime;
        private String used_time;
        private String max_frequency;
        private String max_frequency_time;
        private String min_frequency;
        private String min_frequency_time;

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
    }
}
