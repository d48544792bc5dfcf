/*
 * Loads an image URL into an ImageView with Picasso. The system gallery icon shows while loading,
 * after a failure, or when the URL is empty.
 */
package com.bradavan.romantoothbrush.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class PicassoLoadUtils {
    private static final int PLACEHOLDER = android.R.drawable.ic_menu_gallery;

    /**
     * 加载头像；url 为空时显示占位图
     */
    public static void picassoload(Context context, ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) {
            // Cancels a load still running for this view, so it cannot replace the placeholder
            // later.
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageResource(PLACEHOLDER);
        } else {
            Picasso.with(context).load(url).placeholder(PLACEHOLDER).error(PLACEHOLDER).into(imageView);
        }
    }
}
