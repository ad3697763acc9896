/*
 * Drives the heater screen. It keeps the CPU, GPU and heating-level choices in shared preferences.
 * It starts ServiceMain once the interstitial ad that Start triggers has closed, and it redraws
 * the screen when a local status broadcast arrives. onCreate loads the layout, binds the controls
 * and restores the saved choices. Each onResume first draws the stopped state and then sends a
 * status query. RUNNING and STOPPED broadcasts are routed, through the map from
 * onGetLocalBroadcastReceivers, to the two receivers that recolour the screen, set the shared
 * running flag and swap which button is enabled.
 */
package com.ns.cnliuyuan;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ns.cnliuyuan.libs.SQZActivity;
import com.ns.cnliuyuan.libs.SQZInterfaceCommandReceiver;
import com.ns.cnliuyuan.libs.SQZInterfaceMessageHandler;

import java.util.HashMap;

public class ActivityMain extends SQZActivity implements AppCommon {

    /**
     * Bound in initVars, not getUIControls, so it can only be used after onCreate has called both.
     */
    LinearLayout mLinearLayoutBackground;
    TextView mTextViewStatus;
    ImageView mImageViewStatus;
    Button mButtonStart;
    Button mButtonStop;
    CheckBox mCheckBoxCPU;
    CheckBox mCheckBoxGPU;
    RadioGroup mRadioGroupHeatingTemperature;

    /**
     * Opaque ARGB colours (alpha 0xFF) shared by the background and the status image, so both
     * change together.
     */
    private final int SCREEN_COLOR_RUNNING = 0xFFFF6347;
    private final int SCREEN_COLOR_STOPPED = 0xFFA9A9A9;

    final int HANDLER_COMMAND_UPDATE_DISPLAY = 0;

    private SQZInterfaceMessageHandler mSQZInterfaceMessageHandlerUpdateDisplay = new SQZInterfaceMessageHandler() {
        @Override
        public void onMessage(Message message) {
        }
    };

    /**
     * Handles the RUNNING broadcast. Disabling Start while Stop is enabled keeps a second start
     * from being requested while the heater already runs.
     */
    protected SQZInterfaceCommandReceiver mILocalBroadcastHandlerServiceRunning = new SQZInterfaceCommandReceiver() {
        @Override
        public void onCommandReceived(Context context, Intent intent) {

            mLinearLayoutBackground.setBackgroundColor(SCREEN_COLOR_RUNNING);
            mImageViewStatus.setBackgroundColor(SCREEN_COLOR_RUNNING);
            mTextViewStatus.setText(getString(R.string.activity_main_heating));

            mbFlagServiceRunning = true;
            mButtonStart.setEnabled(false);
            mButtonStop.setEnabled(true);
        }
    };

    /**
     * Reuses setStatusStopped, so a STOPPED report and the reset at each onResume give the same
     * screen.
     */
    protected SQZInterfaceCommandReceiver mILocalBroadcastHandlerServiceStopped = new SQZInterfaceCommandReceiver() {
        @Override
        public void onCommandReceived(Context context, Intent intent) {

            setStatusStopped();
        }
    };


