// Part of the phone's stand-in: Android's InetAddresses.isNumericAddress tells only literal
// addresses. Robolectric's own version resolves the name instead, so with the OSS host names pointed
// at this machine it took them for IP addresses; this shadow parses the literal only.
package dartside;

import android.net.InetAddresses;

import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InetAddresses.class)
public class ShadowInetAddresses {
  private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
  private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F]*:[0-9a-fA-F:.]*(%\\w+)?");

  @Implementation
  protected static boolean isNumericAddress(String address) {
    return IPV4.matcher(address).matches() || IPV6.matcher(address).matches();
  }
}
