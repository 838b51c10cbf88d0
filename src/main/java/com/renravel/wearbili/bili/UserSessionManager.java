/*
 * Stores login state and app settings in one private SharedPreferences file through static methods
 * that each take a Context. The session is kept as Gson JSON under one key and parsed again on
 * every read, so isLoggedIn and getCsrfToken depend on it parsing. Playback positions live under
 * one key per video, built from a shared prefix, and three more keys hold plain settings. Writes
 * use apply, so the change is visible in memory at once but reaches disk later.
 */
package com.renravel.wearbili.bili;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renravel.wearbili.bili.model.SessionInfo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 保存当前登录用户和播放缓存。 */
public final class UserSessionManager {
    private static final String PREF_NAME = "wearbili_session";
    private static final String KEY_SESSION = "session_json";
    private static final String KEY_PROGRESS_PREFIX = "progress_";
    private static final String KEY_ADVANCED_DANMAKU = "advanced_danmaku";
    private static final String KEY_UI_SCALE = "ui_scale";
    private static final String KEY_WELCOME_SHOWN = "welcome_shown";

    UserSessionManager() {
    }

    public static boolean isLoggedIn(Context context) {
        return getCurrentUser(context) != null;
    }

    public static void saveSession(Context context, SessionInfo sessionInfo) {
        prefs(context).edit().putString(KEY_SESSION, new Gson().toJson(sessionInfo)).apply();
    }

    public static SessionInfo getCurrentUser(Context context) {
        SharedPreferences pref = prefs(context);
        String json = pref.getString(KEY_SESSION, null);
        // Missing JSON, empty JSON and JSON that Gson cannot parse all count as logged out,
        // because each returns null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, SessionInfo.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void clearSession(Context context) {
        prefs(context).edit().remove(KEY_SESSION).apply();
    }

    public static String getCsrfToken(Context context) {
        SessionInfo session = getCurrentUser(context);
        if (session == null) {
            return "";
        }
        String cookie = session.getCookie();
        if (TextUtils.isEmpty(cookie)) {
            return "";
        }
        // Takes the bili_jct value up to the next semicolon; for example, "a=1; bili_jct=xyz; b=2"
        // gives "xyz". No match, or no session, gives "".
        Matcher matcher = Pattern.compile("bili_jct=([^;]+)").matcher(cookie);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    public static void savePlaybackProgress(Context context, String bvid, int progressMs) {
        if (TextUtils.isEmpty(bvid)) {
            return;
        }
        // The key is the prefix plus the bvid, for example "progress_BV1"; negative positions are
        // stored as 0.
        prefs(context).edit()
                .putInt(KEY_PROGRESS_PREFIX + bvid, Math.max(0, progressMs))
                .apply();
    }

    public static int getPlaybackProgress(Context context, String bvid) {
        if (TextUtils.isEmpty(bvid)) {
            return 0;
        }
        // Videos with no saved position and empty bvids both read as 0.
        return prefs(context).getInt(KEY_PROGRESS_PREFIX + bvid, 0);
    }

    public static void clearPlaybackProgress(Context context) {
        SharedPreferences pref = prefs(context);
        SharedPreferences.Editor editor = pref.edit();
        // Removes only keys with the progress prefix, so the session and settings survive; all
        // removals go through one editor that is applied once after the loop.
        Map<String, ?> all = pref.getAll();
        for (String key : all.keySet()) {
            if (key != null && key.startsWith(KEY_PROGRESS_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static boolean isAdvancedDanmakuEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ADVANCED_DANMAKU, false);
    }

    public static void setAdvancedDanmakuEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ADVANCED_DANMAKU, enabled).apply();
    }

    public static float getUiScale(Context context) {
        // The scale defaults to 0.8 until setUiScale stores another value.
        return prefs(context).getFloat(KEY_UI_SCALE, 0.8f);
    }

    public static void setUiScale(Context context, float scale) {
        prefs(context).edit().putFloat(KEY_UI_SCALE, scale).apply();
    }

    public static boolean isWelcomeShown(Context context) {
        return prefs(context).getBoolean(KEY_WELCOME_SHOWN, false);
    }

    public static void setWelcomeShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_WELCOME_SHOWN, shown).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Every method opens the same file by name, and MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
