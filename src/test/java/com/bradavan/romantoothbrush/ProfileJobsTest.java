package com.bradavan.romantoothbrush;

import android.app.AlertDialog;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.romantoothbrush.activitys.AboutActivity_;
import com.bradavan.romantoothbrush.activitys.LoginActivity_;
import com.bradavan.romantoothbrush.activitys.MainActivity_;
import com.bradavan.romantoothbrush.activitys.ProduceActivity;
import com.bradavan.romantoothbrush.activitys.ProduceActivity_;
import com.bradavan.romantoothbrush.beans.AddressData;
import com.bradavan.romantoothbrush.beans.AddressZoneResult;
import com.bradavan.romantoothbrush.activitys.SettingActivity_;
import com.bradavan.romantoothbrush.db.UserTable;
import com.bradavan.romantoothbrush.listeners.UserInfo;
import com.bradavan.romantoothbrush.result.UserData;
import com.bradavan.romantoothbrush.retrofit.ParamsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.bradavan.romantoothbrush.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private static final String PWD = "abc12345";

    @Before
    public void setUp() {
        // Without resetUserInfo, listeners left by earlier tests' screens would still fire, and a
        // count such as the icon changes in profile would include them.
        api();
        resetUserInfo();
    }

    /** Brush card labels, replace brush head (dialog, change_brush_head, list refresh), charge card. */
    @Test
    public void brushAndChargeCards() {
        UserTable u = signIn("13800001101", PWD);
        bindOnServer("AA0000001101", "RM-T");
        storeDevice(u, "AA0000001101", "RM-T");
        // Logs one 120-second session on the server only. The labels below read the stored row,
        // which storeDevice fills with zeros, so they show 0 until the replace dialog is
        // confirmed. After that, the waitFor expects the server's 120 s in both the label and the
        // current device.
        assertEquals(0, service().addUserLog(ParamsHelper.buildUserLog("AA0000001101", "[{\"stime\":\"1700000000\",\"used_time\":\"120\"}]")).toBlocking().first().errcode);
        // In the tab host, tab 1 is the brush and charge cards and tab 2 is the mine tab.
        MainActivity_ a = mainTab(1);
        TextView use = a.findViewById(R.id.tvuse), total = a.findViewById(R.id.tvtotal);
        assertEquals("Used 0 days", use.getText().toString());
        assertEquals("Total brushing 0 s", total.getText().toString());
        a.findViewById(R.id.tvreplace).performClick();
        MaterialDialog dlg = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.are_you_sure_replace_brush), dlg.getContentView().getText().toString());
        // Confirming with the positive action is what triggers the refresh. Dismissing the dialog
        // would leave the totals at 0.
        dlg.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> total.getText().toString().equals("Total brushing 120 s"));
        assertEquals("120", App.getInstance().getCurrentDevice().getUsed_time());
        TextView charge = a.findViewById(R.id.tvcharge);
        charge.performClick();
        // Tapping the charge card switches the pager to page 1, highlights the label and shows the
        // charge tips.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(a.getResources().getColor(R.color.text_sel), charge.getCurrentTextColor());
        assertTrue(texts(a.getWindow().getDecorView()).contains(a.getString(R.string.card_charge_tips)));
    }

    /** Nickname shown, settings / about / profile opened, a profile save reaches the tab. */
    @Test
    public void mineTab() {
        UserTable u = signIn("13800001201", PWD);
        bindOnServer("AA0000001201", "RM-T");
        storeDevice(u, "AA0000001201", "RM-T");
        // The nickname is set on the server before the tab opens, so the tab has to fetch it. The
        // fetch is asynchronous, hence the waitFor on the label.
        service().setUserInfo(ParamsHelper.buildSetUserInfoParams("Ann", "1", null, null, null)).toBlocking().first();
        MainActivity_ a = mainTab(2);
        TextView name = a.findViewById(R.id.tvname);
        waitFor(() -> "Ann".equals(name.getText().toString()));
        assertEquals(SettingActivity_.class.getName(), startedByClick(a, R.id.layout_set).getComponent().getClassName());
        assertEquals(AboutActivity_.class.getName(), startedByClick(a, R.id.layout_about).getComponent().getClassName());
        // startedByClick returns the intent the tap produced, and the profile screen is built from
        // that same intent.
        ProduceActivity_ p = startActivity(ProduceActivity_.class, startedByClick(a, R.id.ivuser));
        enterText(p, R.id.etnickname, "Bea");
        p.findViewById(R.id.tvcommit).performClick();
        waitFor(p::isFinishing);
        // The tab's label already reads the saved nickname once the profile screen is finishing,
        // without another wait.
        assertEquals("Bea", name.getText().toString());
    }

    /** Located address, address picker, sex, birth wheel, avatar upload, save to set_user_info. */
    @Test
    public void profile() throws Exception {
        UserTable u = signIn("13800001301", PWD);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        Location loc = new Location(NETWORK_PROVIDER);
        loc.setLongitude(120.16);
        loc.setLatitude(30.27);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, loc);
        // The GalleryFinal stub hands back the newest picture in this folder. The bytes written
        // here are later compared with what the server serves for the avatar.
        File pic = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "me.jpg");
        byte[] img = {1, 2, 3, 4, 5};
        Files.write(pic.toPath(), img);

        ProduceActivity_ p = startActivity(ProduceActivity_.class);
        // A one-element array, so the anonymous listener can increment a counter declared in this
        // method.
        int[] icons = {0};
        UserInfo.getInstance().addUserInfoChangeListener(new UserInfo.OnUserInfoChangeListener() {
            public void onIconChange() {
                icons[0]++;
            }

            public void onNameChange() {
            }
        });
        p.findViewById(R.id.ivusericon).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.camera).performClick();
        shadowOf(app).grantPermissions(CAMERA);
        // Stands in for the system's reply to the camera permission request: request code 1 and 0
        // (PERMISSION_GRANTED). The upload then runs and shows upload_done.
        p.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0});
        waitFor(() -> texts(p.getWindow().getDecorView()).contains(p.getString(R.string.upload_done)));
        // The signed-in row's icon becomes the file URI of the picked picture.
        assertEquals(Uri.fromFile(pic).toString(), u.getIcon());
        TextView addr = p.findViewById(R.id.tvaddress);
        View sex = p.findViewById(R.id.layoutsex);
        // The sex background starts as male when nothing else is stored.
        assertEquals(R.drawable.male_bg, shadowOf(sex.getBackground()).getCreatedFromResId());
        // Waits for both the located address and the area list, because the picker dialog is built
        // from addresslist.
        waitFor(() -> "浙江省杭州市".equals(addr.getText().toString())
                && !((List<?>) ReflectionHelpers.getField(p, "addresslist")).isEmpty());
        addr.performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> ap = pickers(dlg.getWindow().getDecorView(), new ArrayList<>());
        // The province picker opens at index 3, matching the located address. setValue fires no
        // change listener, so the test calls the listener itself (old 3, new 2) to reload the city
        // picker before choosing city 1. The expected result is 广东省深圳市.
        assertEquals(3, ap.get(0).getValue());
        ap.get(0).setValue(2);
        shadowOf(ap.get(0)).getOnValueChangeListener().onValueChange(ap.get(0), 3, 2);
        ap.get(1).setValue(1);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("广东省深圳市", addr.getText().toString());
        p.findViewById(R.id.tvfemale).performClick();
        assertEquals(R.drawable.female_bg, shadowOf(sex.getBackground()).getCreatedFromResId());
        // The wheel's pickers are found in layout order: year, month, day, giving 1990-07-15.
        List<NumberPicker> wheel = pickers(p.findViewById(R.id.wheeldatapick), new ArrayList<>());
        wheel.get(0).setValue(1990);
        wheel.get(1).setValue(7);
        wheel.get(2).setValue(15);
        enterText(p, R.id.etnickname, "Cy");
        p.findViewById(R.id.tvcommit).performClick();
        waitFor(p::isFinishing);
        UserData s = service().getUserInfo(ParamsHelper.buildUserInfoParams()).toBlocking().first().getData();
        assertEquals("Cy 2 1990-07-15 广东省 深圳市", String.join(" ", s.getNickname(), s.getSex(), s.getBirth(), s.getProvince(), s.getCity()));
        // The screen writes the saved fields into the same UserTable object signIn made current,
        // so u matches the server. Sex 2 is female.
        assertEquals("Cy 2 1990-07-15 广东省 深圳市", String.join(" ", u.getNick(), "" + u.getSex(), u.getBirth(), u.getProvince(), u.getCity()));
        // The server's image URL must serve exactly the bytes of the picked file, which shows the
        // upload carried the real content.
        try (InputStream in = new URL(s.getImage()).openStream()) {
            assertArrayEquals(img, readAll(in));
        }
        assertEquals(2, icons[0]); // one upload per grant, then the save
    }

    /** An address tap before the area list arrives lists each area once; a late located address keeps a picked one. */
    @Test
    public void earlyAddressTapAndPickBeforeLocation() {
        signIn("13800001304", PWD);
        ProduceActivity_ p = startActivity(ProduceActivity_.class);
        TextView addr = p.findViewById(R.id.tvaddress);
        // getField returns the screen's own list object, so areas sees entries the screen adds
        // later.
        List<?> areas = ReflectionHelpers.getField(p, "addresslist");
        waitFor(() -> !areas.isEmpty());
        // the answer to the second fetch a tap made while the list was still empty
        AddressZoneResult again = service().getarealist(ParamsHelper.buildUserInfoParams()).toBlocking().first();
        // Hands the screen a second area answer, as a tap made while the list was still empty
        // would have requested. Equal sizes show the areas are not appended twice.
        answer(ProduceActivity.class, p, "areaResult", again);
        assertEquals(again.getData().size(), areas.size());
        addr.performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        pickers(dlg.getWindow().getDecorView(), new ArrayList<>()).get(1).setValue(1);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String picked = addr.getText().toString();
        assertFalse(picked.isEmpty());
        AddressData located = service().getAddress(ParamsHelper.buildAdressLocation(ProduceActivity.LOCATION_TYPE, "120.16", "30.27")).toBlocking().first();
        // A located address arriving after the user picked one must leave the picked text in
        // place.
        answer(ProduceActivity.class, p, "addressResult", located);
        assertEquals(picked, addr.getText().toString());
    }

    /** Logout marks the user type 2, clears the current user and opens login. */
    @Test
    public void logout() {
        UserTable u = signIn("13800001302", PWD);
        ProduceActivity_ p = startActivity(ProduceActivity_.class);
        p.findViewById(R.id.btnlogout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(App.getInstance().getCurrentUser());
        assertNull(UserTable.getCurrentUser());
        // signIn stores type 1, and logout rewrites the row to type 2 rather than deleting it.
        assertEquals(2, UserTable.getUserByUid(u.getUid()).type);
        assertTrue(p.isFinishing());
        assertEquals(LoginActivity_.class.getName(), nextStartedName(p));
    }

    /** Saved sex / birth / address fill the form; unchanged form closes at once; changes ask, empty nickname refused. */
    @Test
    public void profileFormRules() {
        UserTable u = signIn("13800001303", PWD);
        u.setNick("Ann");
        u.setSex(2);
        u.setBirth("1990-07-05");
        u.setProvince("上海市");
        u.setCity("黄浦区");
        // Saved before the screen starts, so the form is filled from these values.
        u.save();
        ProduceActivity_ p = startActivity(ProduceActivity_.class);
        assertEquals("上海市黄浦区", text(p, R.id.tvaddress));
        assertEquals(R.drawable.female_bg, shadowOf(p.findViewById(R.id.layoutsex).getBackground()).getCreatedFromResId());
        List<NumberPicker> wheel = pickers(p.findViewById(R.id.wheeldatapick), new ArrayList<>());
        assertEquals("1990 7 5", wheel.get(0).getValue() + " " + wheel.get(1).getValue() + " " + wheel.get(2).getValue());
        p.onBackPressed();
        // Nothing was changed, so back finishes at once without a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(p.isFinishing());

        ProduceActivity_ q = startActivity(ProduceActivity_.class);
        // Clearing the nickname counts as a change, so leaving asks first. The positive answer
        // tries to save, is refused with please_input_nickname, and keeps the screen open. The
        // negative answer then leaves without saving, so the stored nickname stays Ann.
        enterText(q, R.id.etnickname, "");
        q.findViewById(R.id.back_iv).performClick();
        MaterialDialog dlg = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(q.getString(R.string.your_info_not_save), dlg.getContentView().getText().toString());
        dlg.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(texts(q.getWindow().getDecorView()).contains(q.getString(R.string.please_input_nickname)));
        assertFalse(q.isFinishing());
        q.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(q.isFinishing());
        assertEquals("Ann", UserTable.getCurrentUser().getNick());
    }

    /** The about screen loads the bundled page. */
    @Test
    public void about() throws Exception {
        AboutActivity_ a = startActivity(AboutActivity_.class);
        assertEquals(a.getString(R.string.about_us), text(a, R.id.title_text));
        // The page comes from the app's assets, and the bundled file must exist and contain HTML.
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
        try (InputStream in = a.getAssets().open("about.html")) {
            assertTrue(new String(readAll(in), "UTF-8").contains("<html"));
        }
    }

    /** App_ installs the handler; an uncaught exception is logged and handed on, the test JVM goes on. */
    @Test
    public void crashHandling() throws Exception {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // The app object, created by Robolectric before the test, has already made this the
        // default handler.
        assertSame(AppUncaughtExceptionHandler.getInstance(), h);
        Field prev = AppUncaughtExceptionHandler.class.getDeclaredField("mDefaultHandler");
        prev.setAccessible(true);
        Object old = prev.get(h);
        List<Throwable> handed = new ArrayList<>();
        // Replaces the handler it hands on to with a collector, so the exception stops here
        // instead of reaching the test runner's handler. The finally block puts the previous one
        // back even if the thread code throws.
        prev.set(h, (Thread.UncaughtExceptionHandler) (t, e) -> handed.add(e));
        RuntimeException boom = new RuntimeException("boom");
        try {
            // An exception thrown on its own thread reaches the default handler. join waits until
            // the handler has finished, so the asserts see its effects.
            Thread t = new Thread(() -> {
                throw boom;
            });
            t.start();
            t.join();
        } finally {
            prev.set(h, old);
        }
        assertEquals(1, handed.size());
        assertSame(boom, handed.get(0));
        // The handler logs under the tag AppCrash at error level, with the thrown exception
        // attached.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("AppCrash").get(0);
        assertEquals(Log.ERROR, item.type);
        assertSame(boom, item.throwable);
    }

    private static MainActivity_ mainTab(int tab) {
        MainActivity_ a = startActivity(MainActivity_.class);
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // Runs the work the tab switch posted, so the tab's views are filled before the test reads
        // them.
        idle();
        return a;
    }

    /**
     * Depth-first in child order, so index 0 is the first picker in the layout. Tests rely on this
     * to tell province from city and year from day.
     */
    private static List<NumberPicker> pickers(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Every TextView's text, including buttons and edit fields, joined with a newline each in
     * depth-first order. Tests use contains on it to find a message anywhere in the window.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1.
        for (int c; (c = in.read()) >= 0; ) b.write(c);
        return b.toByteArray();
    }
}
