/*
 * Shows a short exit screen: a random message beside a rotating loader, which is cancelled after
 * 1.5 s. The animation's end swaps in a halt icon and, 0.5 s later, finishes every activity of the
 * app. Back presses are ignored while this runs.
 */
package com.pririrel.statussaver.ui.activity;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.ads.AnalyticsLogger;
import app.util.ThreadHelper;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;

import java.util.Random;

public class ExitActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_exit);
        playExitAnimation();
    }

    public final void playExitAnimation() {
        String[] animationText=new String[]{"sorting status files","cleaning video cache","closing app server","checking downloading status"};
        Random random = new Random();
        // nextInt(4) yields 0 to 3, so any of the four messages can be chosen.
        int index = random.nextInt(animationText.length);


        TextView exitText = findViewById(R.id.exit_text);
        ImageView loadingImage = findViewById(R.id.loading_iv);
        exitText.setText(animationText[index]);
        Animation rotationAnimation = AnimationUtils.loadAnimation(this,R.anim.exit_loading_view);
        loadingImage.setAnimation(rotationAnimation);
        rotationAnimation.start();

        AnalyticsLogger.getInstance(this).logAction("退出应用1","返回键退出");
        // The sleep runs in the deferred task, and its completion cancels the rotation. Cancelling
        // a started animation fires onAnimationEnd on the listener set below, and the 1.5 s delay
        // leaves time for that listener to be attached.
        ThreadHelper.getDeferredManager().when(() -> {
            ThreadHelper.sleep(1500L);
        }).done(result -> {
            rotationAnimation.cancel();
            loadingImage.clearAnimation();
        });

        rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingImage.setImageResource(R.mipmap.ic_exit_halt);
                ThreadHelper.getDeferredManager().when(() -> {
                    ThreadHelper.sleep(500L);
                }).done(result -> {
                    // finishAllActivities closes the app's other screens, then finish closes this
                    // one.
                    MApp.getInstance().finishAllActivities();
                    finish();
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Left empty so the back key cannot interrupt the exit sequence.
     */
    @Override public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // FavoriteActivity resets currentScreenId to previousScreenId on destroy in the same way.
        MApp.currentScreenId=MApp.previousScreenId;
    }
}
