package com.renravel.wearbili;

import android.app.Activity;

/** PLACEHOLDER: being written (issue 4). */
public class VideoDetailActivity extends Activity {
}
