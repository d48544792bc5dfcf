/*
 * Holds, as data, the provinces with their city lists; the error code is the one inherited from
 * BaseResult.
 */
package com.bradavan.romantoothbrush.beans;

import com.bradavan.romantoothbrush.result.BaseResult;

import java.util.List;

/**
 * The provinces and their cities that the address picker offers.
 */
public class AddressZoneResult extends BaseResult {

    private List<ProvinceBean> data;

    /**
     * Returns the errcode field inherited from BaseResult.
     */
    public int getErrcode() {
        return errcode;
    }

    public List<ProvinceBean> getData() {
        return data;
    }

    public static class ProvinceBean {

        private String name;
        /**
         * The province's cities, each given by name only.
         */
        private List<CityBean> city;

        public String getName() {
            return name;
        }

        public List<CityBean> getCity() {
            return city;
        }
    }

    /**
     * A separate static class, not nested in ProvinceBean; it only carries the city name.
     */
    public static class CityBean {

        private String name;

        public String getName() {
            return name;
        }
    }
}
