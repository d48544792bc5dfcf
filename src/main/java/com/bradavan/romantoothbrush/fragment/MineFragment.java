/*
 * Shows the current user's avatar and nickname on the profile screen, and opens other screens when
 * the user taps its entries. Once the views are bound, it reads the current user from App, fills
 * the views and registers with the UserInfo singleton. UserInfo then calls onIconChange or
 * onNameChange to refresh those same views. onDestroyView unregisters the fragment, so no callback
 * reaches views that are gone. It must be hosted by MainActivity, whose day layout it switches on.
 */
package com.bradavan.romantoothbrush.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.romantoothbrush.App;
import com.bradavan.romantoothbrush.R;
import com.bradavan.romantoothbrush.activitys.AboutActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity;
import com.bradavan.romantoothbrush.activitys.ProduceActivity_;
import com.bradavan.romantoothbrush.activitys.SettingActivity_;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.listeners.UserInfo;
import com.bradavan.romantoothbrush.utils.PicassoLoadUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_mine)
public class MineFragment extends Fragment implements UserInfo.OnUserInfoChangeListener{
    private static final String TAG = "MineFragment";
    private Context mContext;
    private MainActivity mActivity;
    @ViewById(R.id.ivuser)
    ImageView userIv;
    @ViewById(R.id.tvname)
    TextView nameTv;
    @ViewById(R.id.tvponit)
    TextView pointTv;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is MainActivity; initfragment uses
        // this reference.
        mActivity= (MainActivity) getActivity();
        mContext=context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after the annotated views are bound, so userIv and nameTv are non-null here; for the
     * same reason the listener is registered only at this point.
     */
    @AfterViews
    void initfragment(){
       mActivity.setLayoutmainDay();
        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        PicassoLoadUtils.picassoload(mContext,userIv,mCurrentUser.getIcon());
        // An empty or null nickname is shown as an empty string.
        String nickname=TextUtils.isEmpty(mCurrentUser.getNick())?"":mCurrentUser.getNick();
        nameTv.setText(nickname);
        /*****register****/
        UserInfo.getInstance().addUserInfoChangeListener(this);
    }

    /**
     * Each handled case opens its screen through that activity's generated intent builder.
     */
    @Click({R.id.ivuser,R.id.layout_store,R.id.layout_point,R.id.layout_set,R.id.layout_about})
    void OnClick(View v){
        switch (v.getId()){
            case R.id.ivuser:
                ProduceActivity_.intent(this).start();
                break;
            case R.id.layout_set:
                SettingActivity_.intent(this).start();
                break;
            case R.id.layout_about:
                AboutActivity_.intent(this).start();
                break;
        }
    }

    /**
     * Called by UserInfo.changeUserIcon; it reloads the icon from the current user instead of
     * receiving the new icon as an argument.
     */
    @Override
    public void onIconChange() {
        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        PicassoLoadUtils.picassoload(mContext,userIv,mCurrentUser.getIcon());
    }

    @Override
    public void onNameChange() {
        UserTable mCurrentUser = App.getInstance().getCurrentUser();
        nameTv.setText(mCurrentUser.getNick());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        /***unregister***/
        UserInfo.getInstance().removeUserInfoChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
