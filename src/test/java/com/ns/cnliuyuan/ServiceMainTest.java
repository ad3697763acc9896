/*
 * Runs the main screen and ServiceMain together under Robolectric, with the app's package
 * instrumented, and checks how the service starts, runs, answers and ends. setUp gives the device
 * OpenGL ES 2.0 and the sound its media info. startHeating clicks Start, builds the service from
 * the intent the screen sent and waits for the running look. The service's threads are real, so
 * waitFor polls the main looper with real sleeps, and tearDown ends whatever the test started. The
 * tests read the service's package-private fields directly.
 */
package com.ns.cnliuyuan;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ns.cnliuyuan")
public class ServiceMainTest {

    /**
     * Kept so tearDown can end them; null means there is nothing to end.
     */
    ActivityController<ActivityMain> mScreen;
    ServiceController<ServiceMain> mService;

    @Before
    public void setUp() {
        // GPUImage needs OpenGL ES 2.0; the sound plays once the raw resource is known to the player.
        ConfigurationInfo configurationInfo = new ConfigurationInfo();
        configurationInfo.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(configurationInfo);
        // A duration of 500 ms with no preparation delay, keyed by the resource URI the service
        // plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ns.cnliuyuan/" + R.raw.s),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        // The load threads are real: every test ends the service it started.
        if (mService != null) {
            // Destroying sets mbFlagExit, so the work loop and load threads end.
            mService.destroy();
        }
        if (mScreen != null) {
            mScreen.pause();
        }
    }

    /**
     * Up to 1000 rounds of 10 ms, about 10 s, then fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Posts made from worker threads run only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // A real sleep lets the worker threads progress; idling the looper does not.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Clicks Start on the main screen, creates the service that it asks for, and waits for RUNNING. */
    ActivityMain startHeating() throws InterruptedException {
        mScreen = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = mScreen.get();
        // Low is chosen so the service's level can be checked against it.
        main.findViewById(R.id.radioButtonLow).performClick();
        main.findViewById(R.id.buttonStart).performClick();

        // Robolectric records the service start without creating the service, so the test creates
        // it itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceMain.class.getName(), intent.getComponent().getClassName());
        mService = Robolectric.buildService(ServiceMain.class, intent).create();
        // An enabled Stop button means the RUNNING reply has reached the screen.
        waitFor(() -> main.findViewById(R.id.buttonStop).isEnabled());
        ScreensTest.assertLook(main, true);
        return main;
    }

    @Test
    public void startHeatingRunsTheServiceInTheForeground() throws InterruptedException {
        startHeating();
        ServiceMain service = mService.get();

        // These values match the arguments given to setNotification: id, channel, title, icon and
        // the activity opened on tap.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(AppCommon.SERVICE_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(AppCommon.APP_NOTIFICATION_CHANNEL, notification.getChannelId());
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(ActivityMain.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertTrue(service.mMediaPlayer.isPlaying());
        assertTrue(service.mMediaPlayer.isLooping());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The level that the screen saved, and the GPU box left checked.
        assertEquals(AppCommon.PREFERENCE_VALUE_TEMPERATURE_LOW, service.miHeatingTemperature);
        // The GPU box was never cleared, so the GPU image is set up.
        assertNotNull(service.mGPUImage);
    }

    @Test
    public void stopHeatingEndsTheServiceAndReleasesItsResources() throws InterruptedException {
        ActivityMain main = startHeating();
        MediaPlayer mediaPlayer = mService.get().mMediaPlayer;
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        main.findViewById(R.id.buttonStop).performClick();
        // Waits until the service has called stopSelf.
        waitFor(() -> shadowOf(mService.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        ScreensTest.assertLook(main, false);

        // Robolectric does not destroy a service on stopSelf, so the test does it to check the
        // release.
        mService.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        // Its receivers are gone: a status request gets no reply.
        mScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ScreensTest.assertLook(main, false);
        // Already destroyed, so tearDown must not destroy it again.
        mService = null;
    }

    @Test
    public void runningServiceAnswersTheStatusRequestOnResume() throws InterruptedException {
        ActivityMain main = startHeating();
        mScreen.pause().resume();
        // Right after resume the look is stopped until the reply is delivered.
        ScreensTest.assertLook(main, false);
        shadowOf(Looper.getMainLooper()).idle();
        ScreensTest.assertLook(main, true);
    }

    @Test
    public void watchdogStopsTheServiceWhenItsThreadIsHeldUp() throws InterruptedException {
        startHeating();
        ServiceMain service = mService.get();
        // Waits until the watchdog runnable is posted on its handler.
        waitFor(() -> service.mHandlerAuto.hasCallbacks(service.mRunnableAutoThreads));

        // Moves the clock 5 s ahead so the posted watchdog becomes due; the toast shows that it
        // ran.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getString(R.string.service_main_unable_to_run), ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** ServiceMain on four cores that does not start its work loop. */
    public static class ServiceMainFourCores extends ServiceMain {
        @Override
        int getNumberOfCores() {
            return 4;
        }

        @Override
        void serviceMain() {
            // Setting the flag at once means no work loop runs in this service.
            mbFlagExit = true;
        }
    }

    @Test
    public void threadCountFollowsCoresAndLevel() {
        // Both boxes off, so run sets only the thread count.
        ScreensTest.preferences().edit().putBoolean(AppCommon.PREFERENCE_CPU, false)
                .putBoolean(AppCommon.PREFERENCE_GPU, false).commit();
        ServiceController<ServiceMainFourCores> controller = Robolectric.buildService(ServiceMainFourCores.class).create();
        ServiceMainFourCores service = controller.get();

        // 4 cores give 4 * 4 * 2 = 32 threads: a quarter at Low, half at Middle or an unknown level.
        int[][] arrayLevelThreads = {{0, 8}, {1, 16}, {2, 32}, {7, 16}};
        // Each row is a stored level and the thread count expected for it.
        for (int[] levelThreads : arrayLevelThreads) {
            ScreensTest.preferences().edit().putInt(AppCommon.PREFERENCE_HEATING_TEMPERATURE, levelThreads[0]).commit();
            // run is called directly on the test thread after each new level is read.
            service.readPreferences();
            service.run();
            assertEquals(levelThreads[1], service.miMaxThreads);
        }
        controller.destroy();
    }
}
