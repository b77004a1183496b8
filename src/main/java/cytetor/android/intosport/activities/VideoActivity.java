/*
 * Plays a list of video URLs one after another in a VideoView with media controls, then finishes.
 * onCreate builds the list, taking the video_urls extra or else a one-item list of the video_url
 * extra. playCurrent plays the entry at position. Each completion moves position on by one and
 * calls playCurrent again, which finishes the activity once position passes the last entry.
 */
package cytetor.android.intosport.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import cytetor.android.intosport.R;

import java.util.ArrayList;

/**
 * Plays the video_url extra, or each of the video_urls extra in turn, then finishes.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener {
    private VideoView video_view;
    private ArrayList<String> video_urls;
    private int position = 0;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        video_view = (VideoView) findViewById(R.id.video_view);
        video_view.setMediaController(new MediaController(this));
        video_view.setOnCompletionListener(this);

        // PlaylistViewFragment puts the list as a Serializable extra.
        video_urls = (ArrayList<String>) getIntent().getSerializableExtra("video_urls");
        // With no list extra, wrapping the single URL in a list keeps one completion path: after
        // it plays, position becomes 1 and the activity finishes.
        if (video_urls == null) {
            video_urls = new ArrayList<String>();
            video_urls.add(getIntent().getStringExtra("video_url"));
        }
        playCurrent();
    }

    private void playCurrent() {
        // An empty list fails this check at position 0, so it finishes at once.
        if (position < video_urls.size()) {
            video_view.setVideoURI(Uri.parse(video_urls.get(position)));
            video_view.start();
        } else {
            finish();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        position++;
        playCurrent();
    }
}
