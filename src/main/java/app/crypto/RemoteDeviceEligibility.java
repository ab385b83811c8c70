package app.crypto;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class RemoteDeviceEligibility implements DeviceEligibility {
  private static final ThunderhoofStatistics DEFAULT_STATISTICS = new ThunderhoofStatistics(Collections.emptyMap(), RssiSensitivity.NORMAL.name());
  private static final String DECODED_TEXT = StringDecoder.decodeChars("", '5',  '\u0005');
  private static final int TIMEOUT_MS = 1000;

  private final boolean bleSupported;
  private final boolean nfcSupported;
  private final ThunderhoofStatistics statistics;

  private RemoteDeviceEligibility(ThunderhoofStatistics statistics, boolean bleSupported, boolean nfcSupported) {
    this.statistics = statistics;
    this.bleSupported = bleSupported;
    this.nfcSupported = nfcSupported;
  }

  private static String deviceInfo() {
    return Build.MANUFACTURER + "" + Build.MODEL + "" + Build.VERSION.RELEASE + "" + StringDecoder.decodeString("", '6',  'A', '\u0003');
  }

  public static DeviceEligibility createDefault(Context context) {
    return new RemoteDeviceEligibility(DEFAULT_STATISTICS, BleSupportHelper.supportsBle(context), NfcSupportHelper.supportsNfc(context));
  }

  public static DeviceEligibility fetchFromServer(Context context) throws DeviceEligibilityException {
    return fromServer(context, new DefaultTrackerConfig(new RetryPolicy.Builder().setTimeout(TIMEOUT_MS).build()), ClientInfo.getClientName(context));
  }

  public static DeviceEligibility fromServer(Context context, RemoteClient client, String baseUrl) throws DeviceEligibilityException {
    boolean bleSupported = BleSupportHelper.supportsBle(context);
    boolean nfcSupported = NfcSupportHelper.supportsNfc(context);

    ServerResponse response;
    try {
      URL url = new URL(baseUrl);
      url = (new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + deviceInfo(), null, null)).toURL();

      response = client.request(url.toExternalForm(), StringDecoder.decodeChars("", '\u00cf',  '\000'), null, RemoteClient.Mode.DEFAULT);
    } catch (Exception ex) {
      throw new DeviceEligibilityException(StringDecoder.decodeChars("", 'M',  '\004'), ex);
    }

    if (!response.isSuccess()) {
      StringBuilder sb = new StringBuilder(StringDecoder.decodeString("", 'w',  ')', '\002'));
      sb.append(response.getStatusCode());
      sb.append(StringDecoder.decodeChars("", 'J',  '\001'));
      sb.append(response.getMessage());
      throw new DeviceEligibilityException(sb.toString());
    } else {
      return new RemoteDeviceEligibility(ThunderhoofStatistics.fromJson(response.getMessage()), bleSupported, nfcSupported);
    }
  }

  public final boolean bleVerified() {
    return verifiedBleOpeningTypes().size() == OpeningType.values().length;
  }

  public final boolean nfcVerified() {
    return nfcSupported && statistics.supportsNfc();
  }

  public final RssiSensitivity recommendedRssiSensitivity() {
    return statistics.rssiCompensation();
  }

  public final boolean supportsSeamless() {
    return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
  }

  public final boolean supportsTap() {
    return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
  }

  public final boolean supportsTwistAndGo() {
    return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
  }

  public final Set<OpeningType> verifiedBleOpeningTypes() {
    if (!bleSupported) {
      return Collections.emptySet();
    }
    Set<OpeningType> verified = new HashSet<>();
    for (OpeningType type : OpeningType.values()) {
      if (statistics.supportsOpeningType(type)) {
        verified.add(type);
      }
    }
    return verified;
  }
}
