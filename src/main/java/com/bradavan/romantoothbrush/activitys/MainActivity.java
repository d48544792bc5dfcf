/*
 * Hosts the app's three-tab main screen and, when the current user has a bound device, syncs
 * brushing records from the toothbrush over BLE to the server. After the views are injected, the
 * tabs are built and the device is looked up. If a device is found, the user profile is fetched
 * and a BLE observer is registered. On connect or resume a record read is sent, and each 19-byte
 * record reply is parsed and appended to uploadlist. Another read follows while packets remain,
 * and the batch is posted once the remaining count reaches zero or the device disconnects.
 */
package com.bradavan.romantoothbrush.activitys;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.beans.UploadData;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleDeviceObserver;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.fragment.HomeFragment_;
import com.bradavan.romantoothbrush.fragment.InspectionFragment_;
import com.bradavan.romantoothbrush.fragment.MineFragment_;
import com.bradavan.romantoothbrush.listeners.UserInfo;
import com.bradavan.romantoothbrush.result.BaseResult;
import com.bradavan.romantoothbrush.result.UserData;
import com.bradavan.romantoothbrush.result.UserResult;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.BinaryUtils;
import com.bradavan.romantoothbrush.utils.MyUtils;
import com.google.gson.Gson;
import com.polidea.rxandroidble.RxBleConnection;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    @ViewById(R.id.activity_main)
    LinearLayout layoutmain;
    /**
     * Command codes matched against byte 4 of each BLE notification.
     */
    private static final int SET_SYSTEM = 5;
    private static final int READ_RECORD = 6;
    private static final int READ_RECORD_REPLY = 7;

    private static final int REQUEST_PERMISSION=1;

    /**
     * The image, text, fragment and tag arrays are parallel: index i of each describes tab i.
     * inittabhost loops over mFragmentArray's length, so the other three need at least as many
     * entries.
     */
    private FragmentTabHost mTabHost;
    //选项图片
    private int mImageArray[] = {
            R.drawable.selector_tab_home,
            R.drawable.selector_tab_inspection,
            R.drawable.selector_tab_mine
    };
    //选项卡文字
    private int mTextArray[] = {
            R.string.homepage,
            R.string.inspectionpage,
            R.string.minepage
    };
    //选项卡页面
    private Class mFragmentArray[] = {HomeFragment_.class, InspectionFragment_.class, MineFragment_.class};
    //选项卡Tag
    private String mTagArray[] = {"homefragment", "inspectionfragment", "minefragment"};

    /**
     * Set by getUserInfo before userInfoObserveOn subscribes to it; calling userInfoObserveOn
     * first would dereference null.
     */
    private Observable<UserResult> userInfoObservable;
    //当前用户绑定的设备
    private DeviceTable mDevice;
    //网络请求接口
    public AccessRequestService accessRequestService = ServiceGenerator.createService(AccessRequestService.class);
    /**
     * Collects both network subscriptions so onDestroy can unsubscribe them together.
     */
    public CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * Created lazily by showWaitDialog and reused afterwards; cancleDialog hides it without
     * dropping the instance.
     */
    private Dialog progressDialog;
    RxBleHelper mRxBleHelper;
    /**
     * Records parsed during the current read cycle. It is created only when a device is bound and
     * emptied only after the server accepts an upload, so a failed batch is resent with the next
     * one.
     */
    List<UploadData> uploadlist;
    /**
     * Single listener told to refresh after a successful upload; setRefreshDayData replaces any
     * earlier one.
     */
    private RefreshDayData mRefreshDayData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initActivity, because the generated subclass sets the content view and calls
        // @AfterViews methods only after this onCreate returns.
        requestpermission();
    }

    @AfterViews
    void initActivity() {
        inittabhost();
        //判断用户是否绑定了设备，没有绑定设备时为null
        UserTable mCurrentUser= App.getInstance().getCurrentUser();
        // getDevice returns null when the user has no bound device; then no profile fetch, BLE
        // helper or upload list is set up, and mRxBleHelper and uploadlist stay null.
        mDevice=DeviceTable.getDevice(mCurrentUser.getUid());
        if(mDevice!=null){
            getUserInfo();
            mRxBleHelper= RxBleHelper.getInstance(this);
            // Routes the helper's notify, connect and disconnect callbacks to mBleDeviceObserver;
            // onDestroy removes it again.
            mRxBleHelper.addRxBleDeviceObserver(mBleDeviceObserver);

            uploadlist=new ArrayList<>();
        }

    }

    /**
     * Drives the record sync: a connect triggers a battery read and, one second later, a record
     * read, and each reply then leads to the next read or to the upload.
     */
    private RxBleDeviceObserver  mBleDeviceObserver=new RxBleDeviceObserver() {

        @Override
        public void onNotify(byte[] data) {
            super.onNotify(data);
            Log.d(TAG, "onNotify: "+BinaryUtils.bytesToHexString(data));
           try {
               // A 17-byte packet whose command byte equals SET_SYSTEM opens the brushing screen
               // only while the app's auto-enter flag is set; clearing the flag keeps repeated
               // packets from opening it again.
               if(data.length==17&&data[4]==SET_SYSTEM)//进入刷牙模式
               {

                   if(App.getInstance().isAutoEnter())
                   {
                       startBrushingActivity();
                       App.getInstance().setAutoEnter(false);
                   }

               }else if(data.length==19&&data[4]==READ_RECORD_REPLY&& data[18]!=0)//data[18]为剩余包数
               {
                   // Bytes 8 to 12 hold year, month, day, hour and minute. They are turned into
                   // strings here and combined below into a full date-time and a day-only date.
                   String year= MyUtils.int2String(data[8]);
                   String month= MyUtils.int2String(data[9]);
                   String day= MyUtils.int2String(data[10]);
                   String hour= MyUtils.int2String(data[11]);
                   String minute= MyUtils.int2String(data[12]);
                   //年月日时分可以组成刷牙的时间-->用以显示刷牙记录的时间
                   int usetime=data[13] & 0xFF;//刷牙时间
                   //刷牙频率，2个4位转换成整型
                   byte frequence=data[15];
                   //刷牙频率时间
                   int minfrequence=data[16] & 0xFF;
                   // Masking with 0xFF reads the byte as unsigned, so 0xC8 gives 200 rather than
                   // -56; usetime and minfrequence above are read the same way.
                   int maxfrequence=data[17] & 0xFF;
                   //获得上传数据的bean
                   UploadData upload=new UploadData();
                   // This full date-time string becomes the stime timestamp, while setDate gets
                   // the form with null hour and minute.
                   String datedata=MyUtils.getDate(year,month,day,hour,minute);
                   //本地日期，用以查找对应的本地显示数据
                   upload.setDate(MyUtils.getDate(year,month,day,null,null));

                   //用以上传至服务器生成统计数据
                   upload.setStime(MyUtils.getTimeStampbyDate(datedata));
                   upload.setUsed_time(String.valueOf(usetime));
                   // decompose splits the single frequency byte into two values; element 0 is
                   // stored as the minimum and element 1 as the maximum frequency.
                   byte[] frequences=BinaryUtils.decompose(frequence);
                   upload.setMin_frequency(String.valueOf(frequences[0]));
                   upload.setMax_frequency(String.valueOf(frequences[1]));
                   upload.setMin_frequency_time(String.valueOf(minfrequence));
                   upload.setMax_frequency_time(String.valueOf(maxfrequence));
                   if(usetime>0){//过滤掉刷牙时间为0的数据
                       uploadlist.add(upload);

                   }
                   for (UploadData uploadData:uploadlist)
                   {
                       Log.d(TAG, "onNotify:上传前的数据："+uploadData.toString());
                   }
                   // Each read request yields one reply, so records arrive one packet at a time
                   // until a reply reports zero remaining; the wait dialog stays up across these
                   // reads.
                   if(data[18]>0){ //还有剩余包时继续读取
                       showWaitDialog();
                           readdatafromble();
                   }

               }
               // A reply with zero remaining packets is not parsed into the list; it only triggers
               // the upload of what earlier replies collected.
               if(data.length==19&&data[4]==READ_RECORD_REPLY&& data[18]==0)//data[18]为剩余包数判断为0的时候开始把解析到的数据上传
               {
                   uploaDataToServer();
               }


           }catch (Throwable e){
               // Any exception while handling a packet is printed and that packet is dropped, so
               // the observer keeps handling later notifications.
               e.printStackTrace();
           }

        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
           // A disconnect mid-read still posts the records collected so far, or just closes the
           // dialog when none were collected.
           uploaDataToServer();
        }

        @Override
        public void onConnectSuccess(RxBleConnection connection) {
            super.onConnectSuccess(connection);
            // The battery read is sent only on a live connection; the delayed record read rechecks
            // the connection itself inside readdatafromble.
            if(mRxBleHelper.isConnect()){
                ObserBleListener.getInstance().readbatteryData();
            }
            mHandler.postDelayed(()->readdatafromble(),1000);


        }
    };

    /**
     * Created during construction on the main thread, so posted work runs on the main looper.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen requests records again if a device is connected; with no bound
        // device mRxBleHelper is null and nothing is sent.
        readdatafromble();
    }

    final void readdatafromble(){
        if(mRxBleHelper!=null&&mRxBleHelper.isConnect()){
            ObserBleListener.getInstance().readRecord("01");
        }
    }

    final void uploaDataToServer()
    {
        // An empty list needs no request, so only the dialog is dismissed.
        if(uploadlist.size()==0) {
            cancleDialog();
        }else{
            Gson gson=new Gson();
            for (UploadData uploadData:uploadlist)
            {
                Log.d(TAG, "onNotify:即将上传的数据："+uploadData.toString());

            }
            // The whole list is serialised to one JSON array and sent together with the device MAC
            // in a single addUserLog request.
            String uploadjson=gson.toJson(uploadlist);
            //构建上传请求的observable
            final Observable<BaseResult> uploadObservable = accessRequestService.addUserLog(ParamsHelper.buildUserLog(mDevice.getMac(),uploadjson));

            // The request runs on an IO thread, and both callbacks run on the main thread, where
            // the dialog and the list are touched.
            compositeSubscription.add(
                    uploadObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(result->uploadResult(result),
                                    throwable -> uploadFailure(throwable))
            );
        }
    }

    /**
     * The list is left intact on failure, so its records go out with the next upload.
     */
    final void uploadFailure(Throwable throwable){
        cancleDialog();
    }

    final void uploadResult(BaseResult baseResult){
        cancleDialog();
        // Only errcode 0 empties the list and refreshes the day view; any other code keeps the
        // records for a later attempt.
        if(baseResult.errcode==0){
            uploadlist.clear();
            if(mRefreshDayData!=null){
                mRefreshDayData.updata();
            }
        }
    }

    private void cancleDialog(){
        if(progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.cancel();
        }
    }

    final void showWaitDialog(){
        // Built once with cancelable(false), so the user cannot dismiss it and only cancleDialog
        // closes it; later calls show the same instance again.
        if(progressDialog==null){
            progressDialog=new MaterialDialog.Builder(this)
                    .content(R.string.the_upload_data)
                    .contentGravity(GravityEnum.CENTER)
                    .progress(true,0)
                    .cancelable(false)
                    .show();
        }else{
            progressDialog.show();
        }
    }

    void inittabhost() {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab; content_fragment is the container that receives the
        // selected tab's fragment.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.content_fragment);

        int count = mFragmentArray.length;
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTagArray[i]).setIndicator(getTabItemView(i));
            // Each fragment is created with null arguments; the tag string identifies the tab and
            // its fragment.
            mTabHost.addTab(tabSpec, mFragmentArray[i], null);
        }



    }

    /**
     * Switches the root background to the night colour; setLayoutmainDay restores the day colour.
     */
    public void setLayoutmainNight(){
        layoutmain.setBackgroundResource(R.color.nav_bg_night);
    }

    public void setLayoutmainDay(){
        layoutmain.setBackgroundResource(R.color.nav_bg);
    }

    private View getTabItemView(int index) {
        // Inflating with a null root means the layout_ attributes on the item's root view are
        // ignored; the tab widget supplies its own layout params.
        View view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(mImageArray[index]);
        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(mTextArray[index]);
        return view;
    }

    /**
     * Builds the request and subscribes at once; initActivity calls this only when a device is
     * bound.
     */
    public  void getUserInfo(){
        userInfoObservable=accessRequestService.getUserInfo(ParamsHelper.buildUserInfoParams());
        compositeSubscription.add(userInfoObserveOn());
    }



    public Subscription userInfoObserveOn(){
        return userInfoObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(userResult -> userInfoResult(userResult),
                        throwable -> netFailure(throwable)
                );
    }

    final void userInfoResult(UserResult userResult){
        // A non-zero errcode is ignored without logging; only errcode 0 updates the stored
        // profile.
        if(userResult.errcode==0){
            updateProfile(userResult.getData());
        }
    }

    private void updateProfile(UserData userdata) {

        UserTable mCurrentUser= App.getInstance().getCurrentUser();
        mCurrentUser.setIcon(userdata.getImage());
        mCurrentUser.setNick(userdata.getNickname());
        mCurrentUser.setBirth(userdata.getBirth());
        // parseInt throws on a null or non-numeric sex value; the setters above have then already
        // changed the in-memory user, but save() is not reached.
        mCurrentUser.setSex(Integer.parseInt(userdata.getSex()));
        mCurrentUser.setProvince(userdata.getProvince());
        mCurrentUser.setCity(userdata.getCity());
        mCurrentUser.save();

        // After saving, UserInfo is asked to publish the changed nickname and icon.
        UserInfo.getInstance().changeNickName();
        UserInfo.getInstance().changeUserIcon();
    }

    final void netFailure(Throwable throwable){
        Log.d(TAG, "netFailure: "+throwable.toString());
    }

    /**
     * Null when the user has no bound device.
     */
    public DeviceTable getCurrentDevice(){
        return mDevice;
    }

    /**
     * Null when no device is bound, since initActivity only fetches the helper in that case.
     */
    public RxBleHelper getRxBleHelper() {
        return mRxBleHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing unsubscribes pending user-info and upload requests, so their callbacks do not
        // run against a destroyed activity.
        compositeSubscription.clear();
        if(mRxBleHelper!=null){
            mRxBleHelper.removeRxBleDeviceObserver(mBleDeviceObserver);
        }
        // The dialog is cancelled so its window does not outlive the activity.
        cancleDialog();
    }

    //申请权限
    @AfterPermissionGranted(REQUEST_PERMISSION)
    private void requestpermission() {
        // Storage write and coarse location are checked together; the system prompt appears only
        // if either is missing.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {

        } else {
            // Ask for the permissions
            EasyPermissions.requestPermissions(this, getString(R.string.apppermission_request),
                    REQUEST_PERMISSION, perms);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions lets it call the granted and denied callbacks and rerun
        // requestpermission through @AfterPermissionGranted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    public void setRefreshDayData(RefreshDayData listener){
        mRefreshDayData=listener;
    }

    /**
     * updata is called on the main thread after the server accepts an upload with errcode 0.
     */
    public interface RefreshDayData{
        public void updata();
    }

}
