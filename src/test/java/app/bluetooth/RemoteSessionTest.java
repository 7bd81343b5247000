/*
 * Runs the connection link over loopback. A NetworkServer peer connects to a ConnectionManager
 * waiting on its port, and the tests check the echo handshake, a file transfer into the sync
 * folder, a scan that finds a BluetoothClient on another port, and that a bonded device whose
 * socket fails is not reported connected. Peer events reach peerEvents as CopyProgress objects
 * through a main-looper Handler, and tests poll them with await. tearDown shuts the peer down and
 * resets the manager to stage 0.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.evvinia.lib.shelfapps.DeviceSyncTest;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.FileHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** ConnectionManager waiting on 8961+shelf type, a NetworkServer peer connecting over loopback. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {
    private final List<CopyProgress> peerEvents = new CopyOnWriteArrayList<>();
    private NetworkServer peer;
    private final Handler peerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) { peerEvents.add((CopyProgress) m.obj); }
    };

    @BeforeClass
    public static void holdPorts() throws Exception {
        // the link's ports (8961-8970) are the machine's: one test class at a time holds them
        DeviceSyncTest.holdPorts();
    }

    @After
    public void tearDown() {
        if (peer != null)
            peer.shutdown(true);
        ConnectionManager.moveToStageAndReset(0, true);
    }

    /**
     * Up to 150 polls of 50 ms, about 7.5 seconds, idling the main looper each time so the peer's
     * posted messages reach peerEvents.
     */
    private static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        return condition.getAsBoolean();
    }

    /**
     * Returns the first event with code 14006 whose text starts with prefix, or null while none
     * has arrived.
     */
    private String peerText(String prefix) {
        for (CopyProgress e : peerEvents)
            if (e.code == 14006 && e.text.startsWith(prefix))
                return e.text;
        return null;
    }

    private int connectPeerToWaitingManager() {
        // With shelf type 1 the manager waits on 8961 + 1 = 8962, as the assert below checks.
        NetworkSettings.shelfType = 1;
        ConnectionManager.init(RuntimeEnvironment.getApplication(), 1);
        ConnectionManager.overrideAddress = "127.0.0.1";
        ConnectionManager.method = 1;
        ConnectionManager.moveToStageAndReset(4, true);
        int port = ConnectionManager.getPort();
        assertEquals(8962, port);
        peer = new NetworkServer(peerHandler, "127.0.0.1", port);
        // startSession can fail while the manager's port is not ready; it is retried up to 20
        // times, each waiting until the peer runs or its worker thread is gone.
        for (int i = 0; i < 20 && !peer.isRunning(); i++) {
            peer.startSession();
            await(() -> peer.isRunning() || peer.workerThread == null);
        }
        // The leading newline lets a log line equal to Connected match even when it is the first
        // line.
        assertTrue(await(() -> ("\n" + ConnectionManager.getLog()).contains("\nConnected\n")));
        return port;
    }

    @Test
    public void echoHandshakeConfirmsPeer() {
        int port = connectPeerToWaitingManager();
        assertTrue(peer.sendMessage("Connect-Echo", null));
        assertTrue(await(() -> peerText("Connect-Respond") != null));
        // The reply holds the manager's address and port, the local id, and 1.
        assertEquals("Connect-Respond127.0.0.1:" + port + ":" + LocalNetwork.getLocalId() + ":1", peerText("Connect-Respond"));
        assertTrue(await(() -> peerText("Connect-Echo") != null));
        // After the echo exchange the manager is at stage 6; the peer's Connect-Respond with its
        // session info moves it to stage 10 with the peer as selected device.
        assertEquals(6, ConnectionManager.stage);
        peer.sendMessage("Connect-Respond" + peer.getSessionInfo(), null);
        assertTrue(await(() -> ConnectionManager.stage == 10));
        assertEquals("127.0.0.1:" + port, ConnectionManager.selectedDevice.getAddress());
    }

    @Test
    public void sentFileArrivesWholeInSyncFolder() throws Exception {
        connectPeerToWaitingManager();
        // 5000 bytes of i*7 cut to a byte, so a shifted or shortened copy fails the byte
        // comparison.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        File src = new File(FileHelper.getCachePath(), "main.db");
        Files.write(src.toPath(), data);
        assertTrue(ConnectionManager.sendFile("remotebackup_main.db", src.getPath(), false));
        assertArrayEquals(data, Files.readAllBytes(new File(ConnectionManager.getSubFolderPath(), "remotebackup_main.db").toPath()));
        assertTrue(await(() -> peerEvents.stream().anyMatch(e -> e.code == 14014)));
    }

    @Test
    public void scanPingFindsListenerOnAnotherShelfPort() {
        // The peer opened on 8962 must report this listener on 8963 as the only device found, in a
        // 14010 event.
        BluetoothClient other = new BluetoothClient(null, "127.0.0.1", 8963);
        other.startSession();
        try {
            assertTrue(await(() -> other.serverSocket != null));
            peer = new NetworkServer(peerHandler, "127.0.0.1", 8962);
            assertTrue(peer.openConnection());
            assertTrue(await(() -> peerEvents.stream().anyMatch(e -> e.code == 14010)));
            List<DeviceInfo> found = (List<DeviceInfo>) peerEvents.stream().filter(e -> e.code == 14010).findFirst().get().data;
            assertEquals(1, found.size());
            assertEquals("127.0.0.1:8963", found.get(0).getAddress());
        } finally {
            // Shutting down in finally frees port 8963 even when an assert fails.
            other.shutdown(true);
        }
    }

    @Test
    public void bondedDeviceThatIsOffIsNotConnected() throws Exception {
        BluetoothAdapter a = (BluetoothAdapter) BluetoothUtil.getAdapter();
        shadowOf(a).setEnabled(true);
        shadowOf(a).setAddress("00:11:22:33:44:01");
        a.setName("Phone");
        BluetoothDevice off = a.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(a).setBondedDevices(Collections.singleton(off));
        // the socket the client gets for that device: its connect() throws
        BluetoothSocket s = off.createRfcommSocketToServiceRecord(UUID.fromString("CF3479F1-4F65-4742-B476-9A3886FDADA0"));
        shadowOf(s).setConnectException(new IOException("device off"));
        s.close();
        ConnectionManager.init(RuntimeEnvironment.getApplication(), 1);
        ConnectionManager.method = 2;
        ConnectionManager.moveToStageAndReset(3, true); // scan: lists the bonded devices
        // The scan at stage 3 ends at stage 2 with the one bonded device listed.
        assertTrue(await(() -> ConnectionManager.stage == 2 && ConnectionManager.devices.size() == 1));
        // the list entry picked, as ConnectDevices.onEntrySelected does
        ConnectionManager.selectedDevice.setAddress(ConnectionManager.devices.get(0).getAddress());
        ConnectionManager.moveToStageAndReset(5, false);
        // This await's result is not asserted; the log and stage are checked either way.
        await(() -> ConnectionManager.stage == 2 && ConnectionManager.getLog().contains("Connection Released\nConnecting...\n"));
        String log = ConnectionManager.getLog();
        assertFalse(log, ("\n" + log).contains("\nConnected\n"));
        assertEquals(2, ConnectionManager.stage);
    }
}
