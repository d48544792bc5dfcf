/*
 * Shared base for the app's screens. Each instance registers itself in Activitystack on create and
 * removes itself on destroy, and asks for a translucent status bar on KitKat and newer. Slide
 * animations run around startActivity, startActivityForResult and finish unless a subclass turns
 * them off. It also owns an optional CompositeSubscription: a subclass calls
 * createCompositeSubscription before addSubscription, and onDestroy clears everything added.
 */
package com.bradavan.romantoothbrush.activitys;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.utils.Activitystack;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 构建BaseActivity
 *
 */
public abstract class BaseActivity extends AppCompatActivity{
    /**
     * Uses the runtime subclass name, so each screen logs under its own tag.
     */
    public String TAG = getClass().getSimpleName();
    /**
     * Stays null until createCompositeSubscription runs; onDestroy tolerates null, addSubscription
     * does not.
     */
    private CompositeSubscription compositeSubscription;//RXjava解绑定
    private boolean hasStartAnim = true; // 默认开启
    private boolean hasFinishAnim = true; // 默认为true
    private int startEnterAnim = R.anim.ui_enter_right_to_left; // 控制开启事件
    private int startExitAnim = R.anim.ui_exit_right_to_left; // 控制开启事件
    private int finishEnterAnim = R.anim.ui_enter_left_to_right; // 控制结束时间
    private int finishExitAnim = R.anim.ui_exit_left_to_right; // 控制结束时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 将当前指定的Activity入栈
        Activitystack.addActivity(this);
        // Both conditions are needed; a subclass can override isTranslucentStatus to return false
        // and keep the normal status bar.
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 是否设置沉浸状态栏
     * @return
     */
    public boolean isTranslucentStatus(){
        return true;
    }

    /**
     * 是否允许支持设置状态栏
     *
     * @return true 是 其他 否
     */
    public boolean isSystemBarTintEnable()
    {
        return true;
    }

    /**
     * 以下6个方法为设置进入和结束时候的动画
     * @param hasStartAnim
     */
    public void setHasStartAnim(boolean hasStartAnim) {
        this.hasStartAnim = hasStartAnim;
    }
    public void setStartEnterAnim(int startEnterAnim) {
        this.startEnterAnim = startEnterAnim;
    }

    public void setStartExitAnim(int startExitAnim) {
        this.startExitAnim = startExitAnim;
    }

    public void setHasFinishAnim(boolean hasFinishAnim) {
        this.hasFinishAnim = hasFinishAnim;
    }
    public void setFinishEnterAnim(int finishEnterAnim) {
        this.finishEnterAnim = finishEnterAnim;
    }

    public void setFinishExitAnim(int finishExitAnim) {
        this.finishExitAnim = finishExitAnim;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (hasStartAnim) {
            // Called right after the start so this pair replaces the default transition for that
            // launch.
            overridePendingTransition(startEnterAnim, startExitAnim);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (hasStartAnim) {
            overridePendingTransition(startEnterAnim, startExitAnim);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Activitystack.removeActivity(this); // 将当前指定的Activity出栈

        //取消RXjava的订阅
        if (compositeSubscription !=null){
            // clear() unsubscribes every pending request, so no callbacks reach the views of a
            // destroyed screen.
            compositeSubscription.clear();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // 进行动画
        if (hasFinishAnim) {
            // Runs after super.finish() and only while hasFinishAnim is true, using the
            // left-to-right pair.
            overridePendingTransition(finishEnterAnim, finishExitAnim);
        }
    }

    /**
     * 网络错误的通用提示
     * @param throwable
     * @param view
     */
    public void netfailure(Throwable throwable, View view){
        // The throwable is not inspected; every failure shows the same short network-error
        // snackbar anchored on the given view.
        SnackbarUtil.ShowShortAlertSnackbar(view, getString(R.string.net_error));
    }

    /**
     * 构建RXjava集合管理进行订阅管理
     */
    public void createCompositeSubscription(){
        compositeSubscription = new CompositeSubscription();
    }

    /**
     * 添加RXjava订阅进行管理
     * @param subscription
     */
    public void addSubscription(Subscription subscription){
        if (subscription !=null){
            // Null is ignored; otherwise createCompositeSubscription must already have run,
            // because compositeSubscription starts null.
            compositeSubscription.add(subscription);
        }
    }

    /**
     * 跳转到刷牙view
     */
    public void startBrushingActivity(){
        // Targets the AndroidAnnotations subclass BrushingActivity_, which binds the layout and
        // views. Going through the overridden startActivity applies the start animation.
        Intent intent = new Intent(this,BrushingActivity_.class);
        startActivity(intent);
    }

}
