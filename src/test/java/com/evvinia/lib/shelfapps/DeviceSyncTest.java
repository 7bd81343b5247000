package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.bluetooth.BluetoothUtil;
import app.bluetooth.ConnectionManager;
import app.bluetooth.ServerConnection;

import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Device to device over Wi-Fi on 127.0.0.1. This JVM is one device; the other is the same app in a
 * second JVM (Peer below), started from the app's start with its own data, waiting on the Wi-Fi
 * screen and answering the link's commands. The link state is static, so one app to a JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {
	static Process peer;
	static PrintStream toPeer;
	static boolean peerReady;
	static final BlockingQueue<String> fromPeer = new LinkedBlockingQueue<>();
	static ActivityController<ConnectDevices> controller;

	static FileLock ports;

	@BeforeClass
	public static void holdPorts() throws Exception {
		// the link's ports (8961-8970) are the machine's: RemoteSessionTest, in another JVM, takes the same lock
		ports = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "shelf-link-ports.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
	}

	@After
	public void tearDown() {
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		controller = null;
		ConnectionManager.moveToStageAndReset(0, true);
		new ShelfDatabase(RuntimeEnvironment.getApplication()).getDatabase().close(); // the main connection is static
	}

	// ---- both devices ----

	static boolean await(BooleanSupplier c, int seconds) {
		for (int i = 0; i <= seconds * 20 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		return c.getAsBoolean();
	}

	/** The app from its start, then the share hub's Wi-Fi (method 1) or Bluetooth (method 2) row. */
	static ConnectDevices open(String row, int method) throws Exception {
		// paths cached by an earlier test of this JVM, whose data folder is gone
		FileHelper.databasePath = FileHelper.cachePath = FileHelper.filesPath = FileHelper.internalPath = FileHelper.noBackupPath = "";
		AppStartRunner.startToHome();
		// the start makes the database once per process; a later test of this JVM has a new, empty data folder
		ShelfDatabase.createDatabase(RuntimeEnvironment.getApplication());
		// the backup folder as picked in the settings (the default one under the storage root is not reachable here)
		Context ctx = RuntimeEnvironment.getApplication();
		ShelfSettings.setAltBackupPath(ctx, new File(ctx.getFilesDir(), "backups").getPath());
		ShelfShare share = Robolectric.buildActivity(ShelfShare.class).setup().get();
		share.findViewById(R.id.hubRows).findViewWithTag(row).performClick();
		Intent next = shadowOf(share).getNextStartedActivity();
		assertEquals(method, next.getIntExtra("method", 0));
		controller = Robolectric.buildActivity(ConnectDevices.class, next).setup();
		return controller.get();
	}

	static AlertDialog dialog(String title) {
		await(() -> false, 0);
		return ShelfListTest.dialog(title);
	}

	static void button(String title, int which) {
		dialog(title).getButton(which).performClick();
		await(() -> false, 0);
	}

	static void pick(String title, String item) {
		ListView list = dialog(title).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().equals(item))
				shadowOf(list).performItemClick(i);
		await(() -> false, 0);
	}

	static long addItem(String title, String shelf) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		v.put(ShelfQueries.resultColumnAlias(1, 1), shelf);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0), v));
	}

	static String titles() {
		TreeSet<String> set = new TreeSet<>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null);
		while (c.moveToNext())
			set.add(c.getString(c.getColumnIndex("_title")));
		c.close();
		return String.join(";", set);
	}

	/** Waits (bounded) for the action started since ConnectManager.resetAction() to end; true when it ended well. */
	static boolean actionEnds() {
		await(() -> ConnectManager.actionState != 0, 10);
		boolean ended = await(() -> {
			// a finishing screen is destroyed soon after, as on a device
			if (controller.get().isFinishing() && !controller.get().isDestroyed())
				controller.pause().stop().destroy();
			return ConnectManager.actionStep == 2 || ConnectManager.actionStep == 3;
		}, 180);
		await(() -> false, 1);
		assertTrue("action still running: " + ConnectionManager.getLog(), ended);
		return ConnectManager.actionStep == 2;
	}

	static void backUp(ConnectDevices screen) {
		ConnectManager.resetAction();
		screen.connect_backup_clicked(null);
		button("Backup", AlertDialog.BUTTON_POSITIVE); // make a backup now
		button("Backup options", AlertDialog.BUTTON_NEUTRAL); // no images
		assertTrue("backup failed: " + ConnectionManager.getLog(), actionEnds());
	}

	// ---- the other device ----

	/** Starts the other device (once for all tests); its start runs while this one starts. */
	static void startPeer() throws Exception {
		if (peer != null)
			return;
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp));
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments()); // the same JVM options as this one
		command.addAll(Arrays.asList("org.junit.runner.JUnitCore", Peer.class.getName()));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectError(new File(System.getProperty("buildDir", "target"), "devicesync-peer.log"));
		peer = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(peer::destroy));
		toPeer = new PrintStream(peer.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; )
					if (line.contains("PEER ")) // JUnit's "." for the test may stand before it
						fromPeer.add(line.substring(line.indexOf("PEER ") + 5));
			} catch (Exception e) { }
			fromPeer.add("gone");
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends one line to the other device and returns its answer. */
	static String peer(String command) throws Exception {
		startPeer();
		if (!peerReady)
			assertEquals("ready", fromPeer.poll(900, TimeUnit.SECONDS));
		peerReady = true;
		toPeer.println(command);
		String answer = null;
		for (int i = 0; i < 4000 && answer == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			answer = fromPeer.poll(50, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no answer to " + command, answer);
		return answer;
	}

	/** Scans from the typed address; returns the other device's place in the list found. */
	static int scan(ConnectDevices screen, String port) {
		int found = -1;
		for (int scan = 0; scan < 3 && found < 0; scan++) { // a busy peer can miss the scan's one-second window
			ConnectionManager.clearLog();
			screen.connect_address_clicked(null);
			// the address typed carries another port: the scan tries the nine other ports of 8961-8970 on it
			((EditText) shadowOf(dialog("Address")).getView()).setText("127.0.0.1:8961");
			button("Address", AlertDialog.BUTTON_POSITIVE);
			assertTrue(await(() -> ConnectionManager.getLog().contains("Found Devices") && screen.findViewById(ResourceIds.deviceList) != null, 60));
			for (int i = 0; i < ConnectionManager.devices.size(); i++)
				if (ConnectionManager.devices.get(i).getAddress().equals("127.0.0.1:" + port))
					found = i;
		}
		assertTrue(ConnectionManager.devices.toString(), found >= 0);
		return found;
	}

	/** Connects to the waiting other device: typed address, scan, pick from the list, handshake. */
	static ConnectDevices connect() throws Exception {
		startPeer();
		ConnectDevices screen = open("wifi", 1);
		String port = peer("wait");
		assertEquals(2, ConnectionManager.stage);
		int found = scan(screen, port);
		shadowOf((ListView) screen.findViewById(ResourceIds.deviceList)).performItemClick(found);
		assertTrue(ConnectionManager.getLog(), await(() -> ConnectionManager.stage == 10, 30));
		await(() -> false, 1); // the other device's end of the handshake
		return screen;
	}

	// ---- jobs ----

	@Test
	public void sendBackupLeavesItsFilesOnTheOtherDevice() throws Exception {
		ConnectDevices screen = connect();
		addItem("Emma", "Novels");
		backUp(screen);
		File backups = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backups");
		String held = peer("files");
		assertTrue(held, held.contains(" remotebackup_main.db=" + new File(backups, BackupManager.dbFileName(0)).length()));
		assertTrue(held, held.contains(" remotebackup_preferences.xml=" + new File(backups, BackupManager.prefsFileName(0)).length()));
	}

	@Test
	public void copyAllMakesTheOtherDeviceRestoreThisOne() throws Exception {
		ConnectDevices screen = connect();
		addItem("Persuasion", "Novels");
		peer("add Dracula|Horror");
		ConnectManager.resetAction();
		screen.connect_copy_all_clicked(null);
		button("Copy all", AlertDialog.BUTTON_POSITIVE); // replace the other device's data
		button("Backup", AlertDialog.BUTTON_POSITIVE); // make a backup now
		button("Backup options", AlertDialog.BUTTON_NEUTRAL); // no images
		assertTrue(ConnectionManager.getLog(), actionEnds());
		assertEquals("Persuasion", peer("titles"));
	}

	@Test
	public void restoreBringsBackTheBackupHeldByTheOtherDevice() throws Exception {
		ConnectDevices screen = connect();
		long emma = addItem("Emma", "Novels");
		backUp(screen);
		RuntimeEnvironment.getApplication().getContentResolver().delete(ContentUris.withAppendedId(ShelfContentProvider.itemUri, emma), null, null);
		addItem("Dracula", "Horror");
		ConnectManager.resetAction();
		screen.connect_restore_clicked(null);
		button("Restore", AlertDialog.BUTTON_POSITIVE); // replace this device's data
		button("Restore from", AlertDialog.BUTTON_POSITIVE); // restore the data
		button("Restore mode", AlertDialog.BUTTON_NEUTRAL); // no images
		assertTrue(ConnectionManager.getLog(), actionEnds());
		assertEquals("Emma", titles());
	}

	@Test
	public void restoreOtherRestoresABackupAnotherDeviceSentEarlier() throws Exception {
		ConnectDevices screen = connect();
		addItem("Emma", "Novels");
		String theirs = peer("titles");
		assertEquals("done", peer("backup")); // the other device sends its backup here
		// It arrives in a folder named after that device ("shelfapps - ..."); the picker lists only shelf
		// apps' folders ("..._shelf_-...", as from the Book Shelf app on a phone), so it is renamed as one.
		assertTrue(new File(ConnectionManager.getSubFolderPath()).renameTo(new File(FileHelper.syncPath, "book_shelf_-_phone")));
		ConnectManager.resetAction();
		screen.connect_restore_other_clicked(null);
		button("Restore other backup", AlertDialog.BUTTON_POSITIVE); // replace this device's data
		pick("Choose a shelf", "book shelf - phone");
		button("Restore from", AlertDialog.BUTTON_POSITIVE); // restore the data
		button("Restore mode", AlertDialog.BUTTON_NEUTRAL); // no images
		assertTrue(ConnectionManager.getLog(), actionEnds());
		assertEquals(theirs, titles());
	}

	@Test
	public void copyShelfBringsOneShelfsItemsToTheOtherDevice() throws Exception {
		ConnectDevices screen = connect();
		addItem("Alien", "Films");
		addItem("Heat", "Films");
		addItem("Walden", "Essays");
		ConnectManager.resetAction();
		screen.connect_copy_shelf_clicked(null);
		pick("Copy shelf options", LanguageStrings.getStringById(screen, StringIds.copyShelfEnabledOption));
		button("Transfer", AlertDialog.BUTTON_POSITIVE); // go ahead
		pick("Choose the shelves", "Films");
		button("Choose the shelves", AlertDialog.BUTTON_POSITIVE); // export
		assertTrue(ConnectionManager.getLog(), actionEnds());
		String theirs = peer("titles");
		assertTrue(theirs, theirs.contains("Alien;") && theirs.contains("Heat") && !theirs.contains("Walden"));
	}

	@Test
	public void syncItemsBothWaysLeavesBothDevicesWithTheSameItems() throws Exception {
		ConnectDevices screen = connect();
		addItem("Ivanhoe", "Novels");
		peer("add Rebecca|Novels");
		ConnectManager.resetAction();
		screen.connect_copy_sync_clicked(null);
		pick("Sync options", "Sync both ways");
		button("Sync options", AlertDialog.BUTTON_POSITIVE); // the screen's default boxes
		button("Transfer", AlertDialog.BUTTON_POSITIVE); // go ahead
		assertTrue(ConnectionManager.getLog(), actionEnds());
		assertTrue(titles(), titles().contains("Ivanhoe") && titles().contains("Rebecca"));
		assertEquals(titles(), peer("titles"));
	}

	@Test
	public void connectingWhereNothingListensEndsOnTheDeviceList() throws Exception {
		ConnectDevices screen = open("wifi", 1);
		int found = scan(screen, peer("wait"));
		peer("stop"); // the other device stops waiting before this one picks it
		shadowOf((ListView) screen.findViewById(ResourceIds.deviceList)).performItemClick(found);
		assertEquals(5, ConnectionManager.stage);
		// back on the device list, the failed connection in the screen's log
		TextView log = screen.findViewById(ResourceIds.logText);
		assertTrue(await(() -> ConnectionManager.stage == 2 && log.getText().toString().startsWith("Ready to Connect\nConnection Released\n"), 10));
	}

	// ---- Bluetooth: Robolectric's adapter and sockets on each device, their bytes carried over loopback ----

	static final String MAC = "00:11:22:33:44:01", PEER_MAC = "00:11:22:33:44:02";

	/** The adapter the app uses: on, with an address and a name, bonded to the given devices. */
	static BluetoothAdapter adapter(String mac, String name, String... bonded) {
		BluetoothAdapter a = (BluetoothAdapter) BluetoothUtil.getAdapter();
		shadowOf(a).setEnabled(true);
		shadowOf(a).setAddress(mac);
		a.setName(name);
		Set<BluetoothDevice> set = new HashSet<>();
		for (String b : bonded)
			set.add(a.getRemoteDevice(b));
		shadowOf(a).setBondedDevices(set);
		return a;
	}

	/** Carries the bytes between a Robolectric Bluetooth socket and a loopback socket, both ways. */
	static void carry(BluetoothSocket bt, Socket tcp) throws Exception {
		pump(tcp.getInputStream(), shadowOf(bt).getInputStreamFeeder());
		pump(shadowOf(bt).getOutputStreamSink(), tcp.getOutputStream());
	}

	static void pump(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				for (int n = 0; n >= 0; ) {
					try {
						n = in.read(buffer);
					} catch (IOException e) {
						// a pipe whose last writer thread ended ("Write end dead"): the app's next writer carries on
						if (!String.valueOf(e.getMessage()).matches("Write end dead|Pipe broken"))
							throw e;
						Thread.sleep(20);
						continue;
					}
					if (n > 0) {
						out.write(buffer, 0, n);
						out.flush();
					}
				}
			} catch (Exception e) { }
			try { out.close(); } catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void overBluetoothABackupReachesTheOtherDevice() throws Exception {
		startPeer();
		int bridge = Integer.parseInt(peer("btwait"));
		BluetoothAdapter a = adapter(MAC, "Phone", PEER_MAC);
		ConnectDevices screen = open("bluetooth", 2);
		// the socket the app's client will get for the bonded device, joined to the other device's listener
		carry(a.getRemoteDevice(PEER_MAC).createRfcommSocketToServiceRecord(UUID.fromString("CF3479F1-4F65-4742-B476-9A3886FDADA0")),
				new Socket(InetAddress.getLoopbackAddress(), bridge));
		screen.connect_ping_clicked(null); // lists the bonded devices
		assertTrue(ConnectionManager.getLog(), await(() -> screen.findViewById(ResourceIds.deviceList) != null && ConnectionManager.devices.size() == 1, 30));
		shadowOf((ListView) screen.findViewById(ResourceIds.deviceList)).performItemClick(0);
		assertTrue(ConnectionManager.getLog(), await(() -> ConnectionManager.stage == 10, 30));
		await(() -> false, 1);
		addItem("Emma", "Novels");
		backUp(screen);
		assertTrue(peer("files").contains(" remotebackup_main.db="));
	}

	// ---- rules the item sync rests on (ShelfSyncManager, SyncDiff) ----

	/** Lines as the other device lists its items: id[!]modified[!]code[!]shelf[!]imageModified[!]flags[!]titleKey. */
	static String decide(int phases, String[] local, String... remote) {
		ShelfSyncManager s = new ShelfSyncManager(RuntimeEnvironment.getApplication());
		for (String line : local)
			s.addRemoteItemEntry(line);
		s.localItems.addAll(s.remoteItems);
		s.startRemoteItemList("" + remote.length);
		for (String line : remote)
			s.addRemoteItemEntry(line);
		try {
			// as ConnectManager.syncItems: low four bits the direction, then the screen's check boxes
			ArrayList<SyncDiff> diffs = s.buildSyncList(true, false);
			s.syncDiffs(diffs, "", phases % 16, (phases & 32) != 0, (phases & 16) != 0, (phases & 64) != 0, (phases & 128) != 0, true, false);
			TreeSet<String> out = new TreeSet<>();
			for (SyncDiff d : diffs)
				out.add((d.localFile == null ? "-" : d.localFile.id) + ">" + (d.remoteFile == null ? "-" : d.remoteFile.id) + " " + SyncDiff.actionName(d.action));
			return String.join(", ", out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static final String[] LOCAL = {"1[!]2024-02-01[!]111[!]Novels[!]0[!]0[!]Emma", "2[!]2024-01-01[!]222[!]Novels[!]0[!]0[!]Hound",
			"3[!]2024-01-01[!]333[!]Novels[!]0[!]0[!]Same", "4[!]2024-01-01[!]444[!]Novels[!]0[!]0[!]Mine", "7[!]2024-01-01[!]777[!]Novels[!]0[!]0[!]Gone"};
	static final String[] REMOTE = {"11[!]2024-01-01[!]111[!]Novels[!]0[!]0[!]Emma", "12[!]2024-03-01[!]222[!]Novels[!]0[!]0[!]Hound",
			"13[!]2024-01-01[!]333[!]Novels[!]0[!]0[!]Same", "15[!]2024-01-01[!]555[!]Novels[!]0[!]0[!]Theirs",
			"16[!]2024-01-01[!]666[!]Novels[!]0[!]1[!]Dropped", "17[!]2024-02-01[!]777[!]Novels[!]0[!]1[!]Gone"};

	@Test
	public void bothWaysTheNewerSideWinsAndDeletionsTravel() {
		// both ways with the screen's default boxes (replace older 0x10, add missing 0x20): 51
		assertEquals("->15 Update Local, 1>11 Update Remote, 2>12 Update Local, 4>- Update Remote, 7>17 Delete Local", decide(51, LOCAL, REMOTE));
	}

	@Test
	public void toTheOtherDeviceNeverChangesThisOne() {
		assertEquals("1>11 Update Remote, 4>- Update Remote", decide(49, LOCAL, REMOTE));
		// add missing only: an older copy on the other side stays
		assertEquals("4>- Update Remote", decide(33, LOCAL, REMOTE));
	}

	@Test
	public void copiesOfOneCodePairByShelfAndItemsWithoutCodeByTitle() {
		String[] local = {"1[!]2024-01-01[!]999[!]Home[!]0[!]0[!]Atlas", "2[!]2024-01-01[!]999[!]Office[!]0[!]0[!]Atlas",
				"3[!]2024-01-01[!][!]Home[!]0[!]0[!]Notes"};
		assertEquals("->13 Update Local, 1>- Update Remote, 2>11 Update Local",
				decide(51, local, "11[!]2024-05-01[!]999[!]Office[!]0[!]0[!]Atlas", "13[!]2024-01-01[!]999[!]Attic[!]0[!]0[!]Atlas",
						"14[!]2024-01-01[!][!]Home[!]0[!]0[!]notes"));
	}

	/**
	 * The other device: started like this one, it waits on the Wi-Fi screen and answers one line at
	 * a time on stdin (wait, stop, backup, add title|shelf, titles, files, quit) with a line "PEER answer".
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class Peer {
		@Test
		public void serve() throws Exception {
			ConnectDevices screen = open("wifi", 1);
			BlockingQueue<String> lines = new LinkedBlockingQueue<>();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
					for (String line; (line = in.readLine()) != null; )
						lines.add(line);
				} catch (Exception e) { }
				lines.add("quit");
			});
			reader.setDaemon(true);
			reader.start();
			System.out.println("PEER ready");
			for (String line; !"quit".equals(line = lines.poll(20, TimeUnit.MILLISECONDS)); ) {
				shadowOf(Looper.getMainLooper()).idle();
				if (line == null)
					continue;
				try {
					System.out.println("PEER " + answer(screen, line));
				} catch (Throwable t) {
					t.printStackTrace();
					System.out.println("PEER failed " + t);
				}
			}
		}

		static String answer(ConnectDevices screen, String line) throws Exception {
			if (line.equals("wait")) {
				screen.connect_wifi_clicked(null);
				// the address this device gives its peers (the address chooser lists no loopback)
				ConnectionManager.overrideAddress = "127.0.0.1";
				screen.connect_wait_clicked(null);
				Thread.sleep(300);
				return "" + ConnectionManager.getPort();
			} else if (line.equals("btwait")) {
				BluetoothAdapter a = adapter(PEER_MAC, "Tablet");
				ConnectionManager.overrideAddress = null;
				screen.connect_bluetooth_clicked(null);
				screen.connect_wait_clicked(null);
				ServerSocket bridge = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Thread t = new Thread(() -> {
					try {
						Socket tcp = bridge.accept();
						// the listener the app's wait opened (ServerConnection.serverSocket)
						Field connection = ConnectionManager.class.getDeclaredField("connection");
						Field listener = ServerConnection.class.getDeclaredField("serverSocket");
						connection.setAccessible(true);
						listener.setAccessible(true);
						while (connection.get(null) == null || listener.get(connection.get(null)) == null)
							Thread.sleep(50);
						carry(shadowOf((BluetoothServerSocket) listener.get(connection.get(null))).deviceConnected(a.getRemoteDevice(MAC)), tcp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				t.setDaemon(true);
				t.start();
				return "" + bridge.getLocalPort();
			} else if (line.equals("stop")) {
				screen.connect_disconnect_clicked(null);
				await(() -> false, 1);
			} else if (line.equals("backup")) {
				backUp(screen);
			} else if (line.startsWith("add ")) {
				String[] f = line.substring(4).split("\\|");
				return "" + addItem(f[0], f[1]);
			} else if (line.equals("titles")) {
				return titles();
			} else if (line.equals("files")) {
				File dir = new File(ConnectionManager.getSubFolderPath());
				String files = dir.getName() + ":";
				for (String name : new TreeSet<>(Arrays.asList(dir.list())))
					files += " " + name + "=" + new File(dir, name).length();
				return files;
			}
			return "done";
		}
	}
}
