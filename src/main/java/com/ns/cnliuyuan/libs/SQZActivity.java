/*
 * Base activity that gives subclasses three hooks: a map from local broadcast action to command
 * receiver, a map from message code to handler, and an abstract callback fired when the
 * interstitial flow ends. Broadcast routing is registered on each resume and removed on each
 * pause, while message handlers are read once at creation and dispatched through a Handler.
 * setupAds runs on every resume; it rebuilds the banner each time but creates the request builder
 * and the interstitial only once. Helpers read string preferences and fall back to the given
 * defaults.
 */
package com.ns.cnliuyuan.libs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ns.cnliuyuan.AppCommon;
import com.ns.cnliuyuan.R;

import java.util.HashMap;
import java.util.Iterator;

public abstract class SQZActivity extends AppCompatActivity {
    protected boolean mbFlagServiceRunning;

    protected SharedPreferences mSharedPreferences;
    protected SharedPreferences.Editor mSharedPreferencesEditor;
    protected LocalBroadcastManager mLocalBroadcastManager;
    protected HashMap<String, SQZInterfaceCommandReceiver> mHashMapLocalBroadcastReceivers;
    /**
     * Dispatches by action to the matching entry in the receiver map; actions without an entry are
     * ignored.
     */
    protected BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            //Message
            if ((mHashMapLocalBroadcastReceivers != null) && mHashMapLocalBroadcastReceivers.containsKey(strAction)) {
                mHashMapLocalBroadcastReceivers.get(strAction).onCommandReceived(context, intent);
            }
        }
    };

    //Handler
    protected HashMap<Integer, SQZInterfaceMessageHandler> mHashMapMessageHandlers;
    /**
     * Created with the no-argument constructor, so messages are handled on the looper of the
     * thread that builds the activity.
     */
    Handler mHandlerWorker = new Handler() {
        // Runs the handler mapped to msg.what, if any, then drops queued messages with the same
        // code, so a burst queued before the first is handled leads to one handler call.
        public void handleMessage(final Message msg) {
            if ((mHashMapMessageHandlers != null) && mHashMapMessageHandlers.containsKey(msg.what) &&
                    (mHashMapMessageHandlers.get(msg.what) != null)) {
                mHashMapMessageHandlers.get(msg.what).onMessage(msg);
            }

            //Clear messages.
            removeMessages(msg.what);
        }
    };
    /**
     * Message.obtain takes a pooled message; only the what code is set.
     */
    public void sendHandlerCommand(int iMessage) {
        Message msg = Message.obtain();
        msg.what = iMessage;
        mHandlerWorker.sendMessage(msg);
    }
    public void sendHandlerCommand(Message msg) {
        mHandlerWorker.sendMessage(msg);
    }

    protected FrameLayout mFrameLayoutAd;
    protected LinearLayout mLinearLayoutAdNotLoaded;
    protected AdRequest.Builder mAdRequestBuilder;
    protected AdView mAdView;
    protected InterstitialAd mInterstitialAd;
    protected SQZAdListener mSQZAdListener;
    protected boolean mbInterstitialAdLoadFailed;

    /**
     * Hides the not-loaded placeholder once a banner arrives.
     */
    class SQZAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            if (mLinearLayoutAdNotLoaded != null) {
                mLinearLayoutAdNotLoaded.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Subclasses override this to supply action handlers; null means no receiver is registered.
     */
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        return null;
    }
    protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
        return null;
    }
    /**
     * Called when an interstitial closes, and also directly when none was loaded.
     */
    protected abstract void onInterstitialAdClosed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The preference file is named after the package of the runtime subclass, so activities in
        // the same package share one file.
        mSharedPreferences = getSharedPreferences(getClass().getPackage().getName(), MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();
        // Read once here, unlike the broadcast receivers, which are re-read on each resume.
        mHashMapMessageHandlers = onGetMessageHandlers();

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-fetched on every resume so the filter reflects the current map; onPause unregisters
        // only when this map is non-null, matching registration.
        mHashMapLocalBroadcastReceivers = onGetLocalBroadcastReceivers();
        if (mHashMapLocalBroadcastReceivers != null) {
            Iterator iteratorKey = mHashMapLocalBroadcastReceivers.keySet().iterator();
            String strAction;

            IntentFilter intentFilter = new IntentFilter();
            while (iteratorKey.hasNext()) {
                strAction = (String)iteratorKey.next();
                intentFilter.addAction(strAction);
            }

            mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, intentFilter);
        }

        setupAds();
    }

    /**
     * Extras are added only when a bundle is given.
     */
    protected void notifyService(String strAction, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(strAction);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        if (mHashMapLocalBroadcastReceivers != null) {
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        }

        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
    }

    /**
     * Load failures are swallowed so a banner problem cannot break resume.
     */
    protected void requestAdsBanner() {
        try {
            mAdView.loadAd(mAdRequestBuilder.build());
        } catch (Exception e) {
        }
    }

    protected void requestAdsInterstitial() {
        // There is no null check, so setupAds must already have created the interstitial.
        mInterstitialAd.loadAd(mAdRequestBuilder.build());
    }

    protected void setupAds() {
        mFrameLayoutAd = findViewById(R.id.frameLayoutAd);

        //Release resources
        if (mAdView != null) {
            // Destroys the banner from the previous resume and takes it out of the frame before a
            // new one is built.
            mAdView.destroy();
            mFrameLayoutAd.removeView(mAdView);
            mAdView = null;
        }
        // Built once and reused, with each configured test device id added.
        if (mAdRequestBuilder == null) {
            mAdRequestBuilder = new AdRequest.Builder();
            for (int i = 0; i < AppCommon.GOOGLE_AD_TEST_DEVICE_IDS.length; i++) {
                mAdRequestBuilder.addTestDevice(AppCommon.GOOGLE_AD_TEST_DEVICE_IDS[i]);
            }
        }

        // When present in the layout, the placeholder opens a developer store page on click.
        mLinearLayoutAdNotLoaded = findViewById(R.id.linearLayoutAdNotLoaded);
        if (mLinearLayoutAdNotLoaded != null) {
            mLinearLayoutAdNotLoaded.setClickable(true);
            mLinearLayoutAdNotLoaded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String LINKS = "https://play.google.com/store/apps/dev?id=0000000000000000000";
                    final String APP_PNAME = "com.android.vending";

                    // 1st try: open the developer page in the Play Store app
                    final Intent intentMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(LINKS));
                    // Targets the store app's activity directly; if it is missing, startActivity
                    // throws and the browser fallback runs, and if that also fails a message shows
                    // the address.
                    intentMarket.setClassName(APP_PNAME,
                            APP_PNAME + ".AssetBrowserActivity");
                    intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intentMarket);
                    } catch (Exception e1st) {
                        // 2nd: try to open by browse in a browser
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.vendor.example"));
                        try {
                            startActivity(intent);
                        } catch (Exception e2nd) {
                            SQZCommonApis.showMessage(SQZActivity.this, "http://www.vendor.example");
                        }
                    }
                }/* end onClick */});
        }

        // The banner is added only to layouts that have the ad frame, and its listener hides the
        // placeholder on load.
        if (mFrameLayoutAd != null) {
            mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            mFrameLayoutAd.addView(mAdView);
            mAdView.forceLayout();
            mSQZAdListener = new SQZAdListener();
            mAdView.setAdListener(mSQZAdListener);
            requestAdsBanner();
        }

        // Created once per activity instance; after each close the next ad is requested before the
        // subclass callback runs.
        if (mInterstitialAd == null) {
            mbInterstitialAdLoadFailed = false;
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    mbInterstitialAdLoadFailed = true;
                }

                @Override
                public void onAdClosed() {
                    requestAdsInterstitial();

                    onInterstitialAdClosed();
                }
            });
            requestAdsInterstitial();
        }
    }

    /**
     * Callers continue in onInterstitialAdClosed whether or not an ad was shown.
     */
    protected void enterInterstitialAdFlow() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            onInterstitialAdClosed();
        }
    }

    @Override
    protected void onDestroy() {

        // A null token removes every pending message and callback, so no handler runs after
        // destroy.
        mHandlerWorker.removeCallbacksAndMessages(null);

        //Release resources
        if (mAdView != null) {
            try {
                mAdView.destroy();
            } catch (Exception e) {

            }
        }

        super.onDestroy();
    }

    /**
     * An empty stored string counts as unset and yields the default.
     */
    public String safeGetString(String strKey, String strDefault) {
        String strValue = mSharedPreferences.getString(strKey, strDefault);
        if (strValue.equals("")) {
            strValue = strDefault;
        }
        return strValue;
    }

    /**
     * Parses a string preference as an int, tries the default on failure, and uses 0 if that fails
     * too. Example: stored "abc" with default "3" gives 3, and default "x" gives 0.
     */
    public int safeGetInt(String strKey, String strDefault) {
        int iValue;
        String strTemp;
        strTemp = mSharedPreferences.getString(strKey, strDefault);
        try {
            iValue = Integer.valueOf(strTemp);
        } catch (Exception e) {
            try {
                iValue = Integer.valueOf(strDefault);
            } catch (Exception e1) {
                iValue = 0;
            }
        }
        return iValue;
    }
}
