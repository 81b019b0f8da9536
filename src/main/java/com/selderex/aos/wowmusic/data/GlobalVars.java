/*
 * Static values shared across the app; VideoService reads taskID to bring that task to the front
 * and quality to pick a stream.
 */
package com.selderex.aos.wowmusic.data;

import android.content.Context;
import android.content.Intent;

public class GlobalVars {

    public static Intent keepInApp;
    public static int taskID;
    public static String videoId;     // 현재 재생 videoId
    public static int quality;
    public static Context context;
}
