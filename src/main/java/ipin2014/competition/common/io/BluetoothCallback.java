/*
 * Callbacks that a Bluetooth link reports to: connection made, connection failed, and each object
 * received.
 */
package ipin2014.competition.common.io;

public interface BluetoothCallback {
	void onConnect(BluetoothPair bluetoothPair);
	void onConnectError();
	void onRecvObject(Object object);
}
