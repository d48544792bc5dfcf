/*
 * Signs a user in, either with a phone number and password posted to the server or through a QQ,
 * WeChat or Weibo account authorized via ShareSDK. Both paths end in loginResult: on success the
 * user is saved locally and set as current in App, then the bound device list is fetched, stored
 * for that uid, and the next screen is chosen from it. Each network call subscribes on the io
 * scheduler and delivers on the main thread, and all subscriptions go into one
 * CompositeSubscription that onDestroy clears. logintype is state set by authorize and read later
 * in onComplete.
 */
package com.bradavan.romantoothbrush.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.beans.DeviceList;
import com.bradavan.romantoothbrush.ble.ObserBleListener;
import com.bradavan.romantoothbrush.ble.RxBleHelper;
import com.bradavan.romantoothbrush.db.DeviceTable;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.result.LoginData;
import com.bradavan.romantoothbrush.result.LoginResult;
import com.bradavan.romantoothbrush.retrofit.AccessRequestService;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;
import com.bradavan.romantoothbrush.retrofit.ServiceGenerator;
import com.bradavan.romantoothbrush.utils.AES256Cipher;
import com.bradavan.romantoothbrush.utils.Activitystack;
import com.bradavan.romantoothbrush.utils.PatternUtils;
import com.bradavan.romantoothbrush.utils.SnackbarUtil;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements PlatformActionListener {
	/**
	 * Request codes passed to startForResult; onActivityResult compares against them to choose
	 * which success message to show.
	 */
	public static int REGISTER_REQUEST_CODE = 1;
	public static int RESTPASSWORD_REQUEST_CODE = 2;

	@ViewById(R.id.user_et)
	EditText mUsernameEt;
	@ViewById(R.id.password_et)
	EditText mPasswordEt;
	@ViewById(R.id.register_tv)
	TextView register_tv;
	@ViewById(R.id.forgetpsw_tv)
	TextView forgetpsw_tv;
	@ViewById(R.id.login_btn)
	TextView login_btn;
	@ViewById(R.id.loginlayout)
	LinearLayout loginLayout;

	/**
	 * Assigned by postLogin just before loginObserveOn subscribes to it, so it must be set before
	 * that call.
	 */
	private Observable<LoginResult> loginObservable;

	/**
	 * Every request subscription from this screen is added here so one clear in onDestroy stops
	 * them all.
	 */
	private CompositeSubscription compositeSubscription = new CompositeSubscription();

	private AccessRequestService accessRequestService = ServiceGenerator.createService(AccessRequestService.class);

	private List<DeviceList.DataBean> datalist;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The three social icons pass the type codes "1", "2" and "3", which authorize stores and
	 * threelogin later sends to the server with the platform user id.
	 */
	@Click({R.id.forgetpsw_tv, R.id.register_tv, R.id.ivqq, R.id.ivweibo, R.id.ivwechat, R.id.login_btn})
	void OnClick(View view) {
		switch (view.getId()) {
			case R.id.ivqq:
					authorize(QQ.NAME, "1");
				break;
			case R.id.ivwechat:
					authorize(Wechat.NAME, "2");
				break;
			case R.id.ivweibo:
					authorize(SinaWeibo.NAME, "3");
				break;
			case R.id.login_btn:
				postLogin();
				break;
			case R.id.forgetpsw_tv:
				ForgetPwdActivity_.intent(this).startForResult(RESTPASSWORD_REQUEST_CODE);
				break;
			case R.id.register_tv:
				RegisterActivity_.intent(this).startForResult(REGISTER_REQUEST_CODE);
				break;
		}
	}

	/**
	 * Checks run in order (empty account, phone format, empty password) and the first failure
	 * shows a snackbar and returns before any request. The account is trimmed but the password is
	 * not, so its spaces are kept.
	 */
	private void postLogin() {
		String userName = mUsernameEt.getText().toString().trim();
		String password = mPasswordEt.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			SnackbarUtil.ShowShortAlertSnackbar(loginLayout, getString(R.string.input_account_please));
			return;
		} else {
			boolean isPhone = PatternUtils.isPhone(userName);
			if (!isPhone) {
				SnackbarUtil.ShowShortAlertSnackbar(loginLayout, getString(R.string.input_correct_phone));
				return;
			}
		}
		if (TextUtils.isEmpty(password)) {
			SnackbarUtil.ShowShortAlertSnackbar(loginLayout, getString(R.string.input_password_please));
			return;
		}


		loginObservable = accessRequestService.login(ParamsHelper.buildLoginParams(userName, password));
		compositeSubscription.add(loginObserveOn());

	}

	private Subscription loginObserveOn() {
		// observeOn the main thread lets loginResult and loginFailure touch views; subscribeOn io
		// keeps the HTTP call off the UI thread.
		return loginObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::loginResult, this::loginFailure);
	}


	final void loginFailure(Throwable throwable) {
		netfailure(throwable, loginLayout);
	}

	/**
	 * Shared by password and third-party login: errcode 0 continues to loginSuccess, any other
	 * code shows the server's errmsg.
	 */
	final void loginResult(LoginResult loginResult) {
		if (loginResult.errcode == 0) {
			LoginData loginData = loginResult.data;
			loginSuccess(loginData.uid, loginData.token);
		} else
			SnackbarUtil.ShowShortAlertSnackbar(loginLayout, loginResult.errmsg);
	}

	/**
	 * Takes the name and password from the input fields, not from the response, so after a
	 * third-party login they hold whatever the fields contain. The row found for this uid is
	 * reused, or a new one is made if none exists.
	 */
	private void loginSuccess(String uid, String token) {
		String userName = mUsernameEt.getText().toString().trim();
		String password = mPasswordEt.getText().toString();
		UserTable currentUser = UserTable.getUserByUid(uid);
		if (currentUser == null)
			currentUser = new UserTable();
		try {
			password = AES256Cipher.AES_Encode(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		currentUser.setPassword(password);
		currentUser.setToken(token);
		currentUser.setUid(uid);
		currentUser.setUserName(userName);
		currentUser.setType(1);
		currentUser.save();
		// Must be set before getBindList, because bindlistResult reads the uid from the current
		// user in App.
		App.getInstance().setCurrentUser(currentUser);

		//获取设备列表
		getBindList();

	}

	private void getBindList() {
		Observable<DeviceList> bindlistObservable = accessRequestService.getDeviceList(ParamsHelper.buildUserInfoParams());
		// Failures here go to the one-argument netfailure, which shows a generic network error
		// snackbar.
		compositeSubscription.add(bindlistObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::bindlistResult,this::netfailure));
	}

	final void netfailure(Throwable throwable) {
		SnackbarUtil.ShowShortAlertSnackbar(loginLayout, getString(R.string.net_error));
	}

	/**
	 * On errcode 0 the stored devices for the uid are replaced by the server list; on 400011 the
	 * BLE scan is stopped and the device screen opens; any other code takes no action here.
	 */
	final void bindlistResult(DeviceList devicelist) {
		Intent intent = new Intent();
		if (devicelist.errcode == 0) {
			UserTable mCurrentUser = App.getInstance().getCurrentUser();
			// Deleting first means devices no longer returned by the server do not remain in the
			// table after the inserts.
			DeviceTable.deleteAll(mCurrentUser.getUid());
			for (DeviceList.DataBean device :
					devicelist.getData()) {
				DeviceTable deviceTable = new DeviceTable();
				deviceTable.setUid(mCurrentUser.getUid());
				deviceTable.setMac(device.getMac());
				deviceTable.setBrush_head_day(device.getBrush_head_day());
				deviceTable.setName(device.getName());
				deviceTable.setUsed_day(device.getUsed_day());
				deviceTable.setUsed_time(device.getUsed_time());
				deviceTable.setLast_use_date(device.getLast_use_date());
				deviceTable.save();
			}
			// Read after the inserts so it reflects the list just saved; with an empty list this
			// is null, passed on as it is, and the device screen opens instead of the main one.
			DeviceTable currentDevice = DeviceTable.getDevice(mCurrentUser.getUid());
			ObserBleListener.getInstance().setMacString(currentDevice);
			App.getInstance().setCurrentDevice(currentDevice);
			Activitystack.finishAll();
			intent.setClass(this, currentDevice == null ? DeviceActivity_.class : MainActivity_.class);
			startActivity(intent);
		} else if (devicelist.errcode == 400011) {
			RxBleHelper.getInstance(this).stopBleScan();
			Activitystack.finishAll();
			intent.setClass(this, DeviceActivity_.class);
			startActivity(intent);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK returns show a message; a cancelled register or reset screen leaves this
		// one unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REGISTER_REQUEST_CODE) {
				SnackbarUtil.ShowShortInfoSnackbar(loginLayout, getString(R.string.register_success_please_login));
			} else if (requestCode == RESTPASSWORD_REQUEST_CODE) {
				SnackbarUtil.ShowShortInfoSnackbar(loginLayout, getString(R.string.reset_success_please_login));
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unsubscribes pending requests so their callbacks do not run against the destroyed
		// activity's views.
		compositeSubscription.clear();
	}

	/**
	 * Written by authorize and read in onComplete, so starting a second platform before the first
	 * completes replaces the type sent with the first result.
	 */
	String logintype;

	/**
	 * 授权方法
	 */
	private void authorize(String platName, String type) {
		// removeAccount drops any stored authorization so each tap authorizes again;
		// showUser(null) asks for the signed-in user's own profile, and the outcome arrives
		// through onComplete, onError or onCancel on this listener.
		if (TextUtils.isEmpty(platName)) {
			return;
		}
		Platform plat = ShareSDK.getPlatform(platName);

		plat.setPlatformActionListener(this);
		logintype = type;
		plat.removeAccount();
		plat.SSOSetting(false);
		plat.showUser(null);
	}

	@Override
	public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
		Log.d(TAG, "onComplete: ");
		if (platform.isAuthValid()) {
			String userId = platform.getDb().getUserId();

			if (userId != null) {
				threelogin(userId, logintype);
			}
		}
	}

	@Override
	public void onError(Platform platform, int i, Throwable throwable) {
		// Only logs; the user sees no feedback when authorization fails.
		Log.d(TAG, "onError: ");
	}

	@Override
	public void onCancel(Platform platform, int i) {

	}


	/**
	 * The platform user id and type code go to the third-party endpoint, and the response goes
	 * through the same loginResult as password login.
	 */
	private void threelogin(String userId, String type) {
		Observable<LoginResult> thridObservable = accessRequestService.thirdlogin(ParamsHelper.buildThirdParams(userId, type));

		compositeSubscription.add(thridObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::loginResult,this::netfailure));
	}

}
