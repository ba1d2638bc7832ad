/*
 * Sets up a game against a Bluetooth peer. The activity starts and binds the Bluetooth service,
 * and keeps the accept button disabled until the binding supplies the service and its message
 * channel. On launch it sends the peer a 10-byte setup message of seed, color and type, then opens
 * the game activity with the same values. While visible, the activity is registered with the
 * service. On destroy it releases the channel and stops the service unless a game was launched.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Random;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.services.BluetoothService;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameConfigurationActivity;

public class GameConfigurationActivityBluetooth  extends BaseGameConfigurationActivity
{
    private static final byte CHANNEL_ID = 2;
    private BluetoothService btService;
    private BluetoothService.MessageChannel messageChannel;
    private MenuItem acceptButton;
    /**
     * Cleared by launchGame so that onDestroy leaves the service running for the game activity.
     */
    private boolean shouldStop = true;
    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            btService = ((BluetoothService.BtBinder)service).getService();
            btService.registerActivity(GameConfigurationActivityBluetooth.class);
            messageChannel = btService.getChannel(CHANNEL_ID);
            // The menu may be built before or after the binding completes, so the button is
            // enabled here when it already exists.
            if(acceptButton != null) acceptButton.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            btService = null;
       }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(this, BluetoothService.class);
        // Starting the service as well as binding it keeps it alive after unbindService, until
        // stopSelf is called.
        startService(serviceIntent);
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean ret = super.onCreateOptionsMenu(menu);
        acceptButton = menu.findItem(R.id.accept_button);
        // Stays disabled until onServiceConnected enables it.
        if(btService == null) acceptButton.setEnabled(false);
        return ret;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if(btService != null) btService.registerActivity(GameConfigurationActivityBluetooth.class);
    }

    @Override
    protected void onStop()
    {
        if(btService != null) btService.unregisterActivity();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        if(btService != null) btService.unregisterChannel(CHANNEL_ID);
        if(btService != null && shouldStop) btService.stopSelf();
        unbindService(connection);
        super.onDestroy();
    }

    private static byte[] toByteArray(long value)
    {
        byte[] ret = new byte[8];
        // Fills the array from the last byte backwards, giving big-endian order: 0x0102 ends as
        // ret[6]=1 and ret[7]=2, with all higher bytes 0.
        for(int i = 7; i >= 0; --i) {
            ret[i] = (byte)(value & 0xFF);
            value >>>= 8;
        }
        return ret;
    }

    @Override
    protected void launchGame()
    {
        Random rand = new Random();
        long seed = rand.nextLong();
        byte[] seedBytes = toByteArray(seed);
        // color 0 means "pick at random": choose 1 or 2
        if(color == 0) color = rand.nextInt(2) + 1;

        // 8-byte big-endian seed, then color and game type
        byte[] encodedMessage = new byte[10];
        System.arraycopy(seedBytes, 0, encodedMessage, 0, 8);
        encodedMessage[8] = (byte)color;
        encodedMessage[9] = (byte)type;

        messageChannel.send(encodedMessage);
        Log.d("GameConfiguration", Long.toString(seed));
        startActivity(new Intent(this, GameActivityBluetooth.class)
            .putExtra("seed", seed).putExtra("game", type).putExtra("local_player_color", color != 1));
        // Must be set before finish() so that the resulting onDestroy does not stop the service.
        shouldStop = false;
        finish();
    }
}
