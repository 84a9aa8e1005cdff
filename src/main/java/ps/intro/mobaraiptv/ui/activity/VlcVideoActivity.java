/*
 * Plays one stream whose title and URL come only from intent extras. Playback starts right in
 * onCreate, and a MediaController gives play, pause and seek controls.
 */
package ps.intro.mobaraiptv.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import ps.intro.mobaraiptv.R;

/**
 * plays MOVIE_URL with Android's own VideoView and shows VIDEO_TITLE above it.
 */
public class VlcVideoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_video);
        ((TextView) findViewById(R.id.txt_video_title)).setText(getIntent().getStringExtra("VIDEO_TITLE"));

        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("MOVIE_URL")));
        // setVideoURI prepares asynchronously; calling start() before preparation ends makes
        // playback begin once the player is ready.
        videoView.start();
    }
}
