package ml.xuexin.bleconsultant.port;

/**
 * Hears each value that a characteristic registered through registerNotify reports.
 */
public interface NotifyListener {

    void onNotify(String serviceUUID, String characteristicUUID, byte[] value);
}
