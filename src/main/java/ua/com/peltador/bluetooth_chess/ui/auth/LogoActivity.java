/*
 * Shows a splash screen that slides the logo up into place and then opens MainActivity. The slide
 * starts when onCreate finishes setup, and its end listener calls startMainActivityViaHandler.
 * That method waits on a worker thread, so the UI keeps running during the pause. It then hands
 * the switch back to the main thread through a Handler. finish() removes the splash screen, so
 * Back from the main screen does not return to it.
 */
package ua.com.peltador.bluetooth_chess.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.AppCompatActivity;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;

public class LogoActivity extends AppCompatActivity {
    View logoView;

    /**
     * Pause in milliseconds after the slide ends. The whole splash therefore lasts about 450 +
     * 1000 = 1450 ms.
     */
    public static final int TIME_LOGO = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        logoView = findViewById(R.id.logoView);
        // Offsets are in pixels. X stays 0 while Y moves from 1000 below the layout position to 0,
        // so the logo rises into its place.
        TranslateAnimation transAnimation = new TranslateAnimation (
                0, 0,
                1000, 0);
        transAnimation.setDuration(450);
        transAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
        transAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startMainActivityViaHandler();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        logoView.startAnimation(transAnimation);
    }


    public void startMainActivityViaHandler() {
        // The Handler is created here, on the main thread where onAnimationEnd runs, so the posted
        // Runnable starts the next activity on that thread.
        final Handler handler = new Handler();
        final Runnable doNextActivity = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LogoActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                SystemClock.sleep(TIME_LOGO);
                handler.post(doNextActivity);
            }
        };
        thread.start();
    }
}
