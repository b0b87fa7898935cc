/*
 * Opens RFCOMM links in AsyncTasks, either by connecting out to a device address or by accepting
 * incoming clients, and hands each connected socket to the caller as a BluetoothPair through the
 * callback. Only the most recent task is tracked, and starting either kind first closes a running
 * listen task's server socket so its blocking accept ends. An outgoing connect makes up to three
 * attempts. The listener keeps accepting until its server socket closes or fails.
 */
package ipin2014.competition.common.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import ipin2014.competition.common.util.Utils;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectivity {
	private static final String LOGTAG = BluetoothConnectivity.class.getSimpleName();
	/**
	 * Both sides use this same service UUID, so the record the listener registers is the one the
	 * connect side looks up.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Number of connect attempts made before onConnectError is reported.
	 */
	private static final int RETRY_MAX = 3;

	/**
	 * Holds the task started last; each connect or listen replaces it, and it is never reset to
	 * null.
	 */
	private AsyncTask<?, ?, ?> mCurrentTask = null;

	public AsyncTask<?, ?, ?> getCurrentTask() { return mCurrentTask; }

	/**
	 * The result reaches cb on the UI thread, as either onConnect with a ready pair or
	 * onConnectError.
	 */
	public void connect(String btAddress, BluetoothCallback cb) {
		stopListening();
		mCurrentTask = new ConnectAsyncTask(btAddress, cb);
		((ConnectAsyncTask) mCurrentTask).execute();
	}

	/**
	 * Each accepted client reaches cb through onConnect; the task runs until stopped by a later
	 * connect or listen.
	 */
	public void listen(BluetoothCallback cb) {
		stopListening();
		mCurrentTask = new ListenAsyncTask(cb);
		((ListenAsyncTask) mCurrentTask).execute();
	}

	/**
	 * Closing the server socket of the current listen task ends its blocked accept, so the channel
	 * is free again and the tasks queued behind it can run.
	 */
	private void stopListening() {
		// A connect task has no server socket, so nothing is closed for it.
		if (mCurrentTask instanceof ListenAsyncTask) {
			Utils.cleanUpCloseable(((ListenAsyncTask) mCurrentTask).mServerSocket);
		}
	}

	private class ConnectAsyncTask extends AsyncTask<Object, Void, BluetoothSocket> {
		private BluetoothAdapter mAdapter;
		private BluetoothCallback mCb;
		private BluetoothDevice mDevice = null;
		private BluetoothSocket mSocket;

		/**
		 * The device is resolved on the calling thread, before any background work starts.
		 */
		ConnectAsyncTask(String devAddress, BluetoothCallback cb) {
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			mDevice = mAdapter.getRemoteDevice(devAddress);
			mCb = cb;
		}

		@Override
		protected BluetoothSocket doInBackground(Object... params) {
			// Each attempt builds a fresh socket because a failed one has been closed; after three
			// failures the result is null.
			for (int retryCount = RETRY_MAX; retryCount > 0; --retryCount) {
				try {
					mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
					mSocket.connect();					
					Log.i(LOGTAG, "connect with locator");
		
					return mSocket;
				} catch (IllegalStateException e) {
					Utils.cleanUpCloseable(mSocket);
					// No values are passed, and onProgressUpdate only calls super, so a failed
					// attempt has no visible effect beyond the log.
					publishProgress();
					e.printStackTrace();
				} catch (IOException e) {
					Utils.cleanUpCloseable(mSocket);
					publishProgress();
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(BluetoothSocket result) {
			// A null result means every attempt failed.
			if (result != null) {
				// The constructor opens the output stream; if that fails the pair closes the
				// socket, and isConnected then reports false.
				BluetoothPair pair = new BluetoothPair(mSocket, mCb);
				// The pair closes the socket when its output stream fails.
				if (mSocket.isConnected()) { mCb.onConnect(pair); } else { mCb.onConnectError(); }
			} else {
				mCb.onConnectError();
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... param) {
			super.onProgressUpdate(param);
		}
	}

	/**
	 * Progress values are accepted sockets, so each client is handed to the UI thread while accept
	 * keeps running in the background.
	 */
	private class ListenAsyncTask extends AsyncTask<Object, BluetoothSocket, Void> {
		private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		private BluetoothCallback mCb;
		/**
		 * Volatile because stopListening reads this field and closes the socket from another
		 * thread.
		 */
		private volatile BluetoothServerSocket mServerSocket;

		ListenAsyncTask(BluetoothCallback cb) {
			mCb = cb;
		}

		@Override
		protected Void doInBackground(Object... params) {
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(LOGTAG, MY_UUID);

				while (true) {
					// Blocks until a client arrives; closing the server socket makes it throw,
					// which ends the loop through the catch.
					final BluetoothSocket client = mServerSocket.accept();
					
					if (client == null) { break; }
					
					Log.i(LOGTAG, "Client Connection");
					if (client.isConnected()) {
						publishProgress(client);
					}
				}
			} catch(IOException e) {
				Log.i(LOGTAG, "ServerSocket Closed");
			}
			// Also covers the case where the loop ended on a null client, leaving the socket still
			// open.
			Utils.cleanUpCloseable(mServerSocket);

			return null;
		}

		@Override
		protected void onProgressUpdate(BluetoothSocket... socket) {
			// Runs on the UI thread once per published client.
			BluetoothPair pair = new BluetoothPair(socket[0], mCb);
			// The pair closes the socket when its output stream fails; such a client is dropped.
			if (socket[0].isConnected()) { mCb.onConnect(pair); }
		}
	}
}
