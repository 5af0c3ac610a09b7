/*
 * A full-screen animated how-to-play GIF that closes itself after a fixed delay or as soon as the
 * user touches it. The delayed finish is posted to a Handler in onCreate, and a touch cancels that
 * pending post before finishing early, so the activity finishes only once.
 */
package com.zalvotra.modealcards.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.zalvotra.modealcards.R;
import com.zalvotra.modealcards.util.GIFView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialActivity extends AppCompatActivity implements View.OnTouchListener {

    private static Logger log = LoggerFactory.getLogger(TutorialActivity.class);
    /**
     * The timeout is in milliseconds, so 11200 keeps the tutorial open for 11.2 seconds.
     */
    private static int SPLASH_TIME_OUT = 11200;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_layout);

        log.info("GIFView Start");
        GIFView gifImageView = (GIFView) findViewById(R.id.GifImageView);
        gifImageView.setGIFResource(R.drawable.how_to_play);
        gifImageView.setOnTouchListener(this);
        log.info("GIFView End");

        handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        log.info("<====onTouch====>");
        // Passing null removes every pending runnable on this handler, including the delayed
        // finish, so the timer cannot call finish a second time after the touch.
        handler.removeCallbacksAndMessages(null);
        finish();
        log.info("<====onTouch finish====>");

        // Returning true consumes the touch so the view does no further handling of it.
        return true;
    }

}
