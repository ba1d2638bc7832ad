package ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.services.BluetoothService;
import ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.adapters.DevicesAdapter;

/**
 * Lists bonded and found devices. A tap connects to one, and this phone then configures the game;
 * a phone that is connected to waits for the set-up message on channel 2 and opens the game.
 */
public class DevicesListActivity extends AppCompatActivity
        implements DevicesAdapter.DeviceClickListener, BluetoothService.ConnectionListener {
    private static final byte CHANNEL_ID = 2;
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private DevicesAdapter devicesAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothService btService;
    private boolean bound;
    private boolean shouldStop = true;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (!devices.contains(device)) {
                devices.add(device);
                devicesAdapter.notifyItemInserted(devices.size() - 1);
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            btService = ((BluetoothService.BtBinder) service).getService();
            btService.setConnectionListener(DevicesListActivity.this);
            btService.registerActivity(DevicesListActivity.class);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            btService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_list);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        devicesAdapter = new DevicesAdapter(this, devices, this);
        RecyclerView recyclerView = findViewById(R.id.devicesRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(devicesAdapter);
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        if (permissionsGranted()) start();
        else ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsGranted()) start();
        else finish();
    }

    private boolean permissionsGranted() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void start() {
        devices.addAll(bluetoothAdapter.getBondedDevices());
        devicesAdapter.notifyDataSetChanged();
        findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bluetoothAdapter.startDiscovery();
            }
        });
        // Started as well as bound, so the service outlives this screen when the game goes on.
        Intent serviceIntent = new Intent(this, BluetoothService.class);
        startService(serviceIntent);
        bound = bindService(serviceIntent, connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDeviceClick(BluetoothDevice device) {
        if (btService == null) return;
        bluetoothAdapter.cancelDiscovery();
        btService.connect(device);
    }

    @Override
    public void onConnected(BluetoothDevice device, boolean initiated) {
        if (initiated) {
            shouldStop = false;
            startActivity(new Intent(this, GameConfigurationActivityBluetooth.class));
            finish();
            return;
        }
        Toast.makeText(this, getString(R.string.bt_connected_waiting, device.getName()), Toast.LENGTH_LONG).show();
        btService.getChannel(CHANNEL_ID).setListener(new BluetoothService.MessageChannel.Listener() {
            @Override
            public void onMessage(byte[] message) {
                // 8-byte big-endian seed, then the sender's colour and the game type; this side
                // plays the other colour.
                btService.unregisterChannel(CHANNEL_ID);
                shouldStop = false;
                startActivity(new Intent(DevicesListActivity.this, GameActivityBluetooth.class)
                        .putExtra("seed", ByteBuffer.wrap(message).getLong())
                        .putExtra("game", (int) message[9])
                        .putExtra("local_player_color", message[8] == 1));
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (btService != null) btService.registerActivity(DevicesListActivity.class);
    }

    @Override
    protected void onStop() {
        if (btService != null) btService.unregisterActivity();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(foundReceiver);
        if (btService != null) {
            btService.setConnectionListener(null);
            if (shouldStop) btService.stopSelf();
        }
        if (bound) unbindService(connection);
        super.onDestroy();
    }
}
