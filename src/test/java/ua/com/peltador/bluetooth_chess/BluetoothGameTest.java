/*
 * Plays Bluetooth games between two simulated phones inside one sandbox. setUp signs in
 * anonymously, grants the Bluetooth permissions, pairs two shadow devices and makes every bind
 * reach one BluetoothService object. The first test drives the connecting side and reads its
 * frames off a shadow socket. The others write frames into a socket accepted by the service's
 * server socket and check the screens that open. A frame is a type byte (2 for the set-up, 1 for a
 * move), an int length and the payload. Service threads run in real time, so waits alternate
 * looper idles with short sleeps.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import ua.com.peltador.bluetooth_chess.services.BluetoothService;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.DevicesListActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.GameActivityBluetooth;
import ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.GameConfigurationActivityBluetooth;
import ua.com.peltador.bluetooth_chess.ui.main.game.review.GameReviewActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.review.SavedGamesListActivity;
import ua.com.peltador.bluetooth_chess.ui.views.GameView;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Desk;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.SimpleMove;

@RunWith(AppTestRunner.class)
public class BluetoothGameTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothService service;
    private BluetoothDevice phoneA;
    private BluetoothDevice phoneB;

    @Before
    public void setUp() {
        // Idling right after the sign-in runs whatever it queued on the main looper before any
        // screen starts.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        // Grants the connect and scan runtime permissions to the application, so any check of them
        // sees them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        phoneA = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0A");
        shadowOf(phoneA).setName("Phone A");
        phoneB = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0B");
        shadowOf(phoneB).setName("Phone B");
        // A LinkedHashSet keeps the bonded devices in insertion order, which the list test relies
        // on: Phone B is expected in the second row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(phoneA, phoneB)));
        // The phone's one service: every screen that binds gets it.
        service = Robolectric.setupService(BluetoothService.class);
        // bindService for this component returns this service's own binder, so every screen shares
        // the object whose serverSocket field connectAndSendSetUp reads by reflection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        // Clears the FirebaseApp instances so none carries over into the next test.
        FirebaseApp.clearInstancesForTest();
    }

    // The phone that connects: device list, tap, set-up sent, its game as white, a move by taps sent.
    @Test
    public void connectingPhoneSendsSetUpAndItsMoves() throws Exception {
        DevicesListActivity list = Robolectric.setupActivity(DevicesListActivity.class);
        idle();
        RecyclerView devices = list.findViewById(R.id.devicesRecyclerView);
        layout(devices);
        // One row per bonded device; the second row shows the device name and its address on two
        // lines.
        assertEquals(2, devices.getChildCount());
        assertEquals("Phone B\n00:11:22:33:44:0B",
                ((TextView) devices.getChildAt(1).findViewById(R.id.deviceNameTextView)).getText().toString());

        // Tapping Phone B's row must start the configuration screen. A socket to Phone B, obtained
        // through the shadow device, must then already be connected, and its output sink is where
        // the app's writes are read from below.
        devices.getChildAt(1).performClick();
        Intent configIntent = nextStartedActivity();
        assertEquals(GameConfigurationActivityBluetooth.class.getName(), configIntent.getComponent().getClassName());
        BluetoothSocket socket = phoneB.createRfcommSocketToServiceRecord(UUID.randomUUID());
        assertTrue(socket.isConnected());

        GameConfigurationActivityBluetooth config =
                Robolectric.buildActivity(GameConfigurationActivityBluetooth.class, configIntent).setup().get();
        idle();
        ((RadioGroup) config.findViewById(R.id.typeGroup)).getChildAt(1).performClick(); // Chess960
        ((RadioGroup) config.findViewById(R.id.colorGroup)).getChildAt(1).performClick(); // white
        shadowOf(config).clickMenuItem(R.id.accept_button);
        // The set-up frame is type 2 with a 10-byte payload: an 8-byte seed, then the sender's
        // colour and the game type, both 1 after choosing white and Chess960.
        DataInputStream sent = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        assertEquals(2, sent.readByte());
        byte[] setUp = new byte[sent.readInt()];
        sent.readFully(setUp);
        assertEquals(10, setUp.length);
        long seed = ByteBuffer.wrap(setUp).getLong();
        assertEquals(1, setUp[8]);
        assertEquals(1, setUp[9]);

        // The game screen gets the same seed and type. local_player_color is false here, where
        // this side chose white, and the receiving side's test expects true.
        Intent gameIntent = nextStartedActivity();
        assertEquals(seed, gameIntent.getLongExtra("seed", 0));
        assertEquals(1, gameIntent.getIntExtra("game", -1));
        assertFalse(gameIntent.getBooleanExtra("local_player_color", true));
        GameActivityBluetooth game = Robolectric.buildActivity(GameActivityBluetooth.class, gameIntent).setup().get();
        idle();
        GameView board = game.getGameView();
        layout(board);
        tap(board, 12); // e2
        tap(board, 28); // e4
        // One tapped move is on the desk, and a type-1 frame whose payload equals toBytes of the
        // desk's first entry has gone out.
        assertEquals(1, board.getDesk().getMoveCount());
        assertEquals(1, sent.readByte());
        byte[] move = new byte[sent.readInt()];
        sent.readFully(move);
        assertArrayEquals(board.getDesk().getMoveScopes().get(0).getMove().toBytes(), move);
        assertEquals("e4", board.getDesk().getLastMoveNotation());
    }

    // The phone that is connected to: the set-up and a move arrive, its game opens with the same
    // position and the other colour and plays the move; a dropped connection is notified.
    @Test
    public void connectedPhoneOpensGameFromSetUpAndPlaysReceivedMoves() throws Exception {
        // Any seed does; the receiver must rebuild the same Chess960 start from it.
        long seed = 0x0123456789ABCDEFL;
        // The move frame is written right after the set-up and before the game screen is built;
        // the assertions below show it applied once the screen exists.
        DataOutputStream feed = connectAndSendSetUp(seed, 1, 1); // the sender plays white, Chess960
        byte[] e4 = new SimpleMove(12, 28, null).toBytes();
        feed.writeByte(1);
        feed.writeInt(e4.length);
        feed.write(e4);
        feed.flush();

        Intent gameIntent = nextStartedActivity();
        assertEquals(GameActivityBluetooth.class.getName(), gameIntent.getComponent().getClassName());
        assertEquals(seed, gameIntent.getLongExtra("seed", 0));
        assertEquals(1, gameIntent.getIntExtra("game", -1));
        assertTrue(gameIntent.getBooleanExtra("local_player_color", false));
        GameActivityBluetooth game = Robolectric.buildActivity(GameActivityBluetooth.class, gameIntent).setup().get();
        idle();
        Desk desk = game.getGameView().getDesk();
        // Matching getD against the start built from the same seed shows both phones hold the same
        // position.
        assertEquals(Desk.getRandomFisherStartPosition(seed).getD(), desk.getD());
        assertEquals(1, desk.getMoveCount());
        // Square 28 is e4, now holding the white pawn that the peer moved.
        assertEquals('P', desk.getFigure(28));
        assertEquals("e4", desk.getLastMoveNotation());

        // Closing the feed ends the socket's input. The loop then polls up to 300 times, 10 ms
        // apart, until a notification appears, and the first notification's tap intent must reopen
        // the game screen.
        feed.close();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 300 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(GameActivityBluetooth.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // A game saved from the test position is replayed from that position, with its log.
    @Test
    public void savedTestPositionGameIsReplayedFromItsStart() throws Exception {
        // A black sender with type 2 leaves this phone playing white from the test position; flush
        // pushes the set-up out, and the stream is not used again.
        connectAndSendSetUp(0, 0, 2).flush(); // the sender plays black, the test position
        GameView board = Robolectric.buildActivity(GameActivityBluetooth.class, nextStartedActivity()).setup().get()
                .getGameView();
        idle();
        layout(board);
        tap(board, 17); // b3
        tap(board, 57); // b8
        // Running the main looper after the mating move lets its queued work finish before the
        // menu and the saved games are opened.
        idle();

        // The first row of the saved-games list is taken as this game. Its review must log only
        // the mate and show the queen on b8 (square 57), so the replay starts from the test
        // position and not the classic one.
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        menu.findViewById(R.id.savedGamesButton).performClick();
        SavedGamesListActivity list = LocalGameTest.next(menu, SavedGamesListActivity.class);
        ((RecyclerView) list.findViewById(R.id.savedGamesList)).getLayoutManager().findViewByPosition(0).performClick();
        GameReviewActivity review = LocalGameTest.next(list, GameReviewActivity.class);
        assertEquals("1. Qb8#", LocalGameTest.log(review));
        assertEquals('Q', review.getGameView().getDesk().getFigure(57));
    }

    // Phone A connects to this phone and sends the set-up: seed, the sender's colour, game type.
    private DataOutputStream connectAndSendSetUp(long seed, int senderColour, int type) throws Exception {
        // Opening the device list is what this helper relies on to have the service's serverSocket
        // ready. That private field is read by reflection so a connection from Phone A can be
        // simulated.
        Robolectric.setupActivity(DevicesListActivity.class);
        idle();
        ShadowBluetoothServerSocket server = Shadow.extract(ReflectionHelpers.getField(service, "serverSocket"));
        // deviceConnected gives the server socket a socket from Phone A, and bytes written to its
        // input feeder are what the app reads as received.
        DataOutputStream feed = new DataOutputStream(shadowOf(server.deviceConnected(phoneA)).getInputStreamFeeder());
        feed.writeByte(2);
        feed.writeInt(10);
        feed.writeLong(seed);
        feed.writeByte(senderColour);
        feed.writeByte(type);
        return feed;
    }

    /**
     * Runs every task currently due on the paused main looper, leaving its clock where it is.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the service's threads and the main looper to start the next screen.
    private Intent nextStartedActivity() throws InterruptedException {
        // The service's threads work outside the looper, so up to 300 idle-and-sleep rounds of 10
        // ms (about 3 s) are tried before failing.
        for (int i = 0; i < 300; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    /**
     * Fixes the width at exactly 720 px and caps the height at 1280, then lays the view out at its
     * measured size for tap to use.
     */
    private static void layout(android.view.View view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Maps a square index to its cell's centre with rank 8 at the top. On a 720-px board, s is 90,
     * and square 12 (e2) gives x = 4.5 × 90 = 405 and y = (7 − 1 + 0.5) × 90 = 585.
     */
    private static void tap(GameView board, int square) {
        float s = board.getWidth() / 8f;
        float x = (square % 8 + 0.5f) * s, y = (7 - square / 8 + 0.5f) * s;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, both sent through dispatchTouchEvent, make one tap.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
