package com.ns.cnliuyuan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which stands in for the Android host: it opens the launcher
 * activity that the manifest names, then the activity that the splash asks for, and prints what the
 * main screen shows. It is an example, not a test: run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Launched " + splash.getClass().getSimpleName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RadioGroup level = main.findViewById(R.id.radioGroupHeatingTemperature);
        System.out.println("Screen: " + main.getClass().getSimpleName()
                + "\n  title: " + ((ActivityMain) main).getSupportActionBar().getTitle()
                + "\n  status text: \"" + ((TextView) main.findViewById(R.id.textViewStatus)).getText() + "\""
                + "\n  Start enabled: " + main.findViewById(R.id.buttonStart).isEnabled()
                + "\n  Stop enabled: " + main.findViewById(R.id.buttonStop).isEnabled()
                + "\n  CPU: " + ((CheckBox) main.findViewById(R.id.checkBoxCPU)).isChecked()
                + "\n  GPU: " + ((CheckBox) main.findViewById(R.id.checkBoxGPU)).isChecked()
                + "\n  level: " + ((RadioButton) main.findViewById(level.getCheckedRadioButtonId())).getText());
    }
}
