/*
 * Declares a boolean per-client filter, a receiver for client lists and a report period.
 */
package ml.xuexin.bleconsultant.port;

import java.util.List;

import ml.xuexin.bleconsultant.entity.BleClient;

public interface ScanClientsHelper {

    boolean clientFilter(BleClient client);

    void reportClients(List<BleClient> clients);

    long getReportPeriod();
}
