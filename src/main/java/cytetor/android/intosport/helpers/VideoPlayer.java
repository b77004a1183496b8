/*
 * Hands a video URL to whichever installed app handles an ACTION_VIEW intent for a video type;
 * play() builds that intent and starts it from the activity given at construction.
 */
package cytetor.android.intosport.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Plays video files
 */
public class VideoPlayer {

    /** Properties */
    private Activity activity;
    private IntosportDownloadManager downloader;
    private String video_url;


    public VideoPlayer(Activity activity, String video_url) {
        this.activity = activity;
        this.video_url = video_url;
        downloader = new IntosportDownloadManager();
    }


    public void play() {
        // display an intent!
        Intent displayVideoIntent = new Intent(Intent.ACTION_VIEW);
        displayVideoIntent.setDataAndType(Uri.parse(video_url), "video/*");

        activity.startActivity(displayVideoIntent);
    }
}
