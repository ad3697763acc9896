/*
 * Splash screen that sets up ads and then polls until the interstitial has loaded, has failed or
 * has run out of time, and only then enters the ad flow. When the ad closes, ActivityMain opens
 * for a result, and the splash finishes once ActivityMain returns.
 */
package com.ns.cnliuyuan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.MobileAds;
import com.ns.cnliuyuan.libs.SQZActivity;

public class ActivitySplash extends SQZActivity implements AppCommon {

    Handler mHandler;
    int miCheckedTotal;
    long mlStartTick;

    /**
     * The first check runs at 200 ms, then every 100 ms. Check n runs at 200 + (n-1)*100 ms, so
     * the 50th check, at 5100 ms, enters the ad flow even if nothing has loaded.
     */
    Runnable mRunnableCheckInterstitial = new Runnable() {
        @Override
        public void run() {
            if (mInterstitialAd.isLoaded() == true) {
                enterInterstitialAdFlow();
            } else if (mbInterstitialAdLoadFailed) {
                enterInterstitialAdFlow();
            } else {
                miCheckedTotal++;
                if (miCheckedTotal >= 50) {
                    enterInterstitialAdFlow();
                } else {
                    mHandler.postDelayed(mRunnableCheckInterstitial, 100);
                }
            }
        }
    };

    @Override
    protected void onInterstitialAdClosed()
    {
        Intent intent = new Intent();
        intent.setClass(this, ActivityMain.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Finishing when ActivityMain returns keeps Back from landing on the splash again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mlStartTick = System.currentTimeMillis();

        mHandler = new Handler();

        MobileAds.initialize(this, ADMOB_APP_ID);
        setupAds();

        mHandler.postDelayed(mRunnableCheckInterstitial, 200);
    }
}
