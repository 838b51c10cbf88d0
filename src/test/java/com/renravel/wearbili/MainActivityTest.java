package com.renravel.wearbili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renravel.wearbili.bili.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Home feed and QR sign-in, from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h384dp-round")
public class MainActivityTest extends StandInTest {
    @Test
    public void feedShowsStandInVideosOpensDetailAndShowsErrors() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = activity.findViewById(R.id.videoListContainer);
        TextView state = activity.findViewById(R.id.tvVideoFeedState);
        // Waiting for the exact count of ten makes sure the state line and all rows are final
        // before they are read.
        Screens.idleUntil(() -> list.getChildCount() == 10);

        assertEquals("已加载 10 个视频", state.getText().toString());
        // The first card's first four visible texts, in tree order, start with its position number
        // 1 and include its title and play count.
        assertEquals(Arrays.asList("1", "秋日骑行：沿着湖边的一百公里", "晨光小屋", "播放 125400"),
                Screens.visibleTexts(list.getChildAt(0)).subList(0, 4));

        list.getChildAt(0).performClick();
        // Clicking a card starts VideoDetailActivity with the card's bvid and title as extras;
        // Robolectric records the intent instead of launching it.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("BV1GJ411x7h7", detail.getStringExtra("extra_bvid"));
        assertEquals("秋日骑行：沿着湖边的一百公里", detail.getStringExtra("extra_title"));

        // Refresh reloads; an API error shows the server's message instead of cards.
        standIn.failNext("x/web-interface/index/top/feed/rcmd", -352, "风控校验失败");
        activity.findViewById(R.id.btnRefreshFeed).performClick();
        Screens.idleUntil(() -> state.getText().toString().equals("加载失败：风控校验失败"));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void qrSignInThroughThePhoneThenSignOut() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The title and account button are reached by position in the feed panel's first child:
        // index 0 is the title and index 2 the account button.
        LinearLayout header = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.videoFeedPanel)).getChildAt(0);
        TextView title = (TextView) header.getChildAt(0);
        Button account = (Button) header.getChildAt(2);
        TextView status = activity.findViewById(R.id.tvLoginStatus);
        ImageView qr = activity.findViewById(R.id.ivQrCode);

        account.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginOverlay).getVisibility());
        // Fetching the QR key happens off the main thread, so the test waits for the scan prompt
        // before reading the image.
        Screens.idleUntil(() -> status.getText().toString().equals("请扫描二维码"));

        // The phone reads the QR code on screen and scans it.
        String authCode = Uri.parse(readQr(((BitmapDrawable) qr.getDrawable()).getBitmap())).getQueryParameter("auth_code");
        // One clock step before any phone action: the status must still be the scan prompt, so
        // polling alone does not move the login forward.
        advanceUntil(() -> true);
        assertEquals("请扫描二维码", status.getText().toString());
        phone(authCode, "scan");
        // Each phone action shows on screen only once a later poll runs, hence advanceUntil rather
        // than idleUntil.
        advanceUntil(() -> status.getText().toString().equals("已扫描，请在手机上确认"));
        phone(authCode, "confirm");
        advanceUntil(() -> title.getText().toString().equals("星河漫游者"));

        // Confirmation stores the session; the title becomes the user's name and the account
        // button becomes the sign-out button.
        assertEquals("星河漫游者", UserSessionManager.getCurrentUser(activity).getName());
        assertEquals("退出", account.getText().toString());
        // The login overlay is hidden only after a further clock step, so the test waits for it.
        advanceUntil(() -> activity.findViewById(R.id.loginOverlay).getVisibility() == View.GONE);

        // A second click signs out right away: the session is cleared and the header returns to
        // its signed-out texts.
        account.performClick();
        assertNull(UserSessionManager.getCurrentUser(activity));
        assertEquals("推荐", title.getText().toString());
        assertEquals("登录", account.getText().toString());
    }

    @Test
    public void aConfirmedPollAnsweredAfterDestroyIsDropped() throws Exception {
        // A controller is kept so that the lifecycle can later be driven to destroy by hand.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.tvLoginStatus);
        ((LinearLayout) ((LinearLayout) activity.findViewById(R.id.videoFeedPanel)).getChildAt(0)).getChildAt(2).performClick();
        Screens.idleUntil(() -> status.getText().toString().equals("请扫描二维码"));
        String authCode = Uri.parse(readQr(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivQrCode))
                .getDrawable()).getBitmap())).getQueryParameter("auth_code");
        // Both phone actions are made before any poll runs, so the first poll reply already
        // reports the login as confirmed.
        phone(authCode, "scan");
        phone(authCode, "confirm");

        // The poll goes out; its confirmed reply is queued on the main looper, then the screen is destroyed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Waits up to 10 s of real time for the HTTP reply to be posted back, which the loop
        // detects by the main looper no longer being idle.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowLooper.shadowMainLooper().isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Destroying before draining the looper puts the queued confirmed reply after destroy, and
        // the assertion then requires that no session was saved.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertNull(UserSessionManager.getCurrentUser(activity));
    }

    /** Like Screens.idleUntil, but lets the clock run so the 2 s poll comes round. */
    private static void advanceUntil(java.util.function.BooleanSupplier condition) {
        Screens.idleUntil(() -> {
            // Each round moves the looper's clock 500 ms, so four rounds cover the 2 s poll
            // interval; idleUntil's 10 s real-time limit still applies.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * Copies the bitmap into an ARGB int array for ZXing; PURE_BARCODE tells the reader the image
     * holds only the code, so it skips locating the code in a larger scene.
     */
    private static String readQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private void phone(String authCode, String action) throws Exception {
        Request request = new Request.Builder().url(standIn.baseUrl() + "standin/phone")
                .post(new FormBody.Builder().add("auth_code", authCode).add("action", action).add("mid", "1002").build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }
}
