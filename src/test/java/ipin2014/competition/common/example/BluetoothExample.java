/*
 * Plays out a full exchange between a listening app and a connecting app, each represented by a
 * Side that hands its pair to the test thread and queues every object it receives. The test starts
 * listening, waits for the server socket, and has a device connect to it. It then cross-wires the
 * accepted and connecting sockets with two copy threads and connects from a second
 * BluetoothConnectivity. Once both sides hold a pair, objects are sent in turn, each send waiting
 * on the receiver's queue before the next step, and everything is closed at the end.
 */
package ipin2014.competition.common.example;

import static ipin2014.competition.common.io.BluetoothTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import ipin2014.competition.common.io.BluetoothCallback;
import ipin2014.competition.common.io.BluetoothConnectivity;
import ipin2014.competition.common.io.BluetoothPair;
import ipin2014.competition.common.protocol.Keypoint;
import ipin2014.competition.common.protocol.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * What the apps on two devices do: one listens, the other connects, they exchange a Location and a
 * Keypoint and answer with a Location, then both close. Robolectric's Bluetooth shadows and the
 * threads that join the two sockets below stand in for the two devices' Bluetooth radios.
 * Run: mvn -B -q test -Dtest=BluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
	private static final String ADDRESS = "00:11:22:33:44:55";

	/** One device's app: prints what arrives. */
	private static class Side implements BluetoothCallback {
		final String name;
		/**
		 * The test thread polls these queues from await while the callbacks fill them.
		 */
		final BlockingQueue<BluetoothPair> pairs = new LinkedBlockingQueue<>();
		final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

		Side(String name) { this.name = name; }

		@Override public void onConnect(BluetoothPair bluetoothPair) {
			// Receiving is started before the pair is published, so anything the other side sends
			// after the test thread picks the pair up reaches onRecvObject.
			bluetoothPair.readyRecv(this);
			pairs.add(bluetoothPair);
		}

		@Override public void onConnectError() { }

		@Override public void onRecvObject(Object object) {
			// A Keypoint is printed through its spoken script, for example "12" for Keypoint(12);
			// everything else goes through toString.
			System.out.println(name + " got " + (object instanceof Keypoint
					? "Keypoint, spoken: " + ((Keypoint) object).toTtsScript() : "Location " + object));
			received.add(object);
		}
	}

	/** The radio's part: copies what one socket writes into the other's input until either ends. */
	private static void join(InputStream from, OutputStream to) {
		new Thread(() -> {
			// Closing the target when the copy ends, normally or by any exception, lets the reader
			// on the other socket see end of stream.
			try (OutputStream out = to) {
				from.transferTo(out);
			} catch (Exception e) { }
		}).start();
	}

	@Test
	public void run() throws Exception {
		// Runs the listen and connect tasks on the platform thread pool, so the listener's
		// blocking work can go on while this thread waits in await.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Side listening = new Side("listening side");
		Side connecting = new Side("connecting side");

		BluetoothConnectivity listener = new BluetoothConnectivity();
		listener.listen(listening);
		AsyncTask<?, ?, ?> listenTask = listener.getCurrentTask();
		// The private server socket only exists once the listen task has opened it, so reading it
		// earlier would give null.
		await(() -> ReflectionHelpers.getField(listenTask, "mServerSocket") != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(listenTask, "mServerSocket");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		BluetoothSocket accepted = shadowOf(server).deviceConnected(device);
		// Per peerSocket in BluetoothTest, this is the socket that connect later uses for ADDRESS,
		// so wiring it now wires the connection made below.
		BluetoothSocket connected = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		join(shadowOf(connected).getOutputStreamSink(), shadowOf(accepted).getInputStreamFeeder());
		join(shadowOf(accepted).getOutputStreamSink(), shadowOf(connected).getInputStreamFeeder());

		new BluetoothConnectivity().connect(ADDRESS, connecting);
		await(() -> !connecting.pairs.isEmpty() && !listening.pairs.isEmpty());
		BluetoothPair toListener = connecting.pairs.remove();
		BluetoothPair toConnector = listening.pairs.remove();

		toListener.sendObject(new Location(37.5, 127.0, 2, System.currentTimeMillis()));
		toListener.sendObject(new Keypoint(12));
		// Both the Location and the Keypoint must arrive before the listening side answers.
		await(() -> listening.received.size() == 2);
		toConnector.sendObject(new Location(37.6, 127.1, 3));
		await(() -> connecting.received.size() == 1);

		toListener.close();
		toConnector.close();
		listenTask.cancel(true);
		// Waits until the listen task has ended, so its thread does not outlive the test.
		await(() -> listenTask.getStatus() == AsyncTask.Status.FINISHED);
	}
}
