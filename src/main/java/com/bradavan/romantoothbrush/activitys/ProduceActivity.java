/*
 * Lets the signed-in user edit their profile (nickname, sex, birth date, province and city,
 * avatar), starting from the values stored on the current UserTable. Edits are held in the
 * mCurrent* fields and written back to the UserTable only after the server accepts them. Every
 * request through AccessRequestService runs on the io scheduler, delivers on the main thread and
 * is added to compositeSubscription, which onDestroy clears. The avatar goes through a runtime
 * permission check, then GalleryFinal's camera or gallery with a forced square crop, then a
 * multipart upload. Leaving with unsaved edits asks whether to save or discard them, and logout
 * marks the stored user and returns to the login screen.
 */
package com.bradavan.romantoothbrush.activitys;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.beans.AddressData;
import com.bradavan.romantoothbrush.beans.AddressZoneResult;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.listeners.UserInfo;
import com.bradavan.romantoothbrush.result.BaseResult;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.PicassoImageLoader;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.Activitystack;
import com.bradavan.romantoothbrush.utils.Locator;
import com.bradavan.romantoothbrush.utils.MyUtils;
import com.bradavan.romantoothbrush.utils.PicassoLoadUtils;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;
import com.bradavan.romantoothbrush.views.MyAddressPicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

@EActivity(R.layout.activity_produce)
public class ProduceActivity extends BaseActivity implements Locator.Listener, EasyPermissions.PermissionCallbacks {
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_SELECT_PERMISSIONS = 2;

    /**
     * Media type for the plain text parts of the avatar upload, built in createPartFromString.
     */
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";
    public static final String IMGJPEG = "image/jpeg";
    /**
     * Passed as the first argument of ParamsHelper.buildAdressLocation when asking the server to
     * turn coordinates into an address.
     */
    public static final String LOCATION_TYPE = "1";

    /**
     * Set by the GalleryFinal callback before the upload starts, and read again in uploadResult to
     * build the icon stored on the user.
     */
    private String avatarPath;
    /**
     * mCurrentSex is 1 for male and 2 for female, as set by the sex click handlers. The year,
     * month and day are only filled from a stored birth string, to preselect the wheel.
     */
    private int mCurrentSex, mCurrentYear, mCurrentMonth, mCurrentDay;
    /**
     * mCurrentBirth and mCurrentName are captured in commitUserInfo and copied to the UserTable in
     * userInfoChangeResult, so the stored values match what was sent.
     */
    private String mCurrentCity, mCurrentProvince, mCurrentBirth, mCurrentName;
    @ViewById(R.id.activity_produce)
    LinearLayout parentLayout;
    @ViewById(R.id.title_text)
    TextView mTitleView;
    @ViewById(R.id.ivusericon)
    ImageView photoIv;
    @ViewById(R.id.etnickname)
    EditText nameEt;
    @ViewById(R.id.layoutsex)
    LinearLayout layoutSex;
    @ViewById(R.id.tvmale)
    TextView maleTv;
    @ViewById(R.id.tvfemale)
    TextView femaleTv;
    @ViewById(R.id.tvaddress)
    TextView addressTv;
    @ViewById(R.id.wheeldatapick)
    WheelDatePicker mWheelDatePicker;

    @ColorRes(R.color.wheel_item)
    int colorwheelitem;
    @ColorRes(R.color.wheel_select)
    int colorwheelselect;

    /**
     * Request codes handed to GalleryFinal; the result callback does not check them, so camera and
     * gallery results are handled the same way.
     */
    private final int REQUEST_CODE_CAMERA = 1000;
    private final int REQUEST_CODE_GALLERY = 1001;

