// Stand-in for GalleryFinal: "camera" and "gallery" both return the newest image in the app's external Pictures folder.
package cn.finalteam.galleryfinal;

import android.os.Environment;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class GalleryFinal {
    private static CoreConfig config;

    public static void init(CoreConfig coreConfig) {
        config = coreConfig;
    }

    public static void openCamera(int requestCode, OnHanlderResultCallback callback) {
        deliverNewest(requestCode, callback);
    }

    public static void openGallerySingle(int requestCode, OnHanlderResultCallback callback) {
        deliverNewest(requestCode, callback);
    }

    /**
     * Calls back at once, inside the open call, whereas the real GalleryFinal opens a camera or
     * gallery screen and answers later.
     */
    private static void deliverNewest(int requestCode, OnHanlderResultCallback callback) {
        File dir = config.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] files = dir == null ? null : dir.listFiles();
        File newest = null;
        if (files != null) for (File f : files) {
            String n = f.getName().toLowerCase();
            if (f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"))
                    && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
        }
        if (newest == null) callback.onHanlderFailure(requestCode, "No picture found");
        else callback.onHanlderSuccess(requestCode, Collections.singletonList(new PhotoInfo(newest.getAbsolutePath())));
    }

    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }
}
