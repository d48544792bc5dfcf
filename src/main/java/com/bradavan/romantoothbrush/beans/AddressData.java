package com.bradavan.romantoothbrush.beans;

import com.bradavan.romantoothbrush.result.BaseResult;

/**
 * The province and city the server finds for a longitude and latitude.
 */
public class AddressData extends BaseResult {

    private AdressBean data;

    /**
     * Null unless the response carried data.
     */
    public AdressBean getData() {
        return data;
    }

    public static class AdressBean {

        private String province;
        private String city;

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }
    }
}
