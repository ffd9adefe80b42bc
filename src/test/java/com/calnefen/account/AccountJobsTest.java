/*
 * Robolectric tests that walk each account task through the app's screens. They cover sign-in from
 * the account tab, registering by phone or by email, password reset, profile edits, portrait
 * upload and viewing, picking and saving a picture, portrait drawing, binding a phone, logout,
 * being signed out by another device, and feedback. Accounts, sent codes, profiles and stored
 * pictures live on the cloud object inherited from AccountTestSupport, which the tests also query
 * and steer directly. Signed-in state sits in the Dispatcher singleton and in accounts(), so each
 * test seeds and logs in the user it needs. MediaStandIn's static fields are read by the provider
 * that one test registers for the media store authority.
 */
package com.calnefen.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.calnefen.account.activity.ChangeBindingActivity;
import com.calnefen.account.activity.ChangeNickNameActivity;
import com.calnefen.account.activity.LoginActivity;
import com.calnefen.account.activity.PasswrodActivity;
import com.calnefen.account.activity.RegisterActivity;
import com.calnefen.account.activity.ResetActivity;
import com.calnefen.account.activity.ShowBindingActivity;
import com.calnefen.account.activity.UserInfoActivity;
import com.calnefen.account.activity.VerifyActivity;
import com.calnefen.account.widget.SettingItem;
import com.calnefen.controler.FeedbackActivity;
import com.calnefen.controler.MainActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.PictureCutActivity;
import com.calnefen.controler.widget.PortraitViewActivity;
import com.calnefen.controler.widget.SelectPicActivity;
import com.calnefen.controler.widget.image.PortraitRectView;
import com.calnefen.controler.widget.image.PortraitViewLayout;
import com.calnefen.controler.widget.image.PortraitView;
import com.calnefen.controler.widget.tab.AccountTab;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** One test per account job, each through the app's screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AccountTestSupport {

    /** The account tab on a screen of its own, created and resumed as the main screen does. */
    private AccountTab accountTab() {
        // AccountTab is a view set as the host's content, so the host does not drive its onCreate
        // and onResume; the test calls them itself.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccountTab tab = new AccountTab(host, null);
        host.setContentView(tab);
        tab.onCreate();
        tab.onResume();
        return tab;
    }

    /** Crops the blue picture and sends it as the signed-in user's portrait. */
    private PictureCutActivity uploadBluePicture() throws Exception {
        // The crop screen reads the source file from the path extra; tapping the select button
        // sends the crop, and the screen finishing marks the send as done.
        PictureCutActivity cut = open(PictureCutActivity.class, new Intent().putExtra("path", bluePicture().getPath()));
        click(cut, R.id.clip_image_select_btn);
        waitFor(cut::isFinishing);
        return cut;
    }

    /** The account signs in on another phone, straight to the cloud; the answer carries its token. */
    private HttpURLConnection signInElsewhere(String account, String password) throws Exception {
        // Posts the login body by hand, with the password encrypted by NetworkUtils as the app
        // would send it, so the cloud issues a fresh token on this connection; callers read it
        // from the token header.
        HttpURLConnection other = (HttpURLConnection) new URL(cloud.url() + "user/login").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("{\"userName\":\"" + account + "\",\"password\":\""
                + NetworkUtils.encryptPassword(password) + "\"}").getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request; asserting 200 makes a failed sign-in stop the test
        // here instead of failing later.
        assertEquals(200, other.getResponseCode());
        return other;
    }

    @Test
    public void loginFromAccountTabShowsTheUser() {
        String email = seeded(newEmail(), "secret1");
        AccountTab tab = accountTab();
        Activity host = (Activity) tab.getContext();
        assertEquals(str(R.string.account_login_tipping), text(host, R.id.account_head_text));

        // Tapping the head starts the login screen for a result; Robolectric only records started
        // activities, so the test opens that same intent itself.
        click(host, R.id.accout_head_layout);
        Intent toLogin = shadowOf(host).getNextStartedActivityForResult().intent;
        LoginActivity login = open(LoginActivity.class, toLogin);
        type(login, R.id.login_account_edit, email);
        type(login, R.id.login_pwd_edit, "secret1");
        click(login, R.id.login_btn);
        waitFor(login::isFinishing);

        // The tab is resumed by hand, as when the user comes back to it, so that it reads the
        // signed-in user; the head text is then the email as NetworkUtils formats it.
        tab.onResume();
        assertEquals(NetworkUtils.formatEmail(email), text(host, R.id.account_head_text));
        assertTrue(Dispatcher.getInstance().isLoggedIn());
        tab.onDestroy();
    }

    @Test
    public void registerByPhoneWithCodeThenLogin() {
        String phone = newPhone();
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.login_register_text);
        RegisterActivity register = follow(login, RegisterActivity.class);
        // The switch button is labelled with the other mode, so unless it offers email, the screen
        // is in email mode and gets switched to phone once.
        if (!text(register, R.id.register_switch_btn).equals(str(R.string.register_use_email))) {
            click(register, R.id.register_switch_btn); // the host's locale starts it in email mode
        }
        type(register, R.id.phone_number_et, phone);
        click(register, R.id.next_btn);

        VerifyActivity verify = follow(register, VerifyActivity.class);
        // The cloud records the last code it sent to each number; typing that code plays the user
        // reading the text message.
        type(verify, R.id.verify_edit, cloud.lastCode(phone));
        click(verify, R.id.next_btn);
        PasswrodActivity password = follow(verify, PasswrodActivity.class);
        type(password, R.id.pwd_edit, "phonePass1");
        click(password, R.id.next_btn);

        LoginActivity back = follow(password, LoginActivity.class);
        assertEquals(str(R.string.register_success), toast());
        assertEquals(phone, text(back, R.id.login_account_edit));
        // Signing in with the new password proves the account exists, and the profile then carries
        // the number with its +86 prefix.
        login(phone, "phonePass1");
        assertEquals("+86" + phone, accounts().getUser().fullMobilePhone);
    }

    @Test
    public void registerByEmailNeedsNoCode() {
        String email = newEmail();
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        // Here the switch must offer phone, meaning the screen is in email mode; the same field
        // then takes the email address.
        if (!text(register, R.id.register_switch_btn).equals(str(R.string.register_use_phone))) {
            click(register, R.id.register_switch_btn);
        }
        type(register, R.id.phone_number_et, email);
        click(register, R.id.next_btn);

        // Email registration goes straight from the address to the password step, with no verify
        // screen.
        PasswrodActivity password = follow(register, PasswrodActivity.class);
        type(password, R.id.pwd_edit, "mailPass1");
        click(password, R.id.next_btn);
        follow(password, LoginActivity.class);
        assertEquals(str(R.string.register_success), toast());
        assertNotNull(cloud.profile(email));
        // No code was ever sent to the email address, so the cloud has none recorded for it.
        assertEquals(null, cloud.lastCode(email));
    }

    @Test
    public void resetForgottenPassword() {
        String phone = seeded(newPhone(), "oldPass1");
        ResetActivity reset = open(ResetActivity.class, new Intent());
        type(reset, R.id.phone_number_et, phone);
        click(reset, R.id.next_btn);

        VerifyActivity verify = follow(reset, VerifyActivity.class);
        type(verify, R.id.verify_edit, cloud.lastCode(phone));
        click(verify, R.id.next_btn);
        PasswrodActivity password = follow(verify, PasswrodActivity.class);
        // The password screen serves both register and reset; in the reset flow its tip asks for a
        // new password.
        assertEquals(str(R.string.please_input_new_pwd), text(password, R.id.register_tips));
        type(password, R.id.pwd_edit, "newPass1");
        click(password, R.id.next_btn);

        follow(password, LoginActivity.class);
        assertEquals(str(R.string.reset_pwd_success), toast());
        // Logging in with the new password confirms that the reset reached the cloud.
        login(phone, "newPass1");
        assertEquals(phone, accounts().getUser().mobilePhone);
    }

    @Test
    public void profileGenderAndNickname() {
        String email = seeded(newEmail(), "secret1");
        login(email, "secret1");
        // a profile screen the user opened and left is not updated by the results that follow
        ActivityController<UserInfoActivity> left = Robolectric.buildActivity(UserInfoActivity.class).setup();
        SettingItem leftNick = left.get().findViewById(R.id.user_info_nick);
        String leftNickText = leftNick.getRighttBtn().getText().toString();
        left.pause().stop().destroy();
        UserInfoActivity info = open(UserInfoActivity.class, new Intent());

        click(info, R.id.user_info_gender);
        // The gender row opens a popup; Robolectric keeps the latest popup window, so the test can
        // tap the female entry inside it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.female_view).performClick();
        // The change is checked in two places: first the cloud profile, then the locally held
        // user.
        waitFor(() -> new JsonPrimitive("F").equals(cloud.profile(email).get("sex")));
        waitFor(() -> "F".equals(accounts().getUser().sex));

        click(info, R.id.user_info_nick);
        ChangeNickNameActivity nick = follow(info, ChangeNickNameActivity.class);
        type(nick, R.id.nickname_edit, "Moon Walker");
        // The title bar's right text saves the nickname; the screen finishing marks the save as
        // done.
        click(nick, R.id.titlebar_right_text);
        waitFor(nick::isFinishing);
        assertEquals("Moon Walker", cloud.profile(email).get("nickName").getAsString());
        SettingItem nickRow = info.findViewById(R.id.user_info_nick);
        // The profile screen that is still open picks up the new name, and its gender row keeps
        // the female label set earlier.
        waitFor(() -> "Moon Walker".equals(nickRow.getRighttBtn().getText().toString()));
        SettingItem genderRow = info.findViewById(R.id.user_info_gender);
        assertEquals(str(R.string.gender_female), genderRow.getRighttBtn().getText().toString());
        // The destroyed screen's row keeps the text it had before either change.
        assertEquals(leftNickText, leftNick.getRighttBtn().getText().toString());
    }

    static File bluePicture() throws Exception {
        // A 300 by 300 solid blue PNG in the cache directory, written again at the same path on
        // each call.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    @Test
    public void uploadedPictureShowsOnAccountTab() throws Exception {
        String phone = seeded(newPhone(), "secret1");
        login(phone, "secret1");
        PictureCutActivity cut = uploadBluePicture();

        // The crop screen returns RESULT_OK, and the user's head and large portrait addresses
        // equal the cloud profile's small and large ones.
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        JsonObject profile = cloud.profile(phone);
        assertEquals(profile.get("portraitPhotoMin").getAsString(), accounts().getUser().headUrl);
        assertEquals(profile.get("portraitPhotoMax").getAsString(), accounts().getUser().portraitPhotoMax);

        AccountTab tab = accountTab();
        Activity host = (Activity) tab.getContext();
        ImageView head = host.findViewById(R.id.account_head_icon);
        // The default avatar's bitmap is kept so the wait can tell it from the downloaded one; the
        // wait ends once the icon holds any other bitmap.
        Bitmap placeholder = ((BitmapDrawable) host.getDrawable(R.drawable.avatar_default_small)).getBitmap();
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap() != placeholder);
        assertEquals(NetworkUtils.formatPhone(phone), text(host, R.id.account_head_text));
        tab.onDestroy();
    }

    @Test
    public void pictureNotYetOnTheCloudShowsOnceItIsThere() throws Exception {
        String phone = seeded(newPhone(), "secret1");
        login(phone, "secret1");
        uploadBluePicture();
        String head = accounts().getUser().headUrl;
        String max = accounts().getUser().portraitPhotoMax;

        // the file store has not got the new picture yet: both addresses answer 404
        cloud.withhold(head);
        // Both addresses are read before withholding, because the same ones must load later once
        // released.
        cloud.withhold(max);
        AccountTab tab = accountTab();
        Activity host = (Activity) tab.getContext();
        ImageView headIcon = host.findViewById(R.id.account_head_icon);
        Drawable placeholder = headIcon.getDrawable();
        // A first portrait screen loads while both addresses refuse. The wait needs each address
        // refused at least once and the loading dialog closed, so a failed load must not leave the
        // spinner up.
        ActivityController<PortraitViewActivity> first = Robolectric.buildActivity(PortraitViewActivity.class).setup();
        Dialog firstLoading = ShadowDialog.getLatestDialog();
        waitFor(() -> cloud.refused(head) > 0 && cloud.refused(max) > 0 && !firstLoading.isShowing());
        first.pause().stop().destroy();

        // now it is there: the same addresses load it
        cloud.release(head);
        cloud.release(max);
        // A fresh portrait screen must now load those same addresses: the dialog closes and the
        // image shows a bitmap.
        PortraitViewActivity view = open(PortraitViewActivity.class, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();
        ImageView portrait = ((PortraitViewLayout) view.findViewById(R.id.portrait_display)).getImage();
        waitFor(() -> !loading.isShowing() && portrait.getDrawable() instanceof BitmapDrawable);
        // The tab is resumed on each check until its icon has left the placeholder for a bitmap.
        waitFor(() -> {
            tab.onResume(); // the user comes back to the account tab
            return headIcon.getDrawable() != placeholder && headIcon.getDrawable() instanceof BitmapDrawable;
        });
        tab.onDestroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the loader decodes the picture it got
    public void pictureCutShortLeavesNoSpinner() throws Exception {
        String email = seeded(newEmail(), "secret1");
        // another phone of the account sends its picture, cut short on the way
        HttpURLConnection other = signInElsewhere(email, "secret1");
        // The upload goes straight to the cloud with the other phone's token, as a hand-built
        // multipart body with boundary cut.
        HttpURLConnection upload = (HttpURLConnection) new URL(cloud.url() + "user/portrait").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("token", other.getHeaderField("token"));
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=cut");
        try (OutputStream out = upload.getOutputStream()) {
            out.write("--cut\r\nContent-Disposition: form-data; name=\"file\"; filename=\"pick.png\"\r\n\r\n"
                    .getBytes(StandardCharsets.UTF_8));
            // Only the first 40 bytes of the PNG are sent, so the stored portrait is a picture cut
            // short.
            out.write(Files.readAllBytes(bluePicture().toPath()), 0, 40);
            out.write("\r\n--cut--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The cloud accepts the short upload, so after login the account has a large portrait
        // address that points at an incomplete picture.
        assertEquals(200, upload.getResponseCode());

        login(email, "secret1");
        assertNotNull(accounts().getUser().portraitPhotoMax);
        open(PortraitViewActivity.class, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog must close even though the picture it fetched cannot be decoded.
        waitFor(() -> !loading.isShowing());
    }

    /** The host's media store: one picture on the device. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Path returned as the single DATA row of every query; the test sets it before the
         * provider is registered.
         */
        static String picture;
        /** A full media store: it takes no picture. */
        static boolean full;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row with the single DATA column holding the picture path, whatever the query
            // asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert gets id 2 appended to the given uri; openFile then names its file after
            // that last segment.
            return ContentUris.withAppendedId(uri, 2);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Fails for any mode without w and, while full is set, for every mode; the app sees
            // the failure as FileNotFoundException.
            if (full || !mode.contains("w")) {
                throw new FileNotFoundException(uri.toString()); // only pictures saved into it are kept
            }
            // Writes land in the cache directory as media-<id>, for example media-2 after an
            // insert.
            File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates report one row changed and deletes report none; neither stores anything.
            return 1;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the media store decodes the saved picture
    public void pickPictureFromGridThenViewAndSaveIt() throws Exception {
        login(seeded(newPhone(), "secret1"), "secret1");
        // Both fields are set before the provider is registered under MediaStore's authority, so
        // the picker's first query already sees the blue picture.
        MediaStandIn.picture = bluePicture().getPath();
        MediaStandIn.full = false;
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        SelectPicActivity select = open(SelectPicActivity.class, new Intent());
        GridView grid = select.findViewById(R.id.pic_select_view);
        // The grid shows two items for the single picture; the item at position 1 must carry that
        // picture's path.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        PictureCutActivity cut = follow(select, PictureCutActivity.class);
        assertEquals(MediaStandIn.picture, cut.getIntent().getStringExtra("path"));
        click(cut, R.id.clip_image_select_btn);
        waitFor(cut::isFinishing);
        // Robolectric does not pass results back on its own, so the crop's result is delivered to
        // the picker by hand, after which the picker finishes.
        shadowOf(select).receiveResult(cut.getIntent(), shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
        assertTrue(select.isFinishing());

        PortraitViewActivity view = open(PortraitViewActivity.class, new Intent());
        // The title bar's right button opens a menu popup, and its save entry writes the portrait
        // into the app's external image folder.
        click(view, R.id.titlebar_right_btn);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.save_to_phone_menu).performClick();
        File dir = view.getExternalFilesDir("image");
        waitFor(() -> toast() != null && toast().startsWith("Saved to \""));
        // After one save, the app's image folder holds exactly one file.
        assertEquals(1, dir.list().length);

        // the media store refuses it: the picture stays saved in the app's folder all the same
        MediaStandIn.full = true;
        // The toast count taken before the second save lets the wait see the new toast even though
        // its text matches the first.
        int toasts = ShadowToast.shownToastCount();
        click(view, R.id.titlebar_right_btn);
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.save_to_phone_menu).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // full is reset as soon as the toast appears, because the static field would otherwise
        // carry into later tests.
        MediaStandIn.full = false;
        assertTrue(toast().startsWith("Saved to \""));
        // The menu closes even when the media store refuses the picture.
        assertFalse(menu.isShowing());
    }

    @Test
    public void portraitScreenWithoutAPictureShowsNoSpinner() {
        login(seeded(newPhone(), "secret1"), "secret1");
        // A freshly seeded account has no large portrait address, so the portrait screen has
        // nothing to load.
        assertEquals(null, accounts().getUser().portraitPhotoMax);
        open(PortraitViewActivity.class, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();
        // Passes whether no dialog was created at all or one exists but is not showing.
        assertFalse(loading != null && loading.isShowing());
    }

    static Bitmap drawn(View view, int size) {
        // Measures, lays out and draws the view at an exact square size by hand, since the view is
        // never attached to a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void portraitMasksKeepTheirShapeAndShade() throws Exception {
        // the crop screen's overlay: the same shade however often it is drawn
        PortraitRectView overlay = new PortraitRectView(RuntimeEnvironment.getApplication());
        // Pixel (1,1) lies in the dimmed area with alpha 0x3f, and a second draw gives the same
        // value; the centre (50,50) is the clear window with alpha 0.
        int shade = Color.alpha(drawn(overlay, 100).getPixel(1, 1));
        assertEquals(0x3f, shade);
        assertEquals(shade, Color.alpha(drawn(overlay, 100).getPixel(1, 1)));
        assertEquals(0, Color.alpha(drawn(overlay, 100).getPixel(50, 50)));

        // round portraits of two sizes: each clipped to its own oval
        Bitmap blue = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        PortraitView small = new PortraitView(RuntimeEnvironment.getApplication());
        small.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), blue));
        // At 40 px the corner pixel (1,1) falls outside the oval and stays transparent.
        assertEquals(0, Color.alpha(drawn(small, 40).getPixel(1, 1)));
        PortraitView large = new PortraitView(RuntimeEnvironment.getApplication());
        large.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), blue));
        Bitmap largeDrawn = drawn(large, 80);
        // At 80 px the corner (78,78) is outside the oval and transparent, while the centre
        // (40,40) is fully opaque.
        assertEquals(0, Color.alpha(largeDrawn.getPixel(78, 78)));
        assertEquals(255, Color.alpha(largeDrawn.getPixel(40, 40)));

        // a placeholder that is not a bitmap
        PortraitView placeholder = new PortraitView(RuntimeEnvironment.getApplication());
        // A ColorDrawable is clipped the same way: transparent corner, and exactly the grey at the
        // centre.
        placeholder.setImageDrawable(new ColorDrawable(Color.GRAY));
        Bitmap placeholderDrawn = drawn(placeholder, 40);
        assertEquals(0, Color.alpha(placeholderDrawn.getPixel(1, 1)));
        assertEquals(Color.GRAY, placeholderDrawn.getPixel(20, 20));
    }

    @Test
    public void bindPhoneToEmailAccount() {
        String email = seeded(newEmail(), "secret1");
        String phone = newPhone();
        login(email, "secret1");
        UserInfoActivity info = open(UserInfoActivity.class, new Intent());
        // For an account with no phone bound, the phone row leads to the change-binding screen.
        click(info, R.id.user_info_phone);

        ChangeBindingActivity change = follow(info, ChangeBindingActivity.class);
        type(change, R.id.binding_edit, phone);
        click(change, R.id.next_btn);
        VerifyActivity verify = follow(change, VerifyActivity.class);
        type(verify, R.id.verify_edit, cloud.lastCode(phone));
        click(verify, R.id.next_btn);

        follow(verify, UserInfoActivity.class);
        assertEquals(str(R.string.bind_success), toast());
        // The cloud stores the phone with +86, while the local user keeps the bare number, as in
        // UserInfo's two phone fields.
        assertEquals("+86" + phone, cloud.profile(email).get("mobilePhone").getAsString());
        waitFor(() -> phone.equals(accounts().getUser().mobilePhone));

        click(info, R.id.user_info_phone); // now bound: shown, with a way to change it
        ShowBindingActivity shown = follow(info, ShowBindingActivity.class);
        assertTrue(text(shown, R.id.binding_text).contains(NetworkUtils.formatPhone(phone)));
        click(shown, R.id.binding_button);
        // The change button opens the binding screen with bind_mode 100; a result of 0 would mean
        // the extra was missing.
        assertEquals(100, follow(shown, ChangeBindingActivity.class).getIntent().getIntExtra("bind_mode", 0));
    }

    @Test
    public void logoutThenKickedWhenSignedInElsewhere() throws Exception {
        String email = seeded(newEmail(), "secret1");
        login(email, "secret1");
        UserInfoActivity info = open(UserInfoActivity.class, new Intent());
        // Logout finishes the profile screen and clears the Dispatcher's signed-in state.
        click(info, R.id.user_info_logout);
        assertTrue(info.isFinishing());
        assertFalse(Dispatcher.getInstance().isLoggedIn());

        login(email, "secret1");
        // the same account signs in on another phone: the app's token is replaced
        signInElsewhere(email, "secret1");

        // Saving a nickname sends a request with the replaced token, and the app answers it with a
        // single-button dialog.
        ChangeNickNameActivity nick = open(ChangeNickNameActivity.class, new Intent());
        type(nick, R.id.nickname_edit, "Someone");
        click(nick, R.id.titlebar_right_text);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.single_btn) != null);
        Dialog kick = ShadowDialog.getLatestDialog();
        // Confirming starts the main screen with the account name in the userName extra and leaves
        // the app signed out.
        kick.findViewById(R.id.single_btn).performClick();
        Intent main = shadowOf(nick).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(email, main.getStringExtra("userName"));
        assertFalse(Dispatcher.getInstance().isLoggedIn());
    }

    @Test
    public void feedbackIsSent() {
        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent());
        // The surrounding spaces are typed on purpose; the cloud's feedback only has to contain
        // the words themselves.
        type(feedback, R.id.feedback_editer, "  The picture tab is slow  ");
        click(feedback, R.id.titlebar_right_text);
        waitFor(feedback::isFinishing);
        assertEquals(str(R.string.feedback_success), toast());
        assertTrue(cloud.feedback().contains("The picture tab is slow"));
    }
}
