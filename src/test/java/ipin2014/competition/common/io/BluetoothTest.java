/*
 * Tests BluetoothConnectivity and BluetoothPair, with the test instance itself as the callback: it
 * records delivered pairs, counts connect errors and queues received objects. The connect helper
 * runs one connect task to completion and then drains the main looper, so the callbacks have run
 * before the assertions. The peer socket's shadow streams serve as the remote end: its output sink
 * holds what a pair sent and its input feeder supplies what the pair receives. await is also used
 * by BluetoothExample.
 */
package ipin2014.competition.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Looper;

import ipin2014.competition.common.protocol.Keypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest implements BluetoothCallback {
	private static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * A copy-on-write list, because onConnect can add to it while the test thread reads it.
	 */
	private final List<BluetoothPair> pairs = new CopyOnWriteArrayList<>();
	private final AtomicInteger errors = new AtomicInteger();
	private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

	@Override public void onConnect(BluetoothPair bluetoothPair) { pairs.add(bluetoothPair); }
	@Override public void onConnectError() { errors.incrementAndGet(); }
	@Override public void onRecvObject(Object object) { received.add(object); }

	/** The socket that connect() uses for every device; its shadow's streams are the peer's end. */
	private static BluetoothSocket peerSocket() throws Exception {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private void connect() throws Exception {
		BluetoothConnectivity connectivity = new BluetoothConnectivity();
		connectivity.connect(ADDRESS, this);
		// Waiting up to five seconds on the task covers only its background work; the idle call
		// after it delivers whatever the task posted to the main looper.
		connectivity.getCurrentTask().get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to five seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 500 times, 10 ms apart, which is about five seconds, idling the main looper
		// each time so that callbacks posted there can run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void connectDeliversPairThatSends() throws Exception {
		connect();
		assertEquals(1, pairs.size());
		assertEquals(0, errors.get());

		Keypoint keypoint = new Keypoint(7);
		pairs.get(0).sendObject(keypoint);
		// The same object is changed and sent again; reading 8 rather than 7 shows the second send
		// is written as a new object and not as a back-reference to the first.
		keypoint.spotId = 8;
		pairs.get(0).sendObject(keypoint);
		// The ObjectInputStream constructor reads the stream header, which the pair must already
		// have written.
		ObjectInputStream peer = new ObjectInputStream(shadowOf(peerSocket()).getOutputStreamSink());
		assertEquals(7, ((Keypoint) peer.readObject()).getId());
		assertEquals(8, ((Keypoint) peer.readObject()).getId());
	}

	@Test
	public void connectFailsOnceAfterAllAttempts() throws Exception {
		// The socket connects, but the stream header can't be written.
		shadowOf(peerSocket()).getOutputStreamSink().close();
		connect();
		assertEquals(1, errors.get());
		// Now the socket itself can't connect; either failure must give exactly one error per
		// connect call, however many attempts are made.
		peerSocket().close();
		connect();
		assertEquals(2, errors.get());
		assertTrue(pairs.isEmpty());
	}

	@Test
	public void listenAcceptsEachDeviceUntilCancelled() throws Exception {
		BluetoothConnectivity connectivity = new BluetoothConnectivity();
		connectivity.listen(this);
		AsyncTask<?, ?, ?> task = connectivity.getCurrentTask();
		await(() -> ReflectionHelpers.getField(task, "mServerSocket") != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(task, "mServerSocket");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(server).deviceConnected(adapter.getRemoteDevice(ADDRESS));
		shadowOf(server).deviceConnected(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
		await(() -> pairs.size() == 2);

		// Listening again frees the first server socket; the second task is cancelled before it runs.
		connectivity.listen(this);
		assertTrue((Boolean) ReflectionHelpers.getField(shadowOf(server), "closed"));
		connectivity.getCurrentTask().cancel(true);
		task.cancel(true);
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void receiveLetsInOnlyProtocolClasses() throws Exception {
		connect();
		pairs.get(0).readyRecv(this);
		// This constructor writes the stream header into the feeder, which the pair's receiver
		// needs before any object.
		ObjectOutputStream peer = new ObjectOutputStream(shadowOf(peerSocket()).getInputStreamFeeder());
		peer.writeObject(new Keypoint(3));
		peer.writeObject(new Keypoint[][] {{new Keypoint(4)}});
		peer.writeObject(new int[] {1, 2});
		assertEquals(3, ((Keypoint) received.poll(5, TimeUnit.SECONDS)).getId());
		assertEquals(4, ((Keypoint[][]) received.poll(5, TimeUnit.SECONDS))[0][0].getId());
		assertArrayEquals(new int[] {1, 2}, (int[]) received.poll(5, TimeUnit.SECONDS));

		// A Date is refused: it counts as one error and is never queued, while Keypoint, Keypoint
		// arrays and primitive arrays pass.
		peer.writeObject(new Date());
		await(() -> errors.get() == 1);
		assertNull(received.poll());
	}

	@Test
	public void closeEndsReceiveThreadAndSocket() throws Exception {
		connect();
		BluetoothPair pair = pairs.get(0);
		pair.readyRecv(this);
		pair.close();
		// This is checked as soon as close returns, so close must already have ended the receive
		// thread.
		assertFalse(((Thread) ReflectionHelpers.getField(pair, "mRecvThread")).isAlive());
		assertFalse(peerSocket().isConnected());
	}
}
