package com.bradavan.romantoothbrush.beans;

import com.bradavan.romantoothbrush.result.BaseResult;

import java.util.List;

/**
 * Per-day brushing statistics over a date range: one record per day that has sessions.
 */
public class UserStatistics extends BaseResult {

    /**
     * Days without sessions are absent, so the list can be shorter than the requested range.
     */
    private List<DataBean> data;

    public int getErrcode() {
        return errcode;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        /**
         * yyyyMMdd
         */
        private String date;
        /**
         * Start of the day's latest and earliest session, in epoch seconds.
         */
        private String max_stime;
        private String min_stime;

        public String getDate() {
            return date;
        }

        public String getMax_stime() {
            return max_stime;
        }

        /**
         * Epoch seconds as text. Multiply by 1000 before passing the value to DateUtils or
         * MyUtils.getcoverhour, which take milliseconds.
         */
        public String getMin_stime() {
            return min_stime;
        }
    }
}
