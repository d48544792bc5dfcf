package com.bradavan.romantoothbrush.beans;

import com.bradavan.romantoothbrush.result.BaseResult;

import java.util.List;

/**
 * The user's bound devices; errcode 400011 means none is bound.
 */
public class DeviceList extends BaseResult {

    /**
     * Check errcode before reading this list. On 400011 no device is bound and there is nothing to
     * read.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One bound device, with the counters as strings, as DeviceTable stores them.
     */
    public static class DataBean {

        private String mac;
        private String name;
        /**
         * All counters are text. Parse them before comparing or doing arithmetic, because as text
         * "10" sorts before "9".
         */
        private String brush_head_day;
        private String used_day;
        private String used_time;
        private String last_use_date;

        public String getMac() {
            return mac;
        }

        public String getName() {
            return name;
        }

        public String getBrush_head_day() {
            return brush_head_day;
        }

        public String getUsed_day() {
            return used_day;
        }

        public String getUsed_time() {
            return used_time;
        }

        public String getLast_use_date() {
            return last_use_date;
        }
    }
}