    private Locator mLocator;
    /**
     * Rebuilt on each showPhotoPopwindow call; both permission methods dismiss it before going on.
     */
    private PopupWindow icon_pop;
    private AccessRequestService accessRequestService = ServiceGenerator.createService(AccessRequestService.class);
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * The same list object is handed to MyAddressPicker, so it is refilled in place, never
     * replaced.
     */
    private List<AddressZoneResult.ProvinceBean> addresslist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initactivity() {
        mTitleView.setText(R.string.myaccount);
        // Starts a network location lookup; its answer arrives in onLocationFound or
        // onLocationNotFound.
        mLocator = new Locator(this);
        mLocator.getLocation(Locator.Method.NETWORK, this);

        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        PicassoLoadUtils.picassoload(this, photoIv, mCurrentUser.getIcon());
        if (!(TextUtils.isEmpty(mCurrentUser.getNick()))) {
            nameEt.setText(mCurrentUser.getNick());
        }
        // A stored sex of 0 or below becomes 1, so a user who never chose a sex is shown as male.
        mCurrentSex = Math.max(mCurrentUser.getSex(), 1);
        if (mCurrentSex == 1) {
            showMaleView();
        } else {
            showFemaleView();
        }
        mCurrentProvince = mCurrentUser.getProvince();
        mCurrentCity = mCurrentUser.getCity();
        // The address shows only when both province and city are stored; otherwise the located
        // address may fill it later in addressResult.
        if (!TextUtils.isEmpty(mCurrentProvince) && !TextUtils.isEmpty(mCurrentCity)) {
            addressTv.setText(mCurrentProvince + mCurrentCity);
        }
        String mBirthString = mCurrentUser.getBirth();

        mWheelDatePicker.setVisibleItemCount(5);
        mWheelDatePicker.setAtmospheric(true);
        mWheelDatePicker.setCurved(true);
        //是否有循环效果
        mWheelDatePicker.setCyclic(false);
        //设置日期控件的字体颜色的属性
        mWheelDatePicker.setItemTextColor(colorwheelitem);
        mWheelDatePicker.setSelectedItemTextColor(colorwheelselect);
        if (!TextUtils.isEmpty(mBirthString)) {
            // Fixed substrings expect the yyyy-MM-dd form that date2string writes, e.g.
            // "1990-04-25" gives 1990, 4 and 25. A shorter string throws, and a non-numeric one
            // fails to parse.
            mCurrentYear = Integer.parseInt(mBirthString.substring(0, 4));
            mCurrentMonth = Integer.parseInt(mBirthString.substring(5, 7));
            mCurrentDay = Integer.parseInt(mBirthString.substring(8, 10));
            mWheelDatePicker.setSelectedYear(mCurrentYear);
            mWheelDatePicker.setSelectedMonth(mCurrentMonth);
            mWheelDatePicker.setSelectedDay(mCurrentDay);
        }
        // Fetches the area list early so it is usually ready before the address picker is opened.
        getAddressData();
    }

