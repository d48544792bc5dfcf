/*
 * Declares the app's HTTP endpoints as a Retrofit interface, and ServiceGenerator.createService
 * turns it into a working client whose paths resolve against its base URL. Every method is a POST,
 * and all but uploadFile are form-encoded, so each map entry becomes one form field. The map is
 * normally built by a ParamsHelper method and already holds its sign. uploadFile sends a multipart
 * body to the same path as setUserInfo, with text parts plus one file part. The Moshi converter
 * parses the JSON reply into the declared type, and the RxJava adapter wraps the call in an
 * Observable, so no request goes out until something subscribes.
 */
package com.bradavan.romantoothbrush.retrofit;

import com.bradavan.romantoothbrush.beans.AddressData;
import com.bradavan.romantoothbrush.beans.AddressZoneResult;
import com.bradavan.romantoothbrush.beans.DeviceList;
import com.bradavan.romantoothbrush.beans.UserList;
import com.bradavan.romantoothbrush.beans.UserStatistics;
import com.bradavan.romantoothbrush.result.BaseResult;
import com.bradavan.romantoothbrush.result.LoginResult;
import com.bradavan.romantoothbrush.result.UserResult;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

import rx.Observable;

/**
 * The sign in each ParamsHelper map is computed over every entry it holds, so a caller must not
 * add, remove or change entries after the builder returns. The sent fields would then no longer
 * match the sign. Replies typed BaseResult or LoginResult carry errcode and errmsg, which the
 * caller checks itself, because the Observable only reports transport or HTTP failures.
 */
public interface AccessRequestService {
    //注册
    @FormUrlEncoded
    @POST("new/user/register")
    Observable<LoginResult> register(@FieldMap Map<String, String> params);

    //登录,返回uid和token
    @FormUrlEncoded
    @POST("new/user/login")
    Observable<LoginResult> login(@FieldMap Map<String, String> params);

    //根据经纬度获取地址信息
    @FormUrlEncoded
    @POST("address/get_addr_by_location")
    Observable<AddressData> getAddress(@FieldMap Map<String, String> params);

    //第三方登录
    @FormUrlEncoded
    @POST("new/user/third_login")
    Observable<LoginResult> thirdlogin(@FieldMap Map<String, String> params);

    //发送验证码
    @FormUrlEncoded
    @POST("new/user/send_vcode")
    Observable<BaseResult> captcha(@FieldMap Map<String, String> params);

    //获取地区列表
    @FormUrlEncoded
    @POST("area/get_list")
    Observable<AddressZoneResult> getarealist(@FieldMap Map<String, String> params);

    //重置密码
    @FormUrlEncoded
    @POST("new/user/reset_pwd")
    Observable<BaseResult> resetPwd(@FieldMap Map<String, String> params);

   //上传极光推送的DeviceToken
    @FormUrlEncoded
    @POST("jpush/upload_device_token")
    Observable<BaseResult> uploadJpush(@FieldMap Map<String, String> params);

    //获取用户信息
    @FormUrlEncoded //吧信息转成字段形式给他们传参数
    @POST("new/user/get_user_info")
    Observable<UserResult> getUserInfo(@FieldMap Map<String, String> params);

    /**
     * 设置用户信息
     *
     * @return Observable
     */
    @FormUrlEncoded
    @POST("new/user/set_user_info")
    Observable<BaseResult> setUserInfo(@FieldMap Map<String, String> params);

    /**
     * 用户设置头像
     *
     * @return Observable
     */
    @Multipart
    @POST("new/user/set_user_info")
    Observable<BaseResult> uploadFile(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);//负责图片以及图片的描写

    ///////使用日志/////

    @FormUrlEncoded
    @POST("roman/device/add_use_log")
    Observable<BaseResult> addUserLog(@FieldMap Map<String, String> params);
    //更换刷头
    @FormUrlEncoded
    @POST("roman/device/change_brush_head")
    Observable<BaseResult> changeBrushHead(@FieldMap Map<String, String> params);

    //绑定
    @FormUrlEncoded
    @POST("roman/Device/bind")
    Observable<BaseResult> bind(@FieldMap Map<String, String> params);

    //解绑
    @FormUrlEncoded
    @POST("roman/Device/unbind")
    Observable<BaseResult> unbind(@FieldMap Map<String, String> params);

    //用户设备列表
    @FormUrlEncoded
    @POST("roman/device/get_user_device_list")
    Observable<DeviceList> getDeviceList(@FieldMap Map<String, String> params);

    //使用记录列表
    @FormUrlEncoded
    @POST("roman/device/get_use_list")
    Observable<UserList> getUseList(@FieldMap Map<String, String> params);

    //使用统计
    @FormUrlEncoded
    @POST("roman/device/get_use_statistics")
    Observable<UserStatistics> getUseStatistics(@FieldMap Map<String, String> params);

}
