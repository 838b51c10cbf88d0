/*
 * Runs a QR-code login panel that already sits somewhere in the activity's window: it finds the
 * sheet by scanning the view tree for its mix of child views, then fades and scales it in and out.
 * Work that waits on the network (fetching the QR code, polling its status, loading the user's
 * profile) runs one task at a time on a background executor, and each result is posted back to the
 * main thread through a small runnable. Polling reschedules itself: the next poll is queued only
 * after the previous reply has been handled, and the mPollingActive and mPollInFlight flags guard
 * the loop. On success the session is saved, the host is notified and the panel closes. The host
 * must forward onPause, onResume and onDestroy.
 */
package com.renravel.wearbili.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renravel.wearbili.R;
import com.renravel.wearbili.bili.BiliLoginRepository;
import com.renravel.wearbili.bili.QRCodeHelper;
import com.renravel.wearbili.bili.UserSessionManager;
import com.renravel.wearbili.bili.model.MyInfo;
import com.renravel.wearbili.bili.model.PollLoginResult;
import com.renravel.wearbili.bili.model.QrAuthCodeResult;
import com.renravel.wearbili.bili.model.SessionInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginPanelController {

    /**
     * Supplies the dp-to-pixel conversion used to size the QR image, and a callback that runs
     * after a new session has been saved.
     */
    public interface Host {
        int dpToPx(int dp);
        void onLoginChanged();
    }

    /**
     * Polls are spaced by the time between one reply and the next poll, not by a fixed clock
     * period.
     */
    private static final long POLL_DELAY_MS = 2000L;
    private static final long LOGIN_SHEET_DURATION = 220L;

    private final Activity mActivity;
    private final Host mHost;

    private View mLoginOverlay;
    private View mLoginSheet;
    private ImageView mIvQrCode;
    private TextView mTvLoginStatus;
    private Button mBtnRefreshQr;
    private Button mBtnCloseLogin;

    /**
     * Both handlers post to the main looper, so every field below is written on the main thread;
     * only the network calls run off it.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final Handler mPollHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single worker thread, QR requests, polls and profile fetches run one at a time, in
     * the order they were submitted.
     */
    private ExecutorService mNetworkExecutor = Executors.newSingleThreadExecutor();
    private BiliLoginRepository mLoginRepository = new BiliLoginRepository();

    private final DecelerateInterpolator mInterpolator = new DecelerateInterpolator();

    private boolean mVisible;
    /**
     * mPollingActive says whether the poll loop should keep rescheduling; mPollInFlight blocks a
     * second poll while one request is still waiting for its reply.
     */
    private boolean mPollingActive;
    private boolean mPollInFlight;
    /**
     * Stays null until a QR code has been shown, and is cleared again on refresh and on close.
     */
    private String mCurrentAuthCode;

    /**
     * One shared instance, so removeCallbacks in stopPolling can cancel whatever poll is queued.
     */
    private final Runnable mPollRunnable = new PollRunnable();

    public LoginPanelController(Activity activity, Host host) {
        mActivity = activity;
        mHost = host;
        bindViews();
        setupListeners();
    }

    public void open() {
        mVisible = true;
        mLoginOverlay.setVisibility(View.VISIBLE);
        // Alpha and scale are reset before animating, so reopening during a close animation still
        // starts from the faded, shrunken state.
        mLoginOverlay.setAlpha(0f);
        mLoginSheet.setScaleX(0.94f);
        mLoginSheet.setScaleY(0.94f);

        mLoginOverlay.animate()
                .alpha(1f)
                .setDuration(LOGIN_SHEET_DURATION)
                .setInterpolator(mInterpolator)
                .start();
        mLoginSheet.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(LOGIN_SHEET_DURATION)
                .setInterpolator(mInterpolator)
                .start();

        // Each open fetches a fresh QR code instead of reusing the last one.
        requestQrCode();
    }

    public void onPause() {
        // Only the loop stops; the auth code is kept so onResume can carry on with the same QR
        // code.
        stopPolling();
    }

    public void onResume() {
        if (mVisible && !TextUtils.isEmpty(mCurrentAuthCode)) {
            startPolling();
        }
    }

    public void onDestroy() {
        stopPolling();
        // After shutdownNow the executor rejects new work, so the controller can't be reused after
        // onDestroy; a reply still on its way then finds the panel closed and is dropped.
        mVisible = false;
        mNetworkExecutor.shutdownNow();
    }

    public boolean isVisible() {
        return mVisible;
    }

    private void bindViews() {
        // Searching from the decor view covers the whole window, not just the content layout.
        View root = mActivity.getWindow().getDecorView();
        mLoginSheet = findLoginSheet(root);
        if (mLoginSheet == null) {
            throw new IllegalStateException("Login sheet not found");
        }
        View parent = (View) mLoginSheet.getParent();
        // The sheet's parent is treated as the overlay, so the fade covers the backdrop around the
        // sheet; a sheet with no parent fades by itself.
        mLoginOverlay = parent == null ? mLoginSheet : parent;

        ViewGroup sheet = (ViewGroup) mLoginSheet;
        bindSheetChildren(sheet);
    }

    /**
     * Children are matched by order, not by id: the first ImageView becomes the QR image, the
     * first TextView after it becomes the status line, and the first two other Buttons become
     * refresh and then close. A Button is a TextView, so one that appears after the image while no
     * status line has been taken yet is used as the status line.
     */
    private void bindSheetChildren(ViewGroup sheet) {
        ImageView qrImage = null;
        TextView statusText = null;
        Button refreshBtn = null;
        Button closeBtn = null;
        boolean sawQr = false;
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View child = sheet.getChildAt(i);
            if (child instanceof ImageView && qrImage == null) {
                qrImage = (ImageView) child;
                sawQr = true;
            } else if (sawQr && child instanceof TextView && statusText == null) {
                statusText = (TextView) child;
            } else if (child instanceof Button) {
                if (refreshBtn == null) {
                    refreshBtn = (Button) child;
                } else if (closeBtn == null) {
                    closeBtn = (Button) child;
                }
            }
        }
        if (qrImage == null || statusText == null || refreshBtn == null || closeBtn == null) {
            // Failing in the constructor means the rest of the class can use these four fields
            // without null checks.
            throw new IllegalStateException("Login sheet children missing");
        }
        mIvQrCode = qrImage;
        mTvLoginStatus = statusText;
        mBtnRefreshQr = refreshBtn;
        mBtnCloseLogin = closeBtn;
    }

    /**
     * Depth-first and pre-order: a matching LinearLayout is returned before its children are
     * looked at, and siblings are tried in child order.
     */
    private View findLoginSheet(View view) {
        if (view instanceof LinearLayout && isLoginSheetGroup((ViewGroup) view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findLoginSheet(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean isLoginSheetGroup(ViewGroup group) {
        int imageCount = 0;
        int buttonCount = 0;
        int textCount = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Button is tested before TextView because Button extends TextView, so textCount
            // counts only plain text views.
            if (child instanceof ImageView) {
                imageCount++;
            } else if (child instanceof Button) {
                buttonCount++;
            } else if (child instanceof TextView) {
                textCount++;
            }
        }
        // For example, a LinearLayout holding one image, three texts and two buttons qualifies;
        // with only two texts it does not.
        return imageCount >= 1 && buttonCount >= 2 && textCount >= 3;
    }

    private void setupListeners() {
        mBtnRefreshQr.setOnClickListener(new RefreshClickListener());
        mBtnCloseLogin.setOnClickListener(new CloseClickListener());
    }

    private class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            requestQrCode();
        }
    }

    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            close();
        }
    }

    private void close() {
        stopPolling();
        // Clearing the code stops onResume from restarting the poll loop after the panel has
        // closed.
        mCurrentAuthCode = null;
        mVisible = false;
        mLoginOverlay.animate()
                .alpha(0f)
                .setDuration(LOGIN_SHEET_DURATION)
                .setInterpolator(mInterpolator)
                .withEndAction(new HideOverlayRunnable())
                .start();
        mLoginSheet.animate()
                .scaleX(0.94f)
                .scaleY(0.94f)
                .setDuration(LOGIN_SHEET_DURATION)
                .setInterpolator(mInterpolator)
                .start();
    }

    private void requestQrCode() {
        stopPolling();
        // Clearing the code first makes any queued PollRunnable return without doing anything
        // until the new code arrives.
        mCurrentAuthCode = null;
        mIvQrCode.setImageBitmap(null);
        mTvLoginStatus.setText(mActivity.getString(R.string.login_status_idle));
        // Refresh stays hidden while a request is running; it is shown again once the QR code is
        // ready or an error is reported.
        mBtnRefreshQr.setVisibility(View.GONE);
        mNetworkExecutor.execute(new QrRequestRunnable());
    }

    private void startPolling() {
        stopPolling();
        if (!mVisible || TextUtils.isEmpty(mCurrentAuthCode)) {
            return;
        }
        mPollingActive = true;
        // The first poll comes one delay after the QR code is shown, not immediately.
        mPollHandler.postDelayed(mPollRunnable, POLL_DELAY_MS);
    }

    private void stopPolling() {
        mPollingActive = false;
        // Resetting mPollInFlight lets a new loop start at once, even while an earlier request is
        // still on the executor.
        mPollInFlight = false;
        mPollHandler.removeCallbacks(mPollRunnable);
    }

    private void handlePollResult(PollLoginResult result) {
        // Called on the executor thread; the result is handled on the main thread.
        mUiHandler.post(new PollResultRunnable(result));
    }

    private void onLoginSuccess(PollLoginResult result) {
        // A success without a cookie is reported as an error, because the profile fetch needs the
        // cookie.
        if (TextUtils.isEmpty(result.getCookie())) {
            postLoginError(mActivity.getString(R.string.status_cookie_missing));
            return;
        }
        mTvLoginStatus.setText(mActivity.getString(R.string.login_status_success));
        mBtnRefreshQr.setVisibility(View.GONE);
        mNetworkExecutor.execute(new FetchUserRunnable(result));
    }

    private void scheduleNextPoll() {
        // If stopPolling ran while a request was in flight, the reply arrives but the loop ends
        // here.
        if (mPollingActive) {
            mPollHandler.postDelayed(mPollRunnable, POLL_DELAY_MS);
        }
    }

    private void postLoginError(String message) {
        mUiHandler.post(new LoginErrorRunnable(message));
    }

    private String safeMessage(Throwable t) {
        String msg = t.getMessage();
        // Falls back to the exception's class name when its message is null or empty.
        return TextUtils.isEmpty(msg) ? t.getClass().getSimpleName() : msg;
    }

    private class PollRunnable implements Runnable {
        @Override
        public void run() {
            // Does nothing if the loop was stopped, no code is set, or the previous request has
            // not replied yet.
            if (!mPollingActive || TextUtils.isEmpty(mCurrentAuthCode) || mPollInFlight) {
                return;
            }
            mPollInFlight = true;
            // The auth code is read here on the main thread and passed in, so the worker never
            // reads the field.
            mNetworkExecutor.execute(new PollRequestRunnable(mCurrentAuthCode));
        }

        private class PollRequestRunnable implements Runnable {
            private final String authCode;

            PollRequestRunnable(String authCode) {
                this.authCode = authCode;
            }

            @Override
            public void run() {
                try {
                    PollLoginResult result = mLoginRepository.pollLogin(authCode);
                    handlePollResult(result);
                } catch (Exception e) {
                    // A failed poll ends the loop: the error runnable clears mPollInFlight, but
                    // nothing schedules another poll.
                    postLoginError(mActivity.getString(R.string.status_network_error, safeMessage(e)));
                }
            }
        }
    }

    private class QrRequestRunnable implements Runnable {
        @Override
        public void run() {
            try {
                QrAuthCodeResult result = mLoginRepository.requestQrCode();
                // The QR bitmap is built on the worker thread, 184 dp wide converted to pixels.
                Bitmap qrBitmap = QRCodeHelper.generate(result.getUrl(), mHost.dpToPx(184));
                mUiHandler.post(new QrReadyRunnable(result, qrBitmap));
            } catch (Exception e) {
                postLoginError(mActivity.getString(R.string.status_network_error, safeMessage(e)));
            }
        }

        private class QrReadyRunnable implements Runnable {
            private final QrAuthCodeResult result;
            private final Bitmap bitmap;

            QrReadyRunnable(QrAuthCodeResult result, Bitmap bitmap) {
                this.result = result;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // A result that arrives after the panel has closed is dropped, and the auth code
                // stays null.
                if (!mVisible) {
                    return;
                }
                mCurrentAuthCode = result.getAuthCode();
                mIvQrCode.setImageBitmap(bitmap);
                mTvLoginStatus.setText(mActivity.getString(R.string.login_status_ready));
                mBtnRefreshQr.setVisibility(View.VISIBLE);
                startPolling();
            }
        }
    }

    private class PollResultRunnable implements Runnable {
        private final PollLoginResult result;

        PollResultRunnable(PollLoginResult result) {
            this.result = result;
        }

        @Override
        public void run() {
            // Cleared before the visibility check so that a reply arriving after close does not
            // leave the flag set.
            mPollInFlight = false;
            if (!mVisible) {
                return;
            }
            // WAITING and SCANNED keep the loop going; SUCCESS, EXPIRED and any other status stop
            // it.
            switch (result.getStatus()) {
                case PollLoginResult.STATUS_WAITING:
                    scheduleNextPoll();
                    break;
                case PollLoginResult.STATUS_SCANNED:
                    mTvLoginStatus.setText(mActivity.getString(R.string.login_status_scanned));
                    scheduleNextPoll();
                    break;
                case PollLoginResult.STATUS_SUCCESS:
                    stopPolling();
                    onLoginSuccess(result);
                    break;
                case PollLoginResult.STATUS_EXPIRED:
                    stopPolling();
                    mTvLoginStatus.setText(mActivity.getString(R.string.login_status_expired));
                    mBtnRefreshQr.setVisibility(View.VISIBLE);
                    break;
                default:
                    stopPolling();
                    // An unknown status shows the server's message; an empty message falls back to
                    // the generic error text in LoginErrorRunnable.
                    postLoginError(result.getMessage());
                    break;
            }
        }
    }

    private class FetchUserRunnable implements Runnable {
        private final PollLoginResult result;

        FetchUserRunnable(PollLoginResult result) {
            this.result = result;
        }

        @Override
        public void run() {
            try {
                MyInfo userInfo = mLoginRepository.fetchMyInfo(result.getCookie());
                // The session combines the token and cookie from the poll result with the id, name
                // and avatar from the profile.
                SessionInfo sessionInfo = new SessionInfo(
                        result.getAccessToken(),
                        result.getCookie(),
                        userInfo.getMid(),
                        userInfo.getName(),
                        userInfo.getFace()
                );
                // Saved before SessionReadyRunnable is posted, so the host sees the new session
                // when onLoginChanged runs.
                UserSessionManager.saveSession(mActivity, sessionInfo);
                mUiHandler.post(new SessionReadyRunnable());
            } catch (Exception e) {
                postLoginError(mActivity.getString(R.string.status_fetch_user_error, safeMessage(e)));
            }
        }

        private class SessionReadyRunnable implements Runnable {
            @Override
            public void run() {
                mHost.onLoginChanged();
                Toast.makeText(mActivity, mActivity.getString(R.string.login_status_success), Toast.LENGTH_SHORT).show();
                close();
            }
        }
    }

    private class HideOverlayRunnable implements Runnable {
        @Override
        public void run() {
            // With GONE the overlay is neither laid out nor drawn until open makes it visible
            // again.
            mLoginOverlay.setVisibility(View.GONE);
        }
    }

    private class LoginErrorRunnable implements Runnable {
        private final String message;

        LoginErrorRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            // An error always clears the in-flight flag and shows refresh, so the user can start
            // over with a new QR code.
            mPollInFlight = false;
            mTvLoginStatus.setText(TextUtils.isEmpty(message)
                    ? mActivity.getString(R.string.status_unknown_error)
                    : message);
            mBtnRefreshQr.setVisibility(View.VISIBLE);
        }
    }
}
