/*
 * Logs in to VK, then renames the local Bluetooth adapter to "npa" followed by the VK user id,
 * makes the device discoverable and keeps discovery running, so that nearby devices using the same
 * naming scheme are found by name. Each found name that matches the pattern is stripped to an id
 * and looked up once through the VK users API. The result is appended to personList, which backs
 * the RecyclerView adapter. A successful login in onActivityResult triggers setUpBluetooth, which
 * registers the receivers. The lifecycle methods and the receivers share the active flag and the
 * turningOn guard. cleanup and onDestroy restore the adapter's old name, and turn Bluetooth off
 * again if it was off at setup.
 */
package com.personal.ivanmakarychev.networkproximityapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.personal.ivanmakarychev.networkproximityapp.model.Person;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final int REQUEST_ENABLE_BT_DISCOVERABLE = 1;
    private static final String PREFIX = "npa";

    /**
     * Device names that count as user ids are "npa" followed by one or more digits, matched
     * against the whole string. For example "npa12345" matches, while "npa" and "npaX1" do not.
     */
    private final Pattern USER_ID_PATTERN = Pattern.compile(PREFIX + "\\d+");

    /**
     * True while a discoverable request is pending. Callers use compareAndSet(false, true), so no
     * second request starts until ScanModeReceiver sees discoverable mode or onActivityResult sees
     * a cancel.
     */
    private final AtomicBoolean turningOn = new AtomicBoolean(false);
    private final List<Person> personList = new ArrayList<>();

    /**
     * Names already looked up, so a device that is reported again in later discovery rounds is
     * added only once.
     */
    private final Set<String> alreadyAddedDeviceNameSet = new HashSet<>();

    private PersonListAdapter personListAdapter;

    /**
     * True between onResume and onPause. The receivers read it to decide whether to restart
     * discovery or ask for discoverability again.
     */
    private volatile boolean active = false;

    /**
     * Captured in setUpBluetooth so that cleanup and onDestroy can restore the adapter's prior
     * power state and name.
     */
    private boolean wasBluetoothOriginallyEnabled;
    private BluetoothAdapter bluetoothAdapter;
    private String oldName;

    private VKAccessToken token;
    private String userId;

    private Button loginButton;

    /**
     * Keeps token and userId in step with the VK session. A lost token shows the login error and
     * restores Bluetooth. A new token renames the adapter at once if it is on.
     */
    private final VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(@Nullable VKAccessToken oldToken, @Nullable VKAccessToken newToken) {
            MainActivity.this.token = newToken;
            if (newToken == null) {
                showErrorAndCleanup("Пожалуйста, авторизуйтесь");
            } else {
                userId = newToken.userId;
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.setName(PREFIX + userId);
                }
            }
        }
    };

    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                Log.i(TAG, "Found Bluetooth device " + deviceName);
                if (isValidUserId(deviceName)) {
                    if (!alreadyAddedDeviceNameSet.contains(deviceName)) {
                        alreadyAddedDeviceNameSet.add(deviceName);
                        // Strips the prefix before the lookup, so "npa12345" becomes "12345".
                        addPerson(deviceName.substring(PREFIX.length()));
                    } else {
                        Log.i(TAG, deviceName + " already added");
                    }
                } else {
                    Log.i(TAG, deviceName + " is not a valid userId");
                }
            }
        }
    };

    private final BroadcastReceiver discoverableReceiver = new ScanModeReceiver();

    private final BroadcastReceiver btStateOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default -145 matches neither branch, so an intent without a state is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -145);
            if (state == BluetoothAdapter.STATE_ON) {
                // Naming and discovery have to wait until the adapter is on. This uses the current
                // userId.
                setDeviceNameAndStartDiscovery(PREFIX + userId);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                Log.i(TAG, "Bluetooth is off");
            }
        }
    };

    /**
     * Each discovery round ends with this broadcast. Restarting here keeps scanning continuous
     * while the activity is in the foreground. After onPause the chain stops, and onResume starts
     * it again.
     */
    private final BroadcastReceiver btStopDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Discovery stopped");
            if (active) {
                if (bluetoothAdapter.startDiscovery()) {
                    Log.i(TAG, "Discovery started");
                } else {
                    Log.i(TAG, "Discovery not started");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupRecyclerView();
        loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new LoginButtonListener(this));
        // Runs after loginButton is assigned, because the login result callback hides that button.
        initVK();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // When the VK SDK does not claim the result, it is handled as the answer to the
        // discoverable request.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            public void onResult(VKAccessToken res) {
                Log.i(TAG, "VK authorized");
                loginButton.setVisibility(View.INVISIBLE);
                token = res;
                userId = token.userId;
                Log.i(TAG, "User ID = " + userId);
                setUpBluetooth(PREFIX + userId);
            }

            public void onError(VKError error) {
                Log.e(TAG, "VK login failed: " + error.errorMessage);
                showErrorAndCleanup("Не удалось авторизоваться. Для продолжения работы необходимо авторизоваться");
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case REQUEST_ENABLE_BT_DISCOVERABLE:
                    // Clearing turningOn lets a later onResume or scan-mode change ask again.
                    if (resultCode == RESULT_CANCELED) {
                        turningOn.set(false);
                        showErrorAndCleanup("Bluetooth должен быть включен для продолжения работы");
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // bluetoothAdapter stays null until setUpBluetooth runs after a successful login, so
        // nothing happens here before that.
        if (bluetoothAdapter != null) {
            final int state = bluetoothAdapter.getState();
            // While Bluetooth is off, the discoverable request also turns it on. Naming and
            // discovery are then left to btStateOnReceiver when STATE_ON arrives.
            if ((state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) && turningOn.compareAndSet(false, true)) {
                Log.i(TAG, "From onResume: Bluetooth was off");
                enableDiscoverable();
            } else {

                final int scanMode = bluetoothAdapter.getScanMode();
                // Only SCAN_MODE_CONNECTABLE_DISCOVERABLE is accepted; the other modes trigger a
                // new request unless one is pending. Discovery is started in either case.
                if ((scanMode == BluetoothAdapter.SCAN_MODE_NONE || scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) && turningOn.compareAndSet(false, true)) {
                    Log.i(TAG, "From onResume: discoverable was off");
                    enableDiscoverable();
                }
                setDeviceNameAndStartDiscovery(PREFIX + userId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the receivers from restarting discovery or prompting for discoverability while the
        // activity is paused.
        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receivers are registered only when setUpBluetooth found an adapter, so they are
        // unregistered under the same condition.
        if (bluetoothAdapter != null) {
            unregisterReceiver(btReceiver);
            unregisterReceiver(discoverableReceiver);
            unregisterReceiver(btStateOnReceiver);
            unregisterReceiver(btStopDiscoveryReceiver);
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.setName(oldName);
            if (!wasBluetoothOriginallyEnabled) {
                bluetoothAdapter.disable();
            }
        }
        vkAccessTokenTracker.stopTracking();
        Log.i(TAG, "onDestroy");
    }

    /**
     * Requests a single user with the career and photo_200 fields, and uses the first element of
     * the response array. The person is appended only if fromJson returns true, and the adapter is
     * told the index: with 3 people listed, the new one goes to position 3. Errors are only
     * logged.
     */
    private void addPerson(String personId) {
        VKRequest rq = VKApi.users().get(VKParameters.from("user_ids", personId, "fields", "career,photo_200"));
        rq.executeWithListener(new VKRequest.VKRequestListener() {
            public void onComplete(VKResponse response) {
                try {
                    JSONObject personJson = response.json
                            .getJSONArray("response").getJSONObject(0);
                    Log.i(TAG, personJson.toString());
                    Person p = new Person();
                    if (p.fromJson(personJson)) {
                        final int position = personList.size();
                        personList.add(p);
                        personListAdapter.notifyItemInserted(position);
                        Log.i(TAG, "Person " + p.getName() + " added to position " + position);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error in VK response", e);
                }
            }

            public void onError(VKError error) {
                Log.e(TAG, "Load from VK failed: " + error.errorMessage);
            }
        });
    }

    private void setupRecyclerView() {
        final RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is given personList itself, so addPerson's appends together with
        // notifyItemInserted are what the list shows.
        personListAdapter = new PersonListAdapter(personList);
        recyclerView.setAdapter(personListAdapter);
    }

    private void enableDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks for 3600 seconds, that is one hour, of discoverability.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
        startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT_DISCOVERABLE);
        Log.i(TAG, "enableDiscoverable");
    }

    /**
     * Records the name and power state before changing them. If Bluetooth is already on, it names
     * the adapter and starts discovery now; otherwise btStateOnReceiver does this on STATE_ON.
     * Discoverability is requested unless a request is pending.
     */
    private void setUpBluetooth(String deviceName) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.i(TAG, "Bluetooth not supported");
            showErrorAndCleanup("Ваш девайс не поддерживает Bluetooth. Дальнейшая работа невозможна");
        } else {
            oldName = bluetoothAdapter.getName();
            // Register for broadcasts when a device is discovered
            registerReceiver(btReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            // Register for state broadcasts
            registerReceiver(btStateOnReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            // Register for discovery finished broadcasts
            registerReceiver(btStopDiscoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

            wasBluetoothOriginallyEnabled = bluetoothAdapter.isEnabled();

            if (wasBluetoothOriginallyEnabled) {
                Log.i(TAG, "Bluetooth already enabled");
                setDeviceNameAndStartDiscovery(deviceName);
            }
            if (turningOn.compareAndSet(false, true)) {
                Log.i(TAG, "From setUpBluetooth: need to enable discoverable");
                enableDiscoverable();
            }

            Log.i(TAG, "Bluetooth set up");
            registerReceiver(discoverableReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        }
    }

    private void setDeviceNameAndStartDiscovery(String deviceName) {
        // The name is set before discovery starts, so peers scanning for names see the prefixed
        // id.
        bluetoothAdapter.setName(deviceName);
        Log.i(TAG, "Set device name: " + deviceName);

        if (!bluetoothAdapter.startDiscovery()) {
            Log.i(TAG, "Failed to start discovery");
        } else {
            Log.i(TAG, "Discovery started");
        }
    }

    private void initVK() {
        vkAccessTokenTracker.startTracking();
        VKSdk.login(this);
    }

    private void showError(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Restores the adapter but leaves the receivers registered. It shows the login button so the
     * user can retry through LoginButtonListener.
     */
    private void cleanup() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.setName(oldName);
            if (!wasBluetoothOriginallyEnabled) {
                bluetoothAdapter.disable();
            }
        }
        loginButton.setVisibility(View.VISIBLE);
    }

    private void showErrorAndCleanup(String msg) {
        showError(msg);
        cleanup();
    }

    private boolean isValidUserId(String id) {
        // Null names are rejected before matching, since a found device may report no name.
        return id != null && USER_ID_PATTERN.matcher(id).matches();
    }

    // When the device leaves discoverable mode while the activity is active,
    // asks the user to enable discoverable mode again.
    private class ScanModeReceiver extends BroadcastReceiver {

        /**
         * Scan mode from the previous broadcast, used to detect when discoverable mode is left.
         */
        private volatile int previousScanMode = 0;

        @SuppressWarnings("ResourceType")
        @Override
        public void onReceive(Context context, Intent intent) {
            final int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -143);
            // Fires when the previous mode was discoverable, i.e. on leaving it. For example,
            // going from discoverable to connectable while active asks the user again.
            if (active &&
                    previousScanMode ==
                            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE &&
                    turningOn.compareAndSet(false, true)) {
                Log.i(TAG, "Need to enable discoverable");
                enableDiscoverable();
            }
            // Reaching discoverable mode ends the pending request, whether it came from here or
            // from elsewhere.
            if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                turningOn.set(false);
                Log.i(TAG, "Discoverable enabled");
            }
            previousScanMode = scanMode;
        }
    }

    /**
     * Each click starts VK login again; the result comes back through
     * MainActivity.onActivityResult.
     */
    private static class LoginButtonListener implements View.OnClickListener {

        private Activity activity;

        LoginButtonListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            VKSdk.login(activity);
        }
    }
}
