package app.crypto;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;
import java.util.TreeMap;

public final class EndpointPropertyBuilder {
    private EndpointPropertyBuilder() {
    }

    private static void putAppInfo(ApiConfiguration sdkConfig, final Map<EndpointApiProperty, String> propertyMap) {
        propertyMap.put(EndpointApiProperty.APPLICATION_VERSION, sdkConfig.applicationDescription());
        propertyMap.put(EndpointApiProperty.APPLICATION_ID, sdkConfig.applicationId());
    }

    private static final String FIRST_ENCODED_TEXT = TextDecoder.decodeChars("", '\u00da', '\u0002');
    private static final String SECOND_ENCODED_TEXT = TextDecoder.decodeChars("", '\u00ec', '\u0004');
    private static final String NO_SSD_DATA = null;

    public static Map<EndpointApiProperty, String> buildProperties(final EndpointInfo endpointInfo, final
    StoredSettings endpointStorage, final ApiConfiguration sdkConfig, final ApplicationProperty [] applicationProperties) {
        final TreeMap<EndpointApiProperty, String> map = new TreeMap<>();
        putAppInfo(sdkConfig, map);
        putPushId(applicationProperties, map);
        putDeviceInfo(endpointStorage, map);
        putEndpointInfo(endpointInfo, map);
        putSecureElementInfo(map);

        return map;
    }

    private static void putDeviceInfo(final StoredSettings endpointStorage, final Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.OS_VERSION, endpointStorage.getKeyId());
        map.put(EndpointApiProperty.PUSH_PROVIDER, endpointStorage.getPayload());
        map.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(endpointStorage.isLocked()));
        map.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(endpointStorage.hasPending()));
        map.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(Boolean.FALSE));
        map.put(EndpointApiProperty.OPEN_MOBILE_API, endpointStorage.getSerial());
        map.put(EndpointApiProperty.DEVICE_MANUFACTURER, endpointStorage.getName());
        map.put(EndpointApiProperty.DEVICE_MODEL, endpointStorage.getCertificate());
        map.put(EndpointApiProperty.SIM_OPERATOR, endpointStorage.getVersion());
        map.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(endpointStorage.isValid()));
        map.put(EndpointApiProperty.MOBILE_SDK_VERSION, endpointStorage.getDescription());
        map.put(EndpointApiProperty.ACCESS_TOKEN, endpointStorage.getAddress());
    }

    private static void putEndpointInfo(final EndpointInfo endpointInfo, final Map<EndpointApiProperty, String> map) {
        if (endpointInfo != null) {
            map.put(EndpointApiProperty.HASH_ALG, String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.ENC_ALG, String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
            map.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
            map.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
            map.put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());

            if(!endpointInfo.isPersonalized()) {
                map.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
            }

            final String seosId = endpointInfo.getSeosId();
            if (seosId != null && !seosId.equals(TextDecoder.decodeChars("", 'g', '\u0003'))) {
                map.put(EndpointApiProperty.ENDPOINT_ID, seosId);
            }
        }
    }

    private static void putSecureElementInfo(final Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.SECURE_ELEMENT_TYPE, TextDecoder.decodeString("", '\u00a7', '\u00c9', '\u0001'));
        map.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, NO_SSD_DATA);
        map.put(EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID, TextDecoder.decodeString("", 'f', '\u00e1', '\u0002'));
    }

    public static Map<EndpointApiProperty, String> buildPropertiesFromSession(final EndpointContext seosSession, final ApplicationProperty... applicationProperties) {
        return buildProperties(seosSession.getEndpointInfo(),seosSession.getStore(),seosSession.getApiConfiguration(),applicationProperties);
    }

    private static void putPushId(final ApplicationProperty[] applicationProperties, final Map<EndpointApiProperty, String> map) {
        if(applicationProperties != null) {
            for(ApplicationProperty property : applicationProperties) {
                if(property.key() == ApplicationProperty.Key.PUSH_ID) {
                    map.put(EndpointApiProperty.PUSH_ID, property.value());
                }
            }
        }
    }
}
