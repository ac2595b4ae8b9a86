/*
 * Drives MainActivity under Robolectric through sign-in, Bluetooth set-up, device discovery and
 * teardown, checking the screen, the shadow Bluetooth adapter and the toasts. Sign-in and the
 * discoverable prompt come as requests started for a result, which the helpers answer with
 * receiveResult. Bluetooth events come as broadcasts, delivered at once by idling the main looper.
 * The found-device tests rely on the file named by the vk.users property holding profiles for user
 * ids 1 and 2, since the VKRequest stub answers from it.
 */
package com.personal.ivanmakarychev.networkproximityapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.personal.ivanmakarychev.networkproximityapp.model.Person;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The adapter's name before the app touches it; tests expect it back whenever the app lets go
     * of the adapter.
     */
    private static final String OWN_NAME = "My phone";

    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Gives each found() call its own address: the first is 00:11:22:33:44:00, the next ends in
     * 01, even when both use the same name.
     */
    private int devices;

    @Before
    public void start() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Set before the activity is built, so this is the name the app records and later
        // restores.
        adapter.setName(OWN_NAME);
        // setup() runs create, start and resume, so every test begins with the sign-in request
        // already pending.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        // destroyStopsAllButKeepsAdapterThatWasOn destroys the activity itself, so only a live
        // activity is destroyed here.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    @Test
    public void startShowsLoginButtonAndEmptyListAndAsksForSignIn() {
        assertTrue(activity.getApplication() instanceof NPApplication);
        assertEquals(View.VISIBLE, loginButton().getVisibility());
        assertEquals(activity.getString(R.string.login), loginButton().getText().toString());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(VKSdk.ACTION_LOGIN, nextRequest().intent.getAction());
    }

    /**
     * With the adapter already on, sign-in alone must rename it to npa plus the user id, here
     * npa1, start discovery and ask once for discoverable mode.
     */
    @Test
    public void signInHidesLoginButtonAndSetsUpEnabledBluetooth() {
        adapter.enable();
        signIn("1");
        assertEquals(View.INVISIBLE, loginButton().getVisibility());
        assertEquals("npa1", adapter.getName());
        assertTrue(adapter.isDiscovering());
        takePrompt();
    }

    @Test
    public void loginButtonAsksAgainAndFailedSignInShowsIt() {
        signIn("1");
        // The prompt is taken first so that the next request is the one the click starts.
        takePrompt();
        loginButton().performClick();
        shadowOf(activity).receiveResult(nextRequest().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Не удалось авторизоваться. Для продолжения работы необходимо авторизоваться",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, loginButton().getVisibility());
    }

    @Test
    public void setUpWithoutAdapterToasts() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        signIn("1");
        assertEquals("Ваш девайс не поддерживает Bluetooth. Дальнейшая работа невозможна",
                ShadowToast.getTextOfLatestToast());
        assertNull(nextRequest());
    }

    /**
     * The adapter is off at sign-in; a state change without EXTRA_STATE must change nothing, and
     * only STATE_ON renames and starts discovery.
     */
    @Test
    public void disabledAdapterIsRenamedOnlyOnStateOn() {
        signIn("1");
        takePrompt();
        adapter.enable();
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(OWN_NAME, adapter.getName());
        assertFalse(adapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("npa1", adapter.getName());
        assertTrue(adapter.isDiscovering());
    }

    /**
     * The adapter is turned on and renamed after sign-in, as accepting the prompt would do;
     * cancelling must restore OWN_NAME and turn it off, since it was off before.
     */
    @Test
    public void cancelledPromptRestoresNameAndTurnsOffAdapterThatWasOff() {
        signIn("1");
        adapter.enable();
        adapter.setName("npa1");
        shadowOf(activity).receiveResult(takePrompt().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth должен быть включен для продолжения работы", ShadowToast.getTextOfLatestToast());
        assertEquals(OWN_NAME, adapter.getName());
        assertFalse(adapter.isEnabled());
        assertEquals(View.VISIBLE, loginButton().getVisibility());
    }

    /**
     * Own id 3; the two npa1 devices have different addresses yet must give one row, in the order
     * found.
     */
    @Test
    public void foundDevicesAddTheirVkProfilesOnce() {
        signIn("3");
        found("npa1");
        found("npa1");
        found("npa2");
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Иван Петров", rowText(0, R.id.name));
        assertEquals("Лаборатория, Инженер", rowText(0, R.id.career));
        assertEquals("Анна Смирнова", rowText(1, R.id.name));
    }

    @Test
    public void foundDevicesWithOtherNamesOrUnknownIdsAddNoRow() throws Exception {
        signIn("2");
        // A bare prefix, leading or trailing text, no name, and an id with no profile in the file
        // must all add no row.
        for (String name : new String[] {"npa", "npa12x", "xnpa1", null, "npa999"}) {
            found(name);
        }
        assertEquals(0, list().getAdapter().getItemCount());
        // With neither first nor last name, the name trims to empty, so the profile is rejected.
        assertFalse(new Person().fromJson(new JSONObject("{\"id\": 3}")));
    }

    @Test
    public void discoveryFinishedRestartsOnlyInFront() {
        adapter.enable();
        signIn("1");
        adapter.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(adapter.isDiscovering());
        controller.pause();
        adapter.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(adapter.isDiscovering());
    }

    /**
     * Expected: a discoverable broadcast settles the ask, leaving that mode while resumed asks
     * again, resume asks too, and leaving while a prompt is still unanswered or while paused asks
     * nothing.
     */
    @Test
    public void leavingDiscoverableInFrontAsksOncePerPendingAsk() {
        adapter.enable();
        signIn("1");
        takePrompt();
        scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        takePrompt();
        scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        controller.pause().resume();
        takePrompt();
        scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        assertNull(nextRequest());
        scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        controller.pause();
        scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        assertNull(nextRequest());
    }

    @Test
    public void resumeAsksForDiscoverableAndRestartsDiscovery() {
        adapter.enable();
        signIn("1");
        takePrompt();
        scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // Name and discovery are undone by hand so the assertions show that resume itself renames
        // and restarts discovery.
        adapter.setName(OWN_NAME);
        adapter.cancelDiscovery();
        controller.pause().resume();
        takePrompt();
        assertEquals("npa1", adapter.getName());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void lostTokenCleansUpAndNewTokenRenames() {
        adapter.enable();
        signIn("1");
        takePrompt();
        // Logging out clears the current token, which the activity must notice: toast, OWN_NAME
        // back, button shown; signing in again as user 2 gives npa2.
        VKSdk.logout();
        assertEquals("Пожалуйста, авторизуйтесь", ShadowToast.getTextOfLatestToast());
        assertEquals(OWN_NAME, adapter.getName());
        assertEquals(View.VISIBLE, loginButton().getVisibility());
        loginButton().performClick();
        signIn("2");
        assertEquals("npa2", adapter.getName());
    }

    /**
     * After full teardown the adapter stays on as it was before, no receiver remains on the
     * application, and a later logout must produce no toast.
     */
    @Test
    public void destroyStopsAllButKeepsAdapterThatWasOn() {
        adapter.enable();
        signIn("1");
        controller.pause().stop().destroy();
        assertEquals(OWN_NAME, adapter.getName());
        assertFalse(adapter.isDiscovering());
        assertTrue(adapter.isEnabled());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        VKSdk.logout();
        assertNull(ShadowToast.getLatestToast());
    }

    private Button loginButton() {
        return (Button)activity.findViewById(R.id.loginButton);
    }

    private RecyclerView list() {
        return (RecyclerView)activity.findViewById(R.id.recyclerView);
    }

    private String rowText(int position, int viewId) {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out row.
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        return ((TextView)row.findViewById(viewId)).getText().toString();
    }

    private ShadowActivity.IntentForResult nextRequest() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void signIn(String userId) {
        // Whatever request is next gets a successful result, so it must be the sign-in request;
        // the VKSdk stub turns the user id into a token.
        shadowOf(activity).receiveResult(nextRequest().intent, Activity.RESULT_OK, new Intent().putExtra(VKSdk.EXTRA_USER_ID, userId));
    }

    /** Takes the one pending request, which must be the discoverable prompt. */
    private ShadowActivity.IntentForResult takePrompt() {
        ShadowActivity.IntentForResult prompt = nextRequest();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, prompt.intent.getAction());
        assertEquals(1, prompt.requestCode);
        assertEquals(3600, prompt.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // Nothing else may be pending, so a duplicated prompt fails here.
        assertNull(nextRequest());
        return prompt;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Receivers run on the main looper; idling it delivers the broadcast before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scanMode(int mode) {
        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED).putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, mode));
    }

    private void found(String name) {
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", devices++));
        shadowOf(device).setName(name);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
}
