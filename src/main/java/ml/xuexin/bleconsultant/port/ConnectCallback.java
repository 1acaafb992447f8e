package ml.xuexin.bleconsultant.port;

/**
 * Hears how one connection attempt goes: BluetoothGatt's connection states, then
 * BleConsultant.STATE_SERVICES_DISCOVERED or STATE_SERVICES_DISCOVER_FAILED; onOvertime where none
 * of those or STATE_DISCONNECTED came within getOvertimeTime() milliseconds.
 */
public interface ConnectCallback {

    long getOvertimeTime();

    void onOvertime();

    void onStateChange(int status);
}
