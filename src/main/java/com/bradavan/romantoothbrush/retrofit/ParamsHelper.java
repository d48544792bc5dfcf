/*
 * Builds the signed form-field maps sent through AccessRequestService. Each builder starts from
 * addCommonParams (product id, device MAC, app version, request time, platform) and adds its own
 * fields. Most session calls also add the current user's uid and token from App. getSign then
 * hashes every entry so far, and its result is stored under "sign" as the final step. Usernames
 * and passwords pass through AES256Cipher.AES_Encode before they are added, so the signature
 * covers the encrypted text, and every call returns a fresh HashMap owned by the caller.
 */
package com.bradavan.romantoothbrush.retrofit;

import android.text.TextUtils;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.utils.AES256Cipher;
import com.bradavan.romantoothbrush.utils.MD5Utils;
import com.bradavan.romantoothbrush.utils.VersionUtil;
import com.bradavan.romantoothbrush.utils.WifiUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class ParamsHelper {

    /**
     * 签名
     */
    private static Comparator myComparator = new Comparator<String>() { //定义一个比较器。就是排序
        @Override
        public int compare(String cmp1, String cmp2) {
            // Plain String order by UTF-16 code units: uppercase sorts before lowercase, and
            // "password" precedes "platform" because 'a' < 'l'.
            return cmp1.compareTo(cmp2);
        }
    };

    /**
     * 登录
     *
     * @param username 用户名
     * @param password 密码
     * @return Map<String, String>
     */
    public static Map<String, String> buildLoginParams(String username, String password) {
        // Common fields go in first; the order of puts never affects the sign because getSign
        // sorts the keys.
        Map<String, String> paramsMap = addCommonParams();//增加通用参数
        try {
            //加密
            username = AES256Cipher.AES_Encode(username);
            password = AES256Cipher.AES_Encode(password);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // The encrypted values are what get signed and sent, so the form carries ciphertext for
        // both credentials.
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        // Sign is computed before it is put, so it never covers itself; here the keys sort to mac,
        // password, platform, productId, rtime, username, version.
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * 验证码
     *
     * @param username 用户名
     * @param vCodeType 验证码类型
     * @return Map<String, String>
     */
    public static Map<String, String> buildCaptchaParams(String username, String vCodeType) {
        Map<String, String> paramsMap = addCommonParams();//把通用的参数增加进来
        try {
            //加密
            username = AES256Cipher.AES_Encode(username);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        paramsMap.put("username", username);
        // Only the username is encrypted; the code type is signed and sent as given.
        paramsMap.put("type", vCodeType);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;

    }

    /**
     * 注册
     *
     * @param username 用户名
     * @param password 密码
     * @param captcha  验证码
     * @return Map<String, String>
     */
    public static Map<String, String> buildRegisterParams(String username, String password, String captcha) {
        Map<String, String> paramsMap = addCommonParams();
        try {
            //加密用户名和密码
            username = AES256Cipher.AES_Encode(username);
            password = AES256Cipher.AES_Encode(password);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        // The verification code is added in plain form next to the encrypted credentials.
        paramsMap.put("vcode", captcha);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;

    }

    /**
     * 修改密码
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @return Map<String, String>
     */
    public static Map<String, String> buildChangePasswordParams(String oldPassword, String newPassword) {
        Map<String, String> paramsMap = addCommonParams();
        //UserTable --》用户表
        UserTable currentUser = App.getInstance().getCurrentUser();//取得当前用户的数据
        // Needs a logged-in user: if getCurrentUser returns null, reading uid throws
        // NullPointerException before anything is signed.
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        try {
            //加密
            oldPassword = AES256Cipher.AES_Encode(oldPassword);
            newPassword = AES256Cipher.AES_Encode(newPassword);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // Old and new passwords are both encrypted, so the server receives two ciphertexts under
        // separate keys.
        paramsMap.put("old_pwd", oldPassword);
        paramsMap.put("new_pwd", newPassword);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * 第三方登录
     *
     * @param openid 第三方登录返回的openid
     * @param type   第三方登录类型
     * @return Map<String, String>
     */
    public static Map<String, String> buildThirdParams(String openid, String type) {
        Map<String, String> paramsMap = addCommonParams();
        try {
            // openid and type are signed as given, without AES encryption, unlike the account
            // credentials in the other builders.
            paramsMap.put("openid", openid);
            paramsMap.put("type", type);
            String sign = getSign(paramsMap);
            paramsMap.put("sign", sign);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

    /**
     * 重置密码
     *
     * @param username 用户名
     * @param password 密码
     * @param captcha  验证码
     * @return Map<String, String>
     */
    public static Map<String, String> buildResetPasswordParams(String username, String password, String captcha) {
        // Same field set and encryption as registration (encrypted username and password plus
        // plain vcode), only bound for the reset endpoint.
        Map<String, String> paramsMap = addCommonParams();
        try {
            username = AES256Cipher.AES_Encode(username);
            password = AES256Cipher.AES_Encode(password);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        paramsMap.put("vcode", captcha);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * 获取用户信息
     *
     * @return Map<String, String>
     */
    public static Map<String, String> buildUserInfoParams() {
        Map<String, String> paramsMap = addCommonParams();
        UserTable currentUser = App.getInstance().getCurrentUser();
        // With uid and token added, the signed keys sort to mac, platform, productId, rtime,
        // token, uid, version.
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * 设置用户信息，空值的字段不提交
     *
     * @param nickname 昵称
     * @param sex      性别
     * @param birth    生日
     * @param province 省
     * @param city     市
     * @return Map<String, String>
     */
    public static Map<String, String> buildSetUserInfoParams(String nickname, String sex, String birth, String province, String city) {
        Map<String, String> paramsMap = addCommonParams();
        UserTable currentUser = App.getInstance().getCurrentUser();
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        // TextUtils.isEmpty is true for both null and "", so such fields are left out of the form
        // and the sign alike; passing only a nickname sends the common fields, uid, token and
        // nickname.
        if (!TextUtils.isEmpty(nickname)) paramsMap.put("nickname", nickname);
        if (!TextUtils.isEmpty(sex)) paramsMap.put("sex", sex);
        if (!TextUtils.isEmpty(birth)) paramsMap.put("birth", birth);
        if (!TextUtils.isEmpty(province)) paramsMap.put("province", province);
        if (!TextUtils.isEmpty(city)) paramsMap.put("city", city);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

   //使用日志//
    public static Map<String, String> buildUserLog(String device_mac,String use_data) {
        Map<String, String> paramsMap = addCommonParams();
        UserTable currentUser = App.getInstance().getCurrentUser();
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        paramsMap.put("device_mac", device_mac);
        // use_data is passed through unchanged; its format is set entirely by the caller.
        paramsMap.put("use_data", use_data);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    //更换刷头
    public static Map<String, String> buildChangeBrushHead(String device_mac) {
        Map<String, String> paramsMap = addCommonParams();
        UserTable currentUser = App.getInstance().getCurrentUser();
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        // The brush head change is identified only by the device MAC and the user session.
        paramsMap.put("device_mac", device_mac);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    //绑定
    public static Map<String, String> buildBind(String device_mac,String name) {
        Map<String, String> paramsMap = addCommonParams();
        UserTable currentUser = App.getInstance().getCurrentUser();
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        paramsMap.put("device_mac", device_mac);
        // name is sent and signed as given, alongside the device MAC.
        paramsMap.put("name", name);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    //获取一天的记录
    public static Map<String, String> buildUseDay(String device_mac,String date) {
        Map<String, String> paramsMap = addCommonParams();
        UserTable currentUser = App.getInstance().getCurrentUser();
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        paramsMap.put("device_mac", device_mac);
        // A single date selects one day; buildUseList takes an sdate and edate pair instead.
        paramsMap.put("date", date);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    //获取使用列表
    public static Map<String, String> buildUseList(String device_mac,String sdate,String edate) {
        Map<String, String> paramsMap = addCommonParams();
        UserTable currentUser = App.getInstance().getCurrentUser();
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        paramsMap.put("device_mac", device_mac);
        // sdate and edate go in unparsed, so their format is whatever the caller passes.
        paramsMap.put("sdate", sdate);
        paramsMap.put("edate", edate);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    //根据经纬度获取地址
    public static Map<String, String> buildAdressLocation(String type, String longitude,String latitude) {
        Map<String, String> paramsMap = addCommonParams();
        UserTable currentUser = App.getInstance().getCurrentUser();
        paramsMap.put("uid", currentUser.uid);
        paramsMap.put("token", currentUser.token);
        paramsMap.put("type", type);
        paramsMap.put("longitude", longitude);
        // Coordinates are signed in their exact text form, so "1.50" and "1.5" give different
        // signs even for the same point.
        paramsMap.put("latitude", latitude);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * 上传极光推送的DeviceToken
     *
     * @param device_token Jpush拿到的DeviceToken
     * @return Map<String, String>
     */
    public static Map<String, String> buildJpushParams(String device_token) {
        Map<String, String> paramsMap = addCommonParams();
        try {
            // Unlike the other session builders, a failure here is caught. For example, a null
            // current user fails on this step and leaves only the common fields, with no uid,
            // token or sign.
            UserTable mCurrentUser = App.getInstance().getCurrentUser();
            paramsMap.put("uid", mCurrentUser.uid);
            paramsMap.put("token", mCurrentUser.token);
            paramsMap.put("device_token", device_token);
            String sign = getSign(paramsMap);
            paramsMap.put("sign", sign);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

    /**
     * 获取签名
     *
     * @param paramsMap 参数表
     * @return String
     */
    public static String getSign(Map<String, String> paramsMap) {
        // Joins key=value pairs in sorted key order with "&", appends the key suffix and hashes
        // the whole text; for {rtime=5, mac=m} the hashed text starts "mac=m&rtime=5&key=".
        StringBuilder sign = new StringBuilder();
        String[] params = paramsMap.keySet().toArray(new String[0]);//利用toArray方法将集合转变成数组的方式。
        // Sorting makes the result independent of HashMap iteration order, which is unspecified.
        Arrays.sort(params, myComparator);
        int number = 0;
        for (String str : params) {
            // number counts pairs already written, so "&" goes between pairs and never before the
            // first.
            if (number > 0) {
                sign.append("&");
            }
            // Values are appended raw, not URL-encoded, and a null value would appear as the text
            // "null".
            sign.append(str + "=" + paramsMap.get(str));
            ++number;
        }
        // The key suffix is appended here and never stored as a map entry, so it is hashed but not
        // sent as a field.
        sign.append("&key=YOUR_SIGN_KEY");//签名密钥
        return MD5Utils.stringToMD5(sign.toString());
    }

    /**
     * 添加通用的请求参数
     *
     * @return Map<String, String>
     */
    public static Map<String, String> addCommonParams() {
        // A new map per call, so one request's fields never leak into another.
        Map<String, String> paramsMap = new HashMap<>();
        String mac = ParamsHelper.getMac();
        String version = ParamsHelper.getVersion();
        // Current epoch milliseconds as decimal text, so the sign differs between requests even
        // with identical other fields.
        String rtime = System.currentTimeMillis() + "";
        // productId and platform are constants, the same in every request.
        paramsMap.put("productId", "YOUR_PRODUCT_ID");
        paramsMap.put("mac", mac);
        paramsMap.put("version", version);
        paramsMap.put("rtime", rtime);
        paramsMap.put("platform", "1");
        return paramsMap;
    }

    /**
     * 获取MAC
     *
     * @return String
     */
    public static String getMac() {
        //添加公共参数的时候，就把Mac给放进来，
        return WifiUtils.getMacAddress();//拿到MAC地址
    }


    /**
     * 获取版本
     *
     * @return String
     */
    public static String getVersion() {
        // The numeric version code is turned into its decimal text so it can sit in the string
        // map.
        return VersionUtil.getVersionCode() + "";
    }
}
