package com.QuariMex.pulpiandroid;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.QuariMex.tokapp.R;

import ui.BaseActivity;

/**
 * Plays a chat video. The chat rows set uri (a local path or URI) before starting this screen.
 */
public class ReproductorVideo extends BaseActivity {
    public static String uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reproductor_video);

        VideoView video = (VideoView) findViewById(R.id.videoReproductor);
        MediaController controles = new MediaController(this);
        controles.setAnchorView(video);
        video.setMediaController(controles);
        video.setVideoPath(uri);
        video.start();
    }
}
