/*
 * Shows a banner view that alternates between two background drawables with a looping pair of
 * animations, and opens a remotely fetched link when tapped. The link is fetched once per process
 * on a background thread into the static mAdsUrl. If startChanging runs before the fetch has
 * stored a value, it hides the view and starts no cycle. In the cycle, the end of the change
 * animation queues message 0 after 10 ms, which swaps the drawable and plays show; the end of show
 * queues message 1 after 3500 ms, which plays change again. The Handler is created in a field
 * initializer, so it uses the looper of the thread that constructs the object.
 */
package com.brarelix.MobileAcceleration.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brarelix.MobileAcceleration.R;
import com.umeng.analytics.MobclickAgent;

public class BenzAds {

    private static final String Url = "http://api.ads.example/android/v1/androidsms/geturl/?source=xtgj";
    View mAdView;
    Context mContext;
    /**
     * Static and shared by every instance. It stays null until a fetch returns non-empty text, and
     * empty responses never overwrite it.
     */
    static String mAdsUrl;
    Animation show;
    Animation change;

    Handler mHandler = new Handler() { // 写一个handler对像用来处理结果

        @Override
        public void handleMessage(Message msg) {
            mAdView.clearAnimation();
            switch (msg.what) {
                case 0:
                    // mPic starts at 0. startChanging has already set mId0, so the first swap
                    // shows mId1 (mPic even), the next shows mId0 (mPic odd), and so on.
                    if (mPic % 2 == 1) {
                        mAdView.setBackgroundResource(mId0);
                    } else {
                        mAdView.setBackgroundResource(mId1);
                    }
                    mPic++;
                    mAdView.startAnimation(show);
                    break;
                case 1:
                    mAdView.startAnimation(change);
                    break;
            }
        }
    };
    int mId0, mId1;
    int mPic = 0;

    public BenzAds(Context ctx, View ads) {
        mAdView = ads;
        mContext = ctx.getApplicationContext();
        show = AnimationUtils.loadAnimation(mContext, R.anim.scale_up_fade);
        show.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHandler.sendEmptyMessageDelayed(1, 3500);
            }
        });
        change = AnimationUtils.loadAnimation(mContext, R.anim.scale_up_show);
        change.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHandler.sendEmptyMessageDelayed(0, 10);
            }
        });

        // A fetch starts only while no link is stored, so later instances reuse the first result.
        if(TextUtils.isEmpty(mAdsUrl)) {
            getAdsUrl();
        }
    }

    public void startChanging(int id0, int id1) {
        // Both resource ids must be positive; otherwise the call changes nothing, not even
        // visibility.
        if(id0>0 && id1>0) {
            this.mId0 = id0;
            this.mId1 = id1;
            if(!TextUtils.isEmpty(mAdsUrl) && mAdView!=null) {
                mAdView.setBackgroundResource(this.mId0);
                mAdView.setVisibility(View.VISIBLE);
                // Starts the loop one second later with the change animation; the animation
                // listeners keep it running after that.
                mHandler.sendEmptyMessageDelayed(1, 1000);

                mAdView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Re-checks the link at tap time because it is a static field that the
                        // constructor's fetch writes.
                        if(!TextUtils.isEmpty(mAdsUrl)) {
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(mAdsUrl));
                            // NEW_TASK is required because mContext is the application context,
                            // not an activity.
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(it);
                            MobclickAgent.onEvent(mContext, "benz_ads");
                        }
                    }
                });
            } else if (mAdView != null) {
                mAdView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void getAdsUrl() {
        new Thread() {

            @Override
            public void run() {
                // A null or empty response leaves any previously stored link in place.
                String ret = HttpHelper.parserHttpResponseToString(Url);
                if (!TextUtils.isEmpty(ret)) {
                    mAdsUrl = ret;
                }
            }
        }.start();
    }

}
