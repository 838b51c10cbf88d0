package com.renravel.wearbili.ui;

import android.app.Activity;

import com.renravel.wearbili.bili.BiliVideoRepository;
import com.renravel.wearbili.bili.model.VideoDetailData;

/** PLACEHOLDER: being written (issue 5). */
public class VideoPlaybackController {
    public VideoPlaybackController(Activity activity, BiliVideoRepository repository) {
    }

    public void loadVideo(VideoDetailData detail) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void stop() {
    }

    public int getCurrentProgress() {
        return 0;
    }
}
