/*
 * Runs as a service that deliberately loads the device's processor and graphics hardware while it
 * loops a sound and holds a partial wake lock. onCreate prepares the player, the wake lock, the
 * shared data array and an optional GPUImage, reads the heating level, then starts run() on its
 * own thread. run() sizes and launches HighCPULoad workers from the core count and the level,
 * starts one HighGPULoad worker, then polls the inherited mbFlagExit flag, which every worker also
 * polls. The flag is set by the stop broadcast or by a main-thread watchdog; once it is set, run()
 * broadcasts the stopped status and stops the service.
 */
package com.ns.cnliuyuan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.ns.cnliuyuan.libs.SQZInterfaceCommandReceiver;
import com.ns.cnliuyuan.libs.SQZInterfaceIntentHandler;
import com.ns.cnliuyuan.libs.SQZInterfaceMessageHandler;
import com.ns.cnliuyuan.libs.SQZService;

import java.util.HashMap;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHardLightBlendFilter;

public class ServiceMain extends SQZService implements AppCommon
{
    /**
     * Milliseconds each worker waits before its load loop begins.
     */
    final int START_DELAY = 1000;

    int miHeatingTemperature;
    MediaPlayer mMediaPlayer;
    PowerManager mPowerManager;
    PowerManager.WakeLock mWakeLock;
    /**
     * Shared by all CPU workers, which read random slots and write results back into random slots
     * without locking.
     */
    int[] marrayData;
    GPUImage mGPUImage;

    /**
     * Worker count, computed in run() from the cores, the platform level and the heating level.
     */
    int miMaxThreads;
    /**
     * Time of the watchdog's last run, compared on each run to detect main-thread delay.
     */
    long mlTickAutoThreads;

    final int ARRAY_SIZE = 1024;
    final int PICTURE_WIDTH = 1024;
    final int PICTURE_HEIGHT = 1024;

    /**
     * Answers a status query with the running-status broadcast.
     */
    protected SQZInterfaceCommandReceiver mILocalBroadcastHandlerServiceGetStatus =
            new SQZInterfaceCommandReceiver() {
                @Override
                public void onCommandReceived(Context context, Intent intent) {
                    broadcastCurrentStatus();
                }};

    /**
     * Requests shutdown; run() and every worker see the flag on their next check.
     */
    protected SQZInterfaceCommandReceiver mILocalBroadcastHandlerStop =
            new SQZInterfaceCommandReceiver() {
                @Override
                public void onCommandReceived(Context context, Intent intent) {
                    mbFlagExit = true;
                }};

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the service.
     */
    Handler mHandlerAuto = new Handler();
    /**
     * Reschedules itself every second; a gap of 5000 ms or more since the previous tick means the
     * main thread was starved. For example, a run 6200 ms after the last one shows the toast and
     * sets the exit flag.
     */
    Runnable mRunnableAutoThreads = new Runnable() {
        @Override
        public void run() {
            long lNow = System.currentTimeMillis();
            Log.i("fh", String.format("%d", lNow - mlTickAutoThreads));
            if (lNow - mlTickAutoThreads >= 5000) {
                Toast.makeText(ServiceMain.this, getString(R.string.service_main_unable_to_run), Toast.LENGTH_LONG).show();
                mbFlagExit = true;
                return;
            }

            ServiceMain.this.mlTickAutoThreads = lNow;

            // Stops rescheduling once shutdown has been requested by another path.
            if (mbFlagExit)
                return;

            mHandlerAuto.postDelayed(this, 1000);
        }
    };