    /**
     * The buttons begin as Start enabled and Stop disabled, and a status broadcast can change them
     * later.
     */
    void getUIControls()
    {
        getSupportActionBar().setTitle(R.string.app_name);
        mTextViewStatus = findViewById(R.id.textViewStatus);
        mImageViewStatus = findViewById(R.id.imageViewStatus);
        mButtonStart = findViewById(R.id.buttonStart);
        mButtonStop = findViewById(R.id.buttonStop);
        mButtonStart.setEnabled(true);
        mButtonStop.setEnabled(false);

        mCheckBoxCPU = findViewById(R.id.checkBoxCPU);
        mCheckBoxGPU = findViewById(R.id.checkBoxGPU);

        // Both default to true, so on first launch, before either key is stored, both boxes are
        // checked.
        mCheckBoxCPU.setChecked(mSharedPreferences.getBoolean(PREFERENCE_CPU, true));
        mCheckBoxGPU.setChecked(mSharedPreferences.getBoolean(PREFERENCE_GPU, true));

        // The listeners are attached after setChecked, so restoring the saved state does not fire
        // them and write it back. Each toggle commits at once and synchronously on the UI thread.
        mCheckBoxCPU.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mSharedPreferencesEditor.putBoolean(PREFERENCE_CPU, b);
                mSharedPreferencesEditor.commit();
            }
        });

        mCheckBoxGPU.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mSharedPreferencesEditor.putBoolean(PREFERENCE_GPU, b);
                mSharedPreferencesEditor.commit();
            }
        });

        // Stored levels 0, 1 and 2 select Low, Middle and High. A missing key reads as Middle, and
        // any other stored value also shows Middle.
        int iHeatingTemperature = mSharedPreferences.getInt(PREFERENCE_HEATING_TEMPERATURE, PREFERENCE_VALUE_TEMPERATURE_MIDDLE);
        switch (iHeatingTemperature) {
            case PREFERENCE_VALUE_TEMPERATURE_LOW:
                ((RadioButton)findViewById(R.id.radioButtonLow)).setChecked(true);
                break;

            case PREFERENCE_VALUE_TEMPERATURE_MIDDLE:
                ((RadioButton)findViewById(R.id.radioButtonMiddle)).setChecked(true);
                break;

            case PREFERENCE_VALUE_TEMPERATURE_HIGH:
                ((RadioButton)findViewById(R.id.radioButtonHigh)).setChecked(true);
                break;

            default:
                ((RadioButton)findViewById(R.id.radioButtonMiddle)).setChecked(true);
                break;

        }

        // As with the checkboxes, this listener is added after the saved level is shown, so the
        // restore does not rewrite the preference.
        mRadioGroupHeatingTemperature = findViewById(R.id.radioGroupHeatingTemperature);

        mRadioGroupHeatingTemperature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The id is read from the group instead of the i argument. Any other id, such as
                // -1 when nothing is checked, stores Middle.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.radioButtonLow:
                        mSharedPreferencesEditor.putInt(PREFERENCE_HEATING_TEMPERATURE, PREFERENCE_VALUE_TEMPERATURE_LOW);
                        mSharedPreferencesEditor.commit();
                        break;

                    case R.id.radioButtonMiddle:
                        mSharedPreferencesEditor.putInt(PREFERENCE_HEATING_TEMPERATURE, PREFERENCE_VALUE_TEMPERATURE_MIDDLE);
                        mSharedPreferencesEditor.commit();
                        break;

                    case R.id.radioButtonHigh:
                        mSharedPreferencesEditor.putInt(PREFERENCE_HEATING_TEMPERATURE, PREFERENCE_VALUE_TEMPERATURE_HIGH);
                        mSharedPreferencesEditor.commit();
                        break;

                    default:
                        mSharedPreferencesEditor.putInt(PREFERENCE_HEATING_TEMPERATURE, PREFERENCE_VALUE_TEMPERATURE_MIDDLE);
                        mSharedPreferencesEditor.commit();
                        break;

                }
            }
        });
    }

    public void initVars()
    {
        mLinearLayoutBackground = findViewById(R.id.linearLayoutBackground);
    }

    /**
     * Keys are message codes; code 0 maps to the display-update handler.
     */
    @Override
    protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
        return new HashMap<Integer, SQZInterfaceMessageHandler>() {
            {
                put(HANDLER_COMMAND_UPDATE_DISPLAY, mSQZInterfaceMessageHandlerUpdateDisplay);
            }
        };
    }

    /**
     * Each broadcast action string maps to the receiver that redraws the screen for that status.
     */
    @Override
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers()
    {
        return new HashMap<String, SQZInterfaceCommandReceiver>() {
            {
                put(LOCAL_MESSAGE_SERVICE_STATUS_RUNNING, mILocalBroadcastHandlerServiceRunning);
                put(LOCAL_MESSAGE_SERVICE_STATUS_STOPPED, mILocalBroadcastHandlerServiceStopped);
            }
        };
    }

    /**
     * Start reaches the service only through here, after the ad closes. From Android O (API 26), a
     * service started while the app may be in the background must use startForegroundService and
     * then promote itself to the foreground.
     */
    @Override
    protected void onInterstitialAdClosed()
    {
        Intent intent = new Intent();
        intent.setClass(this, ServiceMain.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }
        else
        {
            startService(intent);
        }
    }

    /**
     * Resets the screen to the stopped look and clears the status text, which the running receiver
     * had filled.
     */
    void setStatusStopped()
    {

        mLinearLayoutBackground.setBackgroundColor(SCREEN_COLOR_STOPPED);
        mImageViewStatus.setBackgroundColor(SCREEN_COLOR_STOPPED);
        mbFlagServiceRunning = false;

        mTextViewStatus.setText("");
        mButtonStart.setEnabled(true);
        mButtonStop.setEnabled(false);
    }

    /**
     * setContentView must come first, because findViewById in the next two calls needs the layout.
     * Both must run before onResume, which calls setStatusStopped on the views they bind.
     */
    @Override protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getUIControls();
        initVars();
        setupAds();
    }
    
    @Override public void onResume() 
    {
        super.onResume();

        // The screen shows stopped unless a RUNNING broadcast arrives after the query below.
        setStatusStopped();

        //Check status
        notifyService(LOCAL_MESSAGE_SERVICE_GET_STATUS, null);
    }

    public void onClickAbout(View view)
    {
        Intent intent = new Intent();
        intent.setClass(this, ActivityAbout.class);
        startActivity(intent);
    }

    /**
     * The service is not started here. The ad flow runs first, and onInterstitialAdClosed starts
     * the service.
     */
    public void onClickStart(View view)
    {
        enterInterstitialAdFlow();
    }

    /**
     * Only sends the stop message. The screen changes when the STOPPED broadcast is handled.
     */
    public void onClickStop(View view)
    {
        notifyService(LOCAL_MESSAGE_SERVICE_STOP, null);
    }
}
