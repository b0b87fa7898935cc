package ipin2014.competition.common.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectivity {
	private static final String LOGTAG = BluetoothConnectivity.class.getSimpleName();
	/**
	 * The connecting and the listening side must use this same UUID to find each other.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int RETRY_MAX = 3;

	private AsyncTask<?, ?, ?> mCurrentTask = null;

	public AsyncTask<?, ?, ?> getCurrentTask() { return mCurrentTask; }

	public void connect(String btAddress, BluetoothCallback cb) {
		mCurrentTask = new ConnectAsyncTask(btAddress, cb);
		((ConnectAsyncTask) mCurrentTask).execute();
	}

	public void listen(BluetoothCallback cb) {
		mCurrentTask = new ListenAsyncTask(cb);
		((ListenAsyncTask) mCurrentTask).execute();
	}

	private class ConnectAsyncTask extends AsyncTask<Object, Void, BluetoothSocket> {
		private BluetoothAdapter mAdapter;
		private BluetoothCallback mCb;
		private BluetoothDevice mDevice = null;
		private BluetoothSocket mSocket;

		ConnectAsyncTask(String devAddress, BluetoothCallback cb) {
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			mDevice = mAdapter.getRemoteDevice(devAddress);
			mCb = cb;
		}

		@Override
		protected BluetoothSocket doInBackground(Object... params) {
			// Up to RETRY_MAX (3) attempts, each with a fresh socket; every failure publishes an
			// empty progress update.
			for (int retryCount = RETRY_MAX; retryCount > 0; --retryCount) {
				try {
					mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
					mSocket.connect();					
					Log.i(LOGTAG, "connect with locator");
		
					return mSocket;
				} catch (IllegalStateException e) {
					publishProgress();
					e.printStackTrace();
				} catch (IOException e) {
					publishProgress();
					e.printStackTrace();
				}
			}
			
			// Reached only when all attempts failed, which leads to onConnectError.
			return null;
		}
		
		@Override
		protected void onPostExecute(BluetoothSocket result) {
			if (result != null) {
				mCb.onConnect(new BluetoothPair(mSocket, mCb));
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

	private class ListenAsyncTask extends AsyncTask<Object, BluetoothSocket, Void> {
		private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		private BluetoothCallback mCb;
		private BluetoothServerSocket mServerSocket;

		ListenAsyncTask(BluetoothCallback cb) {
			mCb = cb;
		}

		@Override
		protected Void doInBackground(Object... params) {
			try {
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(LOGTAG, MY_UUID);

				// accept blocks until a client arrives; the loop ends only on a null socket or an
				// IOException from the server socket.
				while (true) {
					final BluetoothSocket client = mServerSocket.accept();
					
					if (client == null) { break; }
					
					Log.i(LOGTAG, "Client Connection");
					if (client.isConnected()) {
						// The BluetoothPair is built on the UI thread in onProgressUpdate, once
						// per connected client.
						publishProgress(client);
					}
				}
			} catch(IOException e) {
				Log.i(LOGTAG, "ServerSocket Closed");
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(BluetoothSocket... socket) {
			mCb.onConnect(new BluetoothPair(socket[0], mCb));
		}
	}
}