    /**
     * Maps each local broadcast action to its handler; only the status and stop actions are
     * routed.
     */
    @Override
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        return new HashMap<String, SQZInterfaceCommandReceiver>() {{
            put(LOCAL_MESSAGE_SERVICE_GET_STATUS, mILocalBroadcastHandlerServiceGetStatus);
            put(LOCAL_MESSAGE_SERVICE_STOP, mILocalBroadcastHandlerStop);
        }};
    }

    @Override
    protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
        return null;
    }

    @Override
    protected HashMap<String, SQZInterfaceIntentHandler> onGetActionIntentHandlers() {
        return null;
    }

    /**
     * Order matters: initVars must create mGPUImage and readPreferences must set
     * miHeatingTemperature before serviceMain starts the thread that reads both.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        setNotification(SERVICE_ID, ActivityMain.class, getString(R.string.app_name), "", R.drawable.ic_notification);

        initVars();
        readPreferences();
        serviceMain();
    }

    /**
     * Each release step is wrapped separately so one failure does not skip the rest, and the
     * fields are nulled so a second call does nothing.
     */
    @Override
    protected void releaseResources() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
            }
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
            }
            mMediaPlayer = null;
        }

        if (mWakeLock != null) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
            }
            mWakeLock = null;
        }

        super.releaseResources();
    }

    void initVars()
    {
        // If creation fails the field stays null, and the try block in serviceMain absorbs the
        // resulting exception.
        mMediaPlayer = MediaPlayer.create(ServiceMain.this, R.raw.s);

        try {
            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the processor running while the screen is off.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FreeHeater::MyWakelockTag");
            mWakeLock.acquire();
        } catch (Exception e) {
        }

        marrayData = new int[ARRAY_SIZE];

        // The GPU preference, which defaults to on, decides whether a GPUImage exists; a null
        // instance makes HighGPULoad return at once.
        if (mSharedPreferences.getBoolean(PREFERENCE_GPU, true)) {
            mGPUImage = new GPUImage(this);
        }
        else {
            mGPUImage = null;
        }
    }

    void readPreferences()
    {
        // Falls back to the middle level when no value is saved.
        miHeatingTemperature = mSharedPreferences.getInt(PREFERENCE_HEATING_TEMPERATURE, PREFERENCE_VALUE_TEMPERATURE_MIDDLE);
    }

    /**
     * run() blocks in a polling loop, so it gets its own thread instead of the caller's.
     */
    void serviceMain()
    {
        try {
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        } catch (Exception e) {
        }

        (new Thread(this)).start();
    }

    /**
     * Sent through the local broadcast manager, so only receivers registered in this app see it.
     */
    void broadcastCurrentStatus() {
        Intent intent = new Intent();
        intent.setAction(LOCAL_MESSAGE_SERVICE_STATUS_RUNNING);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    int getNumberOfCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public void run() {

        // The base count is cores squared, doubled on API level 23 and up; a single core gets 4.
        // Example: 4 cores on API 26 gives 4*4*2 = 32.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getNumberOfCores() == 1) {
                miMaxThreads = 4;
            }
            else {
                miMaxThreads = getNumberOfCores() * getNumberOfCores() * 2;
            }
        }
        else {
            if (getNumberOfCores() == 1) {
                miMaxThreads = 4;
            }
            else {
                miMaxThreads = getNumberOfCores() * getNumberOfCores();
            }
        }

        // Level scaling: low quarters the base and middle or an unknown value halves it, so 32
        // becomes 8 or 16; high keeps 32.
        switch (miHeatingTemperature) {
            case PREFERENCE_VALUE_TEMPERATURE_LOW:
                miMaxThreads = miMaxThreads / 4;
                break;
            case PREFERENCE_VALUE_TEMPERATURE_MIDDLE:
                miMaxThreads = miMaxThreads / 2;
                break;
            case PREFERENCE_VALUE_TEMPERATURE_HIGH:
                break;
            default:
                miMaxThreads = miMaxThreads / 2;
                break;
        }

        // A floor for each level, so at least one worker starts whenever integer division yields
        // zero.
        if (miMaxThreads <= 0) {
            switch (miHeatingTemperature) {
                case PREFERENCE_VALUE_TEMPERATURE_LOW:
                    miMaxThreads = 1;
                    break;
                case PREFERENCE_VALUE_TEMPERATURE_MIDDLE:
                    miMaxThreads = 2;
                    break;
                case PREFERENCE_VALUE_TEMPERATURE_HIGH:
                    miMaxThreads = 4;
                    break;
                default:
                    miMaxThreads = 2;
                    break;
            }
        }

        Log.i("fh", String.format("Total CPU threads: %d", miMaxThreads));

        // CPU workers start only when the CPU preference, defaulting to on, is set; the GPU worker
        // always starts but returns if mGPUImage is null.
        if (mSharedPreferences.getBoolean(PREFERENCE_CPU, true)) {
            for (int i = 0; i < miMaxThreads; i++) {
                (new Thread(new HighCPULoad("Thread" + i))).start();
            }
        }

        (new Thread(new HighGPULoad())).start();

        // Running is announced only after the workers are launched.
        broadcastCurrentStatus();

        //Watchdog: stop if the main thread falls too far behind
        mlTickAutoThreads = System.currentTimeMillis();
        // The first tick is stamped just above, so the watchdog's first comparison, one second
        // later, measures from this point.
        mHandlerAuto.postDelayed(mRunnableAutoThreads, 1000);

        // Polls the shared flag every 100 ms; no worker is joined, because each leaves its own
        // loop on the same flag.
        while (! mbFlagExit) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Listeners learn of the stop before stopSelf tears the service down.
        Intent intent = new Intent();
        intent.setAction(LOCAL_MESSAGE_SERVICE_STATUS_STOPPED);
        mLocalBroadcastManager.sendBroadcast(intent);

        stopSelf();
    }

    //High Consume CPU
    class HighCPULoad implements Runnable {
        String mstrName;
        double mdA, mdB, mdC;

        public HighCPULoad(String strName) {
            mstrName = strName;
        }

        /**
         * Waits START_DELAY, then spins on mixed integer and floating-point arithmetic until the
         * exit flag is set. Each pass writes one result back into the shared array, so later reads
         * depend on earlier work.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(START_DELAY);
            } catch (Exception e) {
            }

            Random random = new Random();

            while (! mbFlagExit) {
                long llA = marrayData[random.nextInt(ARRAY_SIZE)];
                long llB = marrayData[random.nextInt(ARRAY_SIZE)];
                long llC;

                // The guard avoids an ArithmeticException from long division by zero; the array
                // starts all zero, so early passes take the else branch.
                if (llB != 0) {
                    llC = llA * llB / llB;
                }
                else {
                    llC = llA * llB;
                }

                long llD = llB + llC - llC;

                double dA = random.nextDouble();
                double dB = random.nextDouble();

                double dC = Math.pow(dA, dB) * llD;
                double dD = dB * dC;

                // nextDouble can return exactly 0.0, and the division is skipped in that case.
                if (dB != 0) {
                    dC = dD / dB;
                }

                long llE = (long)(dC * random.nextDouble());
                double dE = 5 * llE;
                double dF = llE * dE;
                mdA = dE;
                mdB = dB * mdA;
                mdC = dF * mdB;
                mdA = mdC * mdB;
                mdB = dF * mdA;

                mdA = Math.sqrt(mdB);

                // Java casts a NaN square root to 0 and clamps large values to the int range, so
                // the stored value always fits.
                marrayData[random.nextInt(marrayData.length)] = (int)mdA;
            }
        }
    }

    //High Consume GPU
    class HighGPULoad implements Runnable {
        /**
         * Builds one random 1024x1024 bitmap, then repeatedly applies a randomly chosen GPUImage
         * filter to it until the exit flag is set.
         */
        @Override
        public void run() {
            if (mGPUImage == null) {
                return;
            }

            Random random = new Random();
            // ARGB_8888 uses 4 bytes per pixel, so this bitmap takes 4 MiB.
            Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);

            // Filling pixel by pixel makes about a million setPixel calls, so the exit flag is
            // checked again afterwards, before the delay.
            for (int x = 0; x < PICTURE_WIDTH; x++) {
                for (int y = 0; y < PICTURE_HEIGHT; y++) {
                    bitmap.setPixel(x, y, random.nextInt());
                }
            }

            if (mbFlagExit) {
                return;
            }

            try {
                Thread.sleep(START_DELAY);
            } catch (Exception e) {
            }

            GPUImage3x3ConvolutionFilter filter3x3 = new GPUImage3x3ConvolutionFilter();
            GPUImageGaussianBlurFilter filterBlur = new GPUImageGaussianBlurFilter();
            GPUImageBrightnessFilter filterBrightness = new GPUImageBrightnessFilter();
            GPUImageHardLightBlendFilter filterHardLightBlend = new GPUImageHardLightBlendFilter();

            while (! mbFlagExit) {
                // Values 1 and 3 both select blur, so blur is picked two times in five and each
                // other filter once in five.
                switch (random.nextInt(5)) {
                    case 0:
                        mGPUImage.setFilter(filter3x3);
                        break;
                    case 1:
                        filterBlur.setBlurSize(random.nextFloat());
                        mGPUImage.setFilter(filterBlur);
                        break;
                    case 2:
                        filterBrightness.setBrightness(random.nextFloat());
                        mGPUImage.setFilter(filterBrightness);
                        break;
                    case 4:
                        mGPUImage.setFilter(filterHardLightBlend);
                        break;
                    default:
                        filterBlur.setBlurSize(random.nextFloat());
                        mGPUImage.setFilter(filterBlur);
                        break;
                }

                // Each filtered copy is recycled at once so repeated passes do not pile up bitmap
                // memory.
                Bitmap bitmapResult = mGPUImage.getBitmapWithFilterApplied(bitmap, false);
                bitmapResult.recycle();
            }
        }
    }
}
