/*
 * Drives the splash, main and About screens under Robolectric through their views, local
 * broadcasts and the shared preferences file, and checks what each screen shows or stores.
 * preferences() opens the file that the screens and the service share, so a test can seed values
 * before set-up and read back what a click wrote. idle() delivers what is already queued on the
 * main looper before each assert. assertLook holds the whole stopped or running look in one place,
 * and ServiceMainTest reuses it. Most tests that build ActivityMain end by pausing its controller.
 */
package com.ns.cnliuyuan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ns.cnliuyuan.libs.SQZInterfaceMessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The name is the app's package, the same name SQZService derives from the package of
     * ServiceMain, so seeded values reach the screens and the service alike.
     */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ns.cnliuyuan", Context.MODE_PRIVATE);
    }

    /**
     * Runs only tasks already due and does not move the clock, so a delayed post needs idleFor
     * instead, as in the splash test.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the stopped or the running look of the main screen. */
    static void assertLook(ActivityMain main, boolean bRunning) {
        // The colors are full ARGB ints with an opaque alpha, so they compare exactly with
        // ColorDrawable.getColor.
        int iColor = bRunning ? 0xFFFF6347 : 0xFFA9A9A9;
        assertEquals(iColor, ((ColorDrawable) main.findViewById(R.id.linearLayoutBackground).getBackground()).getColor());
        assertEquals(iColor, ((ColorDrawable) main.findViewById(R.id.imageViewStatus).getBackground()).getColor());
        // The stopped look has an empty status text, not a hidden one.
        assertEquals(bRunning ? main.getString(R.string.activity_main_heating) : "",
                ((TextView) main.findViewById(R.id.textViewStatus)).getText().toString());
        // Start and Stop are always in opposite states, so one flag checks both buttons.
        assertEquals(!bRunning, main.findViewById(R.id.buttonStart).isEnabled());
        assertEquals(bRunning, main.findViewById(R.id.buttonStop).isEnabled());
    }

    @Test
    public void splashOpensMainScreenAndFinishesWithIt() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The stand-in ad fails to load, so the first check, 200 ms after set-up, moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The splash starts the main screen for a result, which is why the next step hands a
        // result back instead of finishing the splash directly.
        Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());

        // A cancelled result with no data is enough to make the splash finish.
        shadowOf(splash).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenAsksStatusAndShowsTheServiceReplies() {
        // A one-element array lets the anonymous receiver change the count, as it can only capture
        // effectively final locals.
        int[] iAsked = {0};
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                iAsked[0]++;
            }
        };
        // Registered before set-up, so the request that the screen sends while starting is
        // counted.
        localBroadcastManager.registerReceiver(receiver, new IntentFilter(AppCommon.LOCAL_MESSAGE_SERVICE_GET_STATUS));
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // LocalBroadcastManager delivers through a main-looper handler, so nothing arrives until
        // this idle.
        idle();
        // Unregistered before the replies below, so the count holds only the screen's own request:
        // exactly 1.
        localBroadcastManager.unregisterReceiver(receiver);
        assertEquals(1, iAsked[0]);
        assertLook(controller.get(), false);

        // No service runs here; the test sends the replies itself, and the look follows each one.
        localBroadcastManager.sendBroadcast(new Intent(AppCommon.LOCAL_MESSAGE_SERVICE_STATUS_RUNNING));
        idle();
        assertLook(controller.get(), true);

        localBroadcastManager.sendBroadcast(new Intent(AppCommon.LOCAL_MESSAGE_SERVICE_STATUS_STOPPED));
        idle();
        assertLook(controller.get(), false);
        controller.pause();
    }

    @Test
    public void checkBoxesAreRestoredAndSaved() {
        // Only the CPU key is seeded; the GPU key is absent, so the GPU box shows its unseeded
        // state, checked.
        preferences().edit().putBoolean(AppCommon.PREFERENCE_CPU, false).commit();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        CheckBox checkBoxCPU = controller.get().findViewById(R.id.checkBoxCPU);
        CheckBox checkBoxGPU = controller.get().findViewById(R.id.checkBoxGPU);
        assertFalse(checkBoxCPU.isChecked());
        assertTrue(checkBoxGPU.isChecked());

        // Each click toggles a box and writes it at once; the values are read back without pausing
        // the screen.
        checkBoxCPU.performClick();
        checkBoxGPU.performClick();
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the assert.
        assertTrue(preferences().getBoolean(AppCommon.PREFERENCE_CPU, false));
        assertFalse(preferences().getBoolean(AppCommon.PREFERENCE_GPU, true));
        controller.pause();
    }

    @Test
    public void heatingLevelIsRestoredAndSaved() {
        // Level 0 shows Low; the click on High stores 2, and the default of -1 makes a missing
        // write fail.
        preferences().edit().putInt(AppCommon.PREFERENCE_HEATING_TEMPERATURE, 0).commit();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        assertTrue(((RadioButton) controller.get().findViewById(R.id.radioButtonLow)).isChecked());
        controller.get().findViewById(R.id.radioButtonHigh).performClick();
        assertEquals(2, preferences().getInt(AppCommon.PREFERENCE_HEATING_TEMPERATURE, -1));
        controller.pause();

        // An unknown stored level shows Middle.
        preferences().edit().putInt(AppCommon.PREFERENCE_HEATING_TEMPERATURE, 7).commit();
        // A fresh screen reads 7, which matches no button.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        assertTrue(((RadioButton) controller.get().findViewById(R.id.radioButtonMiddle)).isChecked());
        controller.pause();
    }

    @Test
    public void aboutButtonOpensTheAboutScreen() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        controller.get().findViewById(R.id.buttonAbout).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), intent.getComponent().getClassName());

        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, intent).setup().get();
        assertEquals(about.getString(R.string.about_text), ((TextView) about.findViewById(R.id.textViewAbout)).getText().toString());
        controller.pause();
    }

    @Test
    public void adPlaceholderShowsTheAddressWhenNoStoreOrBrowserOpens() {
        // Makes starting an activity fail when nothing resolves its intent, so the placeholder
        // click cannot open a store or a browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        View placeholder = controller.get().findViewById(R.id.linearLayoutAdNotLoaded);
        // The banner's load reports a failure, so the placeholder is shown.
        assertEquals(View.VISIBLE, placeholder.getVisibility());

        placeholder.performClick();
        assertEquals("http://www.vendor.example", ShadowToast.getTextOfLatestToast());

        // Each resume builds a new banner; the frame holds only the latest one.
        controller.pause().resume();
        // After one pause and resume there has been a second banner, yet the frame still holds a
        // single child.
        FrameLayout frameLayoutAd = controller.get().findViewById(R.id.frameLayoutAd);
        assertEquals(1, frameLayoutAd.getChildCount());
        controller.pause();
    }

    /** ActivityMain with a handler for what 5 that counts its messages. */
    public static class ActivityMainCounting extends ActivityMain {
        /**
         * Counts handled messages on the main looper.
         */
        int miHandled;

        @Override
        protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
            HashMap<Integer, SQZInterfaceMessageHandler> hashMap = new HashMap<>();
            // A map with only what 5, so any other what has no handler.
            hashMap.put(5, message -> miHandled++);
            return hashMap;
        }
    }

    @Test
    public void baseActivityHelpers() {
        // Three cases: an empty string, a non-numeric string and a numeric string.
        preferences().edit().putString("empty", "").putString("word", "abc").putString("number", "7").commit();
        ActivityController<ActivityMainCounting> controller = Robolectric.buildActivity(ActivityMainCounting.class).setup();
        ActivityMainCounting main = controller.get();

        // An empty stored string counts as missing and gives the default.
        assertEquals("5", main.safeGetString("empty", "5"));
        assertEquals("abc", main.safeGetString("word", "5"));
        // Parses the stored string: "7" gives 7.
        assertEquals(7, main.safeGetInt("number", "3"));
        // "abc" does not parse, so the default "3" is parsed instead, giving 3.
        assertEquals(3, main.safeGetInt("word", "3"));
        // Neither "abc" nor the default "x" parses, so the result is 0.
        assertEquals(0, main.safeGetInt("word", "x"));

        // Queued repeats of one what are dropped once it is handled; a what with no handler is ignored.
        main.sendHandlerCommand(5);
        // Three messages with what 5 are queued before any runs.
        main.sendHandlerCommand(5);
        main.sendHandlerCommand(5);
        // What 6 has no handler in the map.
        main.sendHandlerCommand(6);
        idle();
        // One of the three messages with what 5 is handled, and nothing for 6.
        assertEquals(1, main.miHandled);
        controller.pause();
    }
}
