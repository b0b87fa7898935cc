/*
 * Wraps a connected socket as a two-way Java serialization channel. The output stream is opened at
 * construction, while receiving starts only when readyRecv launches a thread that reads objects
 * and passes each to the callback. Incoming classes are limited to the protocol package, String,
 * Enum and primitive arrays. Any other class fails the read with InvalidClassException, an
 * IOException. Send and receive I/O failures are reported as onConnectError, and close shuts the
 * streams and socket and then waits for the receive thread.
 */
package ipin2014.competition.common.io;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import ipin2014.competition.common.protocol.Keypoint;
import ipin2014.competition.common.util.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public final class BluetoothPair implements Closeable {
	public static final String LOGTAG = BluetoothPair.class.getSimpleName();
	/**
	 * Resolves to the package name of Keypoint plus a dot, for example
	 * "ipin2014.competition.common.protocol.".
	 */
	private static final String PROTOCOL_PREFIX = Keypoint.class.getPackage().getName() + ".";

	/**
	 * Strips leading '[' marks. A single remaining character means a primitive array, such as
	 * "[I", and is accepted. An object array like
	 * "[Lipin2014.competition.common.protocol.Location;" is unwrapped to its class name before the
	 * checks.
	 */
	private static boolean isProtocolClass(String name) {
		String component = name;
		boolean isArray = false;
		while (component.startsWith("[")) {
			component = component.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (component.length() == 1) { return true; }
			if (component.startsWith("L") && component.endsWith(";")) {
				component = component.substring(1, component.length() - 1);
			}
		}
		return component.startsWith(PROTOCOL_PREFIX)
				|| component.equals("java.lang.String")
				|| component.equals("java.lang.Enum");
	}

	private BluetoothCallback mCallback = null;
	private BluetoothSocket mSocket = null;

	private ObjectInputStream in = null;
	private ObjectOutputStream out = null;

	BluetoothPair(BluetoothSocket socket, BluetoothCallback listener) {
		mSocket = socket;
		mCallback = listener;
		readySend();
	}

	/**
	 * Replaces the callback given at construction, so received objects go to this listener.
	 */
	public void readyRecv(BluetoothCallback listener) {
		mCallback = listener;
		mRecvThread = new Thread(mRecvRunnable);
		mRecvThread.start();
	}
	
	/**
	 * Called from the constructor; on failure the pair closes itself, including the socket, which
	 * callers detect through isConnected.
	 */
	public void readySend() {
		try {
			out = new ObjectOutputStream(mSocket.getOutputStream());
		} catch (IOException e) {
			Log.i(LOGTAG, e.getMessage());
			Utils.cleanUpCloseable(this);
		}
	}

	public void sendObject(Object obj) {
		try {
			out.writeObject(obj);
			// Forget what was sent, so memory stays flat and an object sent again goes in its new state.
			out.reset();
		} catch (IOException e) {
			Utils.handleException(e);
			mCallback.onConnectError();
		}
	}
	
	private Thread mRecvThread = null;
	private Runnable mRecvRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i("recvThread", "start");

			try {
				in = new ObjectInputStream(mSocket.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isProtocolClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "unexpected class");
						}
						return super.resolveClass(desc);
					}
				};

				// The interrupt flag is only checked between objects; readObject itself keeps
				// blocking until data or an I/O failure arrives.
				while (!Thread.currentThread().isInterrupted()) {
					mCallback.onRecvObject(in.readObject());
				}
			} catch (ClassNotFoundException e) {
				Utils.handleException(e);
			} catch (IOException e) {
				Utils.handleException(e);
				mCallback.onConnectError();
			}
		}
	};

	@Override
	public void close() {
		// Streams and socket are closed before the join, so the receive thread's blocked read can
		// fail and let it finish.
		Utils.cleanUpCloseable(in, out, mSocket);
		// the receive thread only exists once readyRecv() was called
		if (mRecvThread == null) { return; }
		mRecvThread.interrupt();

		try {
			mRecvThread.join();
		} catch (InterruptedException e) {}
	}
}
