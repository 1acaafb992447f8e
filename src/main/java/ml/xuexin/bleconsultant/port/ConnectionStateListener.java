package ml.xuexin.bleconsultant.port;

/**
 * Hears the BluetoothGatt connection states of the link once it is up, STATE_DISCONNECTED when it
 * drops.
 */
public interface ConnectionStateListener {

    void onStateChange(int status);
}
