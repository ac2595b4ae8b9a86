/*
 * Builds MainActivity through its create, start and resume steps under Robolectric and prints what
 * the first screen holds. It reports the application class, the login button's text and
 * visibility, the number of list rows, and the action and request code of the activity that launch
 * started for a result.
 */
package com.personal.ivanmakarychev.networkproximityapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with Robolectric as the host, and prints what the screen
 * shows. Its name keeps it out of the test run; start it with mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button loginButton = (Button)activity.findViewById(R.id.loginButton);
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recyclerView);
        // Takes the request started for a result during launch; MainActivityTest expects this to
        // be the VK sign-in request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("Application: " + activity.getApplication().getClass().getSimpleName());
        System.out.println("Login button: \"" + loginButton.getText() + "\", "
                + (loginButton.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("List rows: " + list.getAdapter().getItemCount());
        System.out.println("Started for result: " + request.intent.getAction() + ", request code " + request.requestCode);
    }
}
