/*
 * Builds the home screen's two panel controllers, finds the header's title and account button,
 * wires the refresh and account clicks, then shows the stored session in the header and starts the
 * first feed load. Pause and resume go only to the login panel, while destroy goes to both panels.
 * onLoginChanged reads the session from UserSessionManager on every call, so it serves both as the
 * Host callback and after a sign-out.
 */
package com.renravel.wearbili;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravel.wearbili.bili.UserSessionManager;
import com.renravel.wearbili.bili.model.SessionInfo;
import com.renravel.wearbili.ui.LoginPanelController;
import com.renravel.wearbili.ui.VideoPanelController;

/**
 * The start: the recommended feed, with a header button that opens QR sign-in when signed out and
 * signs out when signed in.
 */
public class MainActivity extends Activity implements LoginPanelController.Host {
    private VideoPanelController mVideoPanel;
    private LoginPanelController mLoginPanel;
    private TextView mTvHomeTitle;
    private Button mBtnAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mVideoPanel = new VideoPanelController(this);
        mLoginPanel = new LoginPanelController(this, this);

        // Header children by position: title, refresh, account button.
        LinearLayout header = (LinearLayout) ((LinearLayout) findViewById(R.id.videoFeedPanel)).getChildAt(0);
        // Reordering those children in activity_main breaks these casts or binds the wrong views.
        mTvHomeTitle = (TextView) header.getChildAt(0);
        mBtnAccount = (Button) header.getChildAt(2);
        findViewById(R.id.btnRefreshFeed).setOnClickListener(new RefreshClickListener());
        mBtnAccount.setOnClickListener(new AccountClickListener());

        // Runs after both header views are found, since it writes to them, so the header matches
        // the stored session before the feed arrives.
        onLoginChanged();
        mVideoPanel.loadVideoFeed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLoginPanel.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLoginPanel.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLoginPanel.onDestroy();
        mVideoPanel.onDestroy();
    }

    @Override
    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5, which rounds to 8.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** The header shows the signed-in user's name, or the home title when signed out. */
    @Override
    public void onLoginChanged() {
        SessionInfo session = UserSessionManager.getCurrentUser(this);
        mTvHomeTitle.setText(session == null ? getString(R.string.home_title) : session.getName());
        mBtnAccount.setText(session == null ? R.string.login_card_action : R.string.logout_action);
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mVideoPanel.loadVideoFeed();
        }
    }

    class AccountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Signing out happens here and not in the login panel, so the header is refreshed
            // right after the session is cleared.
            if (UserSessionManager.isLoggedIn(MainActivity.this)) {
                UserSessionManager.clearSession(MainActivity.this);
                onLoginChanged();
            } else {
                mLoginPanel.open();
            }
        }
    }
}
