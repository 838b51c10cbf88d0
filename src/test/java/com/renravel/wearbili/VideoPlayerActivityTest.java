/*
 * Exercises the player screen against the test server. A saved progress of 1000 ms is restored
 * into the VideoView, and the play URL from x/player/playurl is set together with a Referer
 * header. Firing the shadow's prepared callback and then seeking lets the danmaku overlay show a
 * line. Pausing stores the last position as progress, and back returns that position as the
 * activity result. The second test opens the player with an empty bvid and checks the unavailable
 * status, and that back still returns a progress extra.
 */
package com.renravel.wearbili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.renravel.wearbili.bili.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h384dp-round")
/** Playback, from the player screen. */
public class VideoPlayerActivityTest extends StandInTest {
    private static final String BVID = "BV1GJ411x7h7";
    @Test
    public void playsTheStandInStreamFromTheSavedProgressAndSavesItOnPause() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Progress is stored per bvid before the activity is built, so the player finds it when it
        // starts; the position of 1000 checked below comes from here.
        UserSessionManager.savePlaybackProgress(context, BVID, 1000);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(context, VideoPlayerActivity.class).putExtra(VideoPlayerActivity.EXTRA_BVID, BVID)).setup();
        VideoPlayerActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf(videoView);
        // The wait covers fetching the detail and the play URL; START is the shadow's state once
        // the view has been started.
        Screens.idleUntil(() -> video.getCurrentVideoState() == ShadowVideoView.START);
        // No title came with the intent: the fetched detail's title is shown.
        assertEquals("秋日骑行：沿着湖边的一百公里", ((TextView) activity.findViewById(R.id.tvPlayerInfo)).getText().toString());

        // setVideoURI(Uri, headers) is not shadowed: the real VideoView keeps both.
        assertEquals(standIn.baseUrl() + "media/" + BVID + "/280001.mp4",
                ReflectionHelpers.getField(videoView, "mUri").toString());
        Map<String, String> headers = ReflectionHelpers.getField(videoView, "mHeaders");
        assertTrue(headers.containsKey("Referer"));
        // The shadowed view reports the last seekTo as its position, so 1000 here means the
        // restored progress was applied.
        assertEquals(1000, videoView.getCurrentPosition());

        // The stream gets ready and plays on from 1 s to 2 s (again until the danmaku list is in):
        // the line at 1.5 s comes.
        video.getOnPreparedListener().onPrepared(null);
        // Each pass seeks to 1000 and then to 2000, advancing the main looper 250 ms after each
        // seek. Passes repeat because the danmaku list loads in the background: a pass made before
        // it arrives shows nothing, and the next pass crosses 1.5 s again.
        Screens.idleUntil(() -> {
            for (int position : new int[]{1000, 2000}) {
                videoView.seekTo(position);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            return Screens.visibleTexts(activity.findViewById(R.id.danmakuContainer)).contains("来了来了");
        });
        Screens.savePng(activity.getWindow().getDecorView(), "video_player");

        // Pausing through the controller pauses the view and saves the last seek position, 2000
        // ms, as the progress for this bvid.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(2000, UserSessionManager.getPlaybackProgress(context, BVID));
        // Back finishes with RESULT_OK and puts that same 2000 ms into EXTRA_PROGRESS.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2000, shadowOf(activity).getResultIntent().getIntExtra(VideoPlayerActivity.EXTRA_PROGRESS, -1));
    }

    @Test
    public void anEmptyBvidShowsUnavailableAndTheBackButtonReturnsTheProgress() {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                        .putExtra(VideoPlayerActivity.EXTRA_BVID, "")).setup().get();
        TextView status = activity.findViewById(R.id.tvPlayStatus);
        // The unavailable text is already shown right after setup, with no idle wait.
        assertEquals(activity.getString(R.string.video_player_unavailable), status.getText().toString());
        activity.findViewById(R.id.btnPlayerBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only the presence of EXTRA_PROGRESS is checked here; its value is not asserted.
        assertTrue(shadowOf(activity).getResultIntent().hasExtra(VideoPlayerActivity.EXTRA_PROGRESS));
    }
}
