/*
 * Creates Retrofit clients for service interfaces such as AccessRequestService from one shared
 * static Retrofit builder and one shared OkHttp builder. The base URL comes from the api.url
 * system property when it is set. Each createService call builds an OkHttp client with a Stetho
 * network interceptor and then a new Retrofit from the shared builder.
 */
package com.bradavan.romantoothbrush.retrofit;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ServiceGenerator {
    //构建者：基础网址（系统属性 api.url 可改）、RxJava适配器、Moshi转换器
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(System.getProperty("api.url", "http://api.toothbrush.example/index.php/")).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(MoshiConverterFactory.create());
    private static OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();


    public static <T> T createService(Class<T> serviceClass) {
        retrofitBuilder.client(okHttpClientBuilder.addNetworkInterceptor(new StethoInterceptor()).build());
        Retrofit retrofit = retrofitBuilder.build();
        return retrofit.create(serviceClass);
    }

}