    private void getAddressData() {
        // An already filled list is not requested again; while the list is still empty, each call
        // starts another fetch.
        if (addresslist.size() == 0) {
            Observable<AddressZoneResult> areaObservable = accessRequestService.getarealist(ParamsHelper.buildUserInfoParams());
            compositeSubscription.add(areaObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::areaResult, this::netFailure));
        }

    }

    final void areaResult(AddressZoneResult addressZoneResult) {
        // On a nonzero errcode the list stays as it was and nothing is shown to the user.
        if (addressZoneResult.getErrcode() == 0) {
            // Data replaces the list in place (the picker holds it), so two fetches answering
            // one after the other do not list every area twice.
            addresslist.clear();
            addresslist.addAll(addressZoneResult.getData());
        }
    }

    @Click({R.id.back_iv, R.id.tvcommit, R.id.ivusericon, R.id.tvmale, R.id.tvfemale, R.id.tvaddress, R.id.btnlogout})
    void OnClick(View view) {
        switch (view.getId()) {
            // Back in the title bar follows the same rule as onBackPressed.
            case R.id.back_iv:
                if (isChangeUserInfo()) {
                    showChangeDialog();
                } else {
                    finish();
                }
                break;
            case R.id.tvcommit:
                commitUserInfo();
                break;
            case R.id.ivusericon:
                showPhotoPopwindow();
                break;
            case R.id.tvmale:
                mCurrentSex = 1;
                showMaleView();
                break;
            case R.id.tvfemale:
                mCurrentSex = 2;
                showFemaleView();
                break;
            case R.id.tvaddress:
                // The fetch answers asynchronously, so the picker built next gets the list as it
                // stands at this moment.
                getAddressData();
                MyAddressPicker picker = new MyAddressPicker(this, addresslist);
                picker.setLineColor(colorwheelselect);
                picker.setColumnWeight(0.5, 0.5);
                picker.setTextSize(18);
                picker.setTextColor(colorwheelselect);
                picker.setHideCounty(true);
                // Preselects the current choice only when both names are known.
                if (!TextUtils.isEmpty(mCurrentCity) && !TextUtils.isEmpty(mCurrentProvince)) {
                    picker.setSelectedItem(mCurrentProvince, mCurrentCity);
                }
                // County is hidden and ignored. The picked names change the form only; they are
                // saved on commit.
                picker.setOnAddressPickListener((province, city, county) -> {
                    mCurrentProvince = province.getName();
                    mCurrentCity = city.getName();
                    addressTv.setText(province.getName() + city.getName());
                });
                picker.show();
                break;
            case R.id.btnlogout:
                logout();
                break;
            default:
                break;
        }

    }

    private void uploadAvatar(String filePath) {
        // The photo goes in a part named "image"; the signed request parameters follow as separate
        // text parts.
        MultipartBody.Part body = prepareFilePart("image", filePath);
        // Each key of the signed parameter map is copied under the same name into a text part,
        // because the upload call takes a map of RequestBody rather than strings.
        Map<String, String> paramMap = ParamsHelper.buildUserInfoParams();
        RequestBody productId = createPartFromString(paramMap.get("productId"));
        RequestBody mac = createPartFromString(paramMap.get("mac"));
        RequestBody version = createPartFromString(paramMap.get("version"));
        RequestBody rtime = createPartFromString(paramMap.get("rtime"));
        RequestBody platform = createPartFromString(paramMap.get("platform"));
        RequestBody uid = createPartFromString(paramMap.get("uid"));
        RequestBody token = createPartFromString(paramMap.get("token"));
        RequestBody sign = createPartFromString(paramMap.get("sign"));
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("productId", productId);
        map.put("mac", mac);
        map.put("version", version);
        map.put("rtime", rtime);
        map.put("platform", platform);
        map.put("uid", uid);
        map.put("token", token);
        map.put("sign", sign);
        Observable<BaseResult> uploadObservable = accessRequestService.uploadFile(map, body);
        // With a null observable the upload is skipped and no message is shown.
        if (uploadObservable != null)
            compositeSubscription.add(uploadObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::uploadResult, this::netFailure));
    }

    final void netFailure(Throwable throwable) {
        netfailure(throwable, parentLayout);
    }

    public void uploadResult(BaseResult uploadResult) {
        if (uploadResult.errcode == 0) {
            SnackbarUtil.ShowShortInfoSnackbar(parentLayout, getString(R.string.upload_done));
            UserTable mCurrentUser = App.getInstance().getCurrentUser();
            // The stored icon is a URI built from the local cropped file path, not an address
            // returned by the server.
            mCurrentUser.setIcon(MyUtils.getUri(avatarPath).toString());
            mCurrentUser.save();
            // Tells UserInfo listeners the icon changed, then reloads the avatar shown here.
            UserInfo.getInstance().changeUserIcon();
            PicassoLoadUtils.picassoload(ProduceActivity.this, photoIv, mCurrentUser.getIcon());
        } else {
            SnackbarUtil.ShowShortAlertSnackbar(parentLayout, uploadResult.errmsg);
        }
    }

    private void commitUserInfo() {
        // The birth date is read from the wheel at commit time, so the wheel's current date is
        // always sent, even if the user never touched it.
        mCurrentBirth = date2string(mWheelDatePicker.getCurrentDate());
        mCurrentName = nameEt.getText().toString();
        // An empty nickname blocks the request; sex, birth and address have no such check, and
        // province and city may still be null.
        if (TextUtils.isEmpty(mCurrentName)) {
            SnackbarUtil.ShowShortAlertSnackbar(parentLayout, getString(R.string.please_input_nickname));
        } else {
            Observable<BaseResult> userInfoObservable = accessRequestService.setUserInfo(ParamsHelper.buildSetUserInfoParams(mCurrentName, String.valueOf(mCurrentSex),
                    mCurrentBirth, mCurrentProvince, mCurrentCity));
            compositeSubscription.add(userInfoObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::userInfoChangeResult, this::netFailure));
        }
    }

    final void userInfoChangeResult(BaseResult baseResult) {
        // A nonzero errcode does nothing here: no message is shown and the activity stays open.
        if (baseResult.errcode == 0) {
            UserTable userTable = App.getInstance().getCurrentUser();
            userTable.setBirth(mCurrentBirth);
            userTable.setSex(mCurrentSex);
            userTable.setNick(mCurrentName);
            userTable.setProvince(mCurrentProvince);
            userTable.setCity(mCurrentCity);
            // Saves locally only after the server accepted the change, then notifies UserInfo
            // listeners and closes.
            userTable.save();
            UserInfo.getInstance().changeNickName();
            UserInfo.getInstance().changeUserIcon();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits bring up the save or discard dialog instead of closing.
        if (isChangeUserInfo()) {
            showChangeDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showChangeDialog() {
        // Positive commits the edits, and the activity then closes only if the server accepts
        // them. Negative discards them and closes at once.
        new MaterialDialog.Builder(this)
                .content(R.string.your_info_not_save)
                .contentColorRes(R.color.content_dlg_color)
                .contentGravity(GravityEnum.START)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(R.string.ok)
                .positiveColorRes(R.color.positive_dlg_btn_color)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.negative_dlg_btn_color)
                .onPositive((dialog, which) -> {
                    dialog.cancel();
                    commitUserInfo();
                })
                .onNegative((dialog, which) -> {
                    dialog.cancel();
                    finish();
                }).show();
    }


    private boolean isChangeUserInfo() {
        boolean ischange = false;
        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        String nickname = mCurrentUser.getNick();
        String mprovince = mCurrentUser.getProvince();
        String mcity = mCurrentUser.getCity();
        String mbirth = mCurrentUser.getBirth();
        int msex = mCurrentUser.getSex();
        // This local shadows the mCurrentBirth field, so checking for changes never alters what
        // commit sends.
        String mCurrentBirth = date2string(mWheelDatePicker.getCurrentDate());
        String nameStr = nameEt.getText().toString();
        // Sex, nickname, province, city and birth are compared with the stored values. The
        // nickname uses equals, so a null stored nick counts as changed. TextUtils.equals treats
        // two nulls as equal, so an address that is missing on both sides counts as unchanged.
        if (mCurrentSex != msex || !nameStr.equals(nickname) || !TextUtils.equals(mCurrentProvince, mprovince) ||
                !TextUtils.equals(mCurrentCity, mcity) || !mCurrentBirth.equals(mbirth)) {
            ischange = true;
        }
        return ischange;
    }

    private String date2string(Date date) {
        // This pattern must stay in step with the fixed substrings in initactivity that parse the
        // stored birth.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    private void showMaleView() {
        layoutSex.setBackgroundResource(R.drawable.male_bg);
    }

    private void showFemaleView() {
        layoutSex.setBackgroundResource(R.drawable.female_bg);
    }


    @NonNull
    private RequestBody createPartFromString(String descriptionString) {
        // Wraps one parameter value as a text part of the multipart request.
        return RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), descriptionString);
    }


    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, String path) {
        // The file's own name is sent as the upload file name, and the body is labelled
        // image/jpeg.
        File file = new File(path);
        RequestBody requestFile =
                RequestBody.create(MediaType.parse(IMGJPEG), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    private void showPhotoPopwindow() {
        // GalleryFinal is set up again each time the menu opens, with camera, rotation and editing
        // turned on and a forced 600 by 600 square crop.
        ThemeConfig theme = new ThemeConfig.Builder()
                .setTitleBarBgColor(getResources().getColor(R.color.nav_bg))
                .build();
        FunctionConfig functionConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableCrop(true)
                .setCropHeight(600)
                .setCropWidth(600)
                .setEnableRotate(true)
                .setEnableEdit(true)
                .setForceCrop(true)
                .setCropSquare(true)
                .build();
        ImageLoader imageloader = new PicassoImageLoader();
        CoreConfig coreConfig = new CoreConfig.Builder(this, imageloader, theme)
                .setFunctionConfig(functionConfig)
                .build();
        GalleryFinal.init(coreConfig);
        View mView = LayoutInflater.from(this).inflate(R.layout.layout_avatar_menus, null, false);
        // The popup covers the whole screen; the touch listener below turns taps outside the menu
        // into a dismiss.
        icon_pop = new PopupWindow(mView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .MATCH_PARENT);
        mView.findViewById(R.id.camera).setOnClickListener(v -> requestCodeQrcodePermissions());
        mView.findViewById(R.id.album).setOnClickListener(v -> requestCodeSelectPermission());
        mView.findViewById(R.id.cancel).setOnClickListener(v -> icon_pop.dismiss());
        // On ACTION_UP, a touch above the top of iconMenus dismisses the popup. Returning true
        // consumes every touch event.
        mView.setOnTouchListener((view, event) -> {
            int height = mView.findViewById(R.id.iconMenus).getTop();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y < height) {
                    icon_pop.dismiss();
                }
            }
            return true;
        });
        icon_pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        icon_pop.setFocusable(true);
        icon_pop.setBackgroundDrawable(new PaintDrawable(getResources().getColor(R.color.popwindow_bg)));
        icon_pop.setOutsideTouchable(true);
        // Anchored to the root layout and shown at the bottom, centred horizontally.
        icon_pop.showAtLocation(parentLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }


    private void logout() {
        new MaterialDialog.Builder(this)
                .content(R.string.are_you_sure_logout)
                .contentColorRes(R.color.content_dlg_color)
                .contentGravity(GravityEnum.START)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(R.string.ok)
                .positiveColorRes(R.color.positive_dlg_btn_color)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.negative_dlg_btn_color)
                .onPositive((dialog, which) -> {
                    // The stored user is marked with type 2 and saved before the in-memory current
                    // user is cleared, so the change persists.
                    UserTable currentUser = App.getInstance().getCurrentUser();
                    currentUser.type = 2;
                    currentUser.save();
                    App.getInstance().setCurrentUser(null);
                    App.getInstance().setAutoEnter(true);
                    // Every tracked activity is finished before the login screen starts, so Back
                    // from login cannot return to this profile.
                    Activitystack.finishAll();
                    Intent loginintent = new Intent(ProduceActivity.this, LoginActivity_.class);
                    startActivity(loginintent);
                    dialog.cancel();
                }).onNegative((dialog, which) -> {
            dialog.cancel();
        })
                .show();
    }

    private void camera() {
        // Both pickers report to the same callback, which uploads the first photo.
        GalleryFinal.openCamera(REQUEST_CODE_CAMERA, onHanlderResultCallback);
    }

    private void select() {

        GalleryFinal.openGallerySingle(REQUEST_CODE_GALLERY, onHanlderResultCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to EasyPermissions, which calls the callbacks below and re-runs the
        // matching @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions calls this again after the request is granted.
     */
    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQrcodePermissions() {
        // Dismissing first means that when EasyPermissions calls this again after a grant, the
        // popup is already gone and the camera opens directly.
        icon_pop.dismiss();
        String[] perms = {Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.camera_permission),
                    REQUEST_CODE_QRCODE_PERMISSIONS, perms);
        } else {
            camera();
        }
    }

    /**
     * The gallery path asks for external storage permission before opening the picker.
     */
    @AfterPermissionGranted(REQUEST_CODE_SELECT_PERMISSIONS)
    private void requestCodeSelectPermission() {
        icon_pop.dismiss();
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.select_permission),
                    REQUEST_CODE_SELECT_PERMISSIONS, perms);
        } else {
            select();
        }
    }

    /**
     * Nothing to do here; the annotated methods already act on a grant.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // camera() / select() run from the @AfterPermissionGranted methods only, once per grant.
    }

    /**
     * A denial leaves the profile as it is, with no message shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Shared by camera and gallery; the GalleryFinal setup in showPhotoPopwindow decides the crop
     * before this is called.
     */
    private GalleryFinal.OnHanlderResultCallback onHanlderResultCallback = new GalleryFinal
            .OnHanlderResultCallback() {

        @Override
        public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
            // A null or empty result is ignored; otherwise only the first photo is taken.
            if (resultList != null && !resultList.isEmpty()) {
                avatarPath = resultList.get(0).getPhotoPath();
                uploadAvatar(avatarPath);
            }
        }

        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
            // Shows the picker's own error text.
            SnackbarUtil.ShowShortAlertSnackbar(parentLayout, errorMsg);
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes every pending request so no result reaches views after destruction; clear
        // leaves the composite usable.
        compositeSubscription.clear();
    }

    @Override
    public void onLocationFound(Location location) {
        // Longitude is passed before latitude, the same order postGetLocation forwards to
        // buildAdressLocation.
        postGetLocation(location.getLongitude(), location.getLatitude());
    }

    private void postGetLocation(double longitude, double latitude) {
        Observable<AddressData> adressObservable = accessRequestService.getAddress(ParamsHelper.buildAdressLocation
                (LOCATION_TYPE, String.valueOf(longitude), String.valueOf(latitude)));
        // Added to compositeSubscription, so onDestroy cancels it like the other requests.
        compositeSubscription.add(adressObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(this::addressResult, this::netFailure));

    }

    final void addressResult(AddressData addressData) {
        // A nonzero errcode leaves the address unchanged.
        if (addressData.errcode == 0) {
            // The located address only fills in when the form lacks a province or city, so neither
            // a saved address nor one the user picked is overwritten by location. It updates the
            // fields used by commit, so saving will store the located address.
            if (TextUtils.isEmpty(mCurrentProvince) || TextUtils.isEmpty(mCurrentCity)) {
                AddressData.AdressBean address = addressData.getData();
                addressTv.setText(address.getProvince() + address.getCity());
                mCurrentProvince = address.getProvince();
                mCurrentCity = address.getCity();
            }

        }
    }

    /**
     * With no location, the address stays as stored or empty until the user picks one.
     */
    @Override
    public void onLocationNotFound() {

    }
}
