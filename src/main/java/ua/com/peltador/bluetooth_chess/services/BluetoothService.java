package ua.com.peltador.bluetooth_chess.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.utils.NotificationHelper;

/**
 * Keeps the one RFCOMM connection between two phones. It waits for a peer from its creation and
 * connects to a chosen device; the first connection made is kept. Messages travel on numbered
 * channels over that connection, each framed as [channel id][payload length int][payload].
 */
public class BluetoothService extends Service {
    private static final String TAG = "BluetoothService";
    private static final UUID APP_UUID = UUID.fromString("5f3c2a1e-8b7d-4e6f-9a0b-1c2d3e4f5a6b");

    public interface ConnectionListener {
        // initiated is true on the phone that connected, false on the one that accepted.
        void onConnected(BluetoothDevice device, boolean initiated);
    }

    public class BtBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * One channel of the connection. Received messages are handed to the listener on the main
     * thread; those that arrive while no listener is set are kept until one is.
     */
    public static class MessageChannel {
        private final BluetoothService service;
        private final byte id;
        private Listener listener;
        private final List<byte[]> pending = new ArrayList<>();

        public interface Listener {
            void onMessage(byte[] message);
        }

        MessageChannel(BluetoothService service, byte id) {
            this.service = service;
            this.id = id;
        }

        public void send(byte[] message) {
            service.send(id, message);
        }

        // Kept messages are delivered in a later main-thread pass, after the caller has finished
        // setting up.
        public void setListener(Listener listener) {
            this.listener = listener;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    while (MessageChannel.this.listener != null && !pending.isEmpty()) {
                        MessageChannel.this.listener.onMessage(pending.remove(0));
                    }
                }
            });
        }

        private void receive(byte[] message) {
            if (listener != null && pending.isEmpty()) listener.onMessage(message);
            else pending.add(message);
        }
    }

    private final IBinder binder = new BtBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Byte, MessageChannel> channels = new HashMap<>();
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    private DataOutputStream output;
    private ConnectionListener connectionListener;
    private Class<?> activityClass;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            serverSocket = BluetoothAdapter.getDefaultAdapter()
                    .listenUsingRfcommWithServiceRecord(getString(R.string.app_name), APP_UUID);
        } catch (IOException e) {
            Log.w(TAG, "listen failed", e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = serverSocket.accept();
                    connected(s, s.getRemoteDevice(), false);
                } catch (IOException e) {
                    Log.d(TAG, "accept ended", e);
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        closeQuietly(serverSocket);
        closeQuietly(socket);
        super.onDestroy();
    }

    public void connect(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(APP_UUID);
                    s.connect();
                    connected(s, device, true);
                } catch (IOException e) {
                    Log.w(TAG, "connect failed", e);
                }
            }
        }).start();
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public MessageChannel getChannel(byte id) {
        MessageChannel channel = channels.get(id);
        if (channel == null) {
            channel = new MessageChannel(this, id);
            channels.put(id, channel);
        }
        return channel;
    }

    public void unregisterChannel(byte id) {
        channels.remove(id);
    }

    public void registerActivity(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    public void unregisterActivity() {
        activityClass = null;
    }

    private synchronized void connected(final BluetoothSocket s, final BluetoothDevice device, final boolean initiated)
            throws IOException {
        if (socket != null) {
            s.close();
            return;
        }
        final DataInputStream input = new DataInputStream(s.getInputStream());
        output = new DataOutputStream(s.getOutputStream());
        socket = s;
        closeQuietly(serverSocket);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null) connectionListener.onConnected(device, initiated);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(s, input);
            }
        }).start();
    }

    private void read(BluetoothSocket s, DataInputStream input) {
        try {
            while (true) {
                final byte id = input.readByte();
                final byte[] message = new byte[input.readInt()];
                input.readFully(message);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getChannel(id).receive(message);
                    }
                });
            }
        } catch (IOException e) {
            Log.d(TAG, "connection lost", e);
        }
        synchronized (this) {
            closeQuietly(s);
            socket = null;
            output = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activityClass != null) {
                    new NotificationHelper(BluetoothService.this).createNotification(activityClass,
                            getString(R.string.bt_connection_lost_title), getString(R.string.bt_connection_lost_message));
                }
            }
        });
    }

    private synchronized void send(byte id, byte[] message) {
        if (output == null) return;
        try {
            output.writeByte(id);
            output.writeInt(message.length);
            output.write(message);
            output.flush();
        } catch (IOException e) {
            Log.w(TAG, "send failed", e);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.d(TAG, "close failed", e);
        }
    }
}
