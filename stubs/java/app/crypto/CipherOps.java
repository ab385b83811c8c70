package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the card runtime core that the software secure element runs on (applet registry, selection, APDU
 * routing, the allocation and table calls of ByteFactory), which the app's sources do not hold. A plain stand-in:
 * it keeps the installed applets in memory, selects them by AID and hands each command APDU to the selected applet
 * (the Seos applet stand-in SeosApplet answers; other applets answer 6D00). Transactions and memory types are not
 * emulated: everything is written at once.
 */
public final class CipherOps {
    private static final StatusWord NOT_SUPPORTED = new StatusWord(0x6D00);
    private static final short FREE_MEMORY = Short.MAX_VALUE;
    private static CipherOps instance;
    private static byte status;
    private static byte mode;

    private final Map<AppletId, ResponseProcessor> processors = new HashMap<>();
    private final Map<AppletId, EngineBase> applets = new HashMap<>();
    private AppletId current;
    private AppletId selected;
    private boolean selecting;

    private CipherOps() {
    }

    public static synchronized CipherOps instance() {
        if (instance == null) {
            instance = new CipherOps();
        }
        return instance;
    }

    public AppletId currentApplet() {
        return current;
    }

    public void setCurrentApplet(AppletId appletId) {
        current = appletId;
    }

    public ResponseProcessor getProcessor(AppletId appletId) {
        return processors.get(appletId);
    }

    public void attachProcessor(AppletId appletId, ResponseProcessor processor) {
        processors.put(appletId, processor);
    }

    /** A card reset: nothing stays selected. */
    public void reset() {
        selected = null;
        current = null;
    }

    public EngineBase getState(AppletId appletId) {
        return applets.get(appletId);
    }

    /** Powers the card off: the installed applets are gone. */
    public void shutdown() {
        applets.clear();
        processors.clear();
    }

    /** Selects the applet and returns its answer to SELECT. */
    public static ApduResponseData findApplet(AppletId appletId) {
        return findAppletBySession(new ApduRequest(SeosApduFactory.selectAidCommand(appletId.toBytes()).toBytes()));
    }

    /** Hands a command APDU to the selected applet; a SELECT by AID first selects the applet it names. */
    public static ApduResponseData findAppletBySession(CryptoOps command) {
        CipherOps runtime = instance();
        byte[] apdu = toBytes(command);
        if (command.readTagByte() == (byte) 0xA4 && command.readFlagByte() == 0x04) {
            AppletId named = new AppletId(command.readBytes(), (short) 0, (byte) command.readShort());
            if (!runtime.applets.containsKey(named)) {
                return new ApduResponseData(StatusWord.FILE_NOT_FOUND.toBytes());
            }
            runtime.selected = named;
            runtime.selecting = true;
            try {
                return runtime.answer(named, apdu);
            } finally {
                runtime.selecting = false;
            }
        }
        if (runtime.selected == null) {
            return new ApduResponseData(StatusWord.FILE_NOT_FOUND.toBytes());
        }
        return runtime.answer(runtime.selected, apdu);
    }

    /** Hands a command APDU to the selected applet, as findAppletBySession does. */
    public static ApduResponseData findSession(CryptoOps command) {
        return findAppletBySession(command);
    }

    public static AppletId fromData(byte[] data, short offset, byte length) {
        return new AppletId(data, offset, length);
    }

    public static void setDebugLevel(byte level) {
        Diagnostics.setLevel(level);
    }

    private ApduResponseData answer(AppletId appletId, byte[] apdu) {
        EngineBase applet = applets.get(appletId);
        AppletId caller = current;
        current = appletId;
        try {
            if (applet instanceof SeosApplet) {
                return new ApduResponseData(((SeosApplet) applet).answer(apdu));
            }
            return new ApduResponseData((apdu[1] == (byte) 0xA4 ? StatusWord.NO_ERROR : NOT_SUPPORTED).toBytes());
        } catch (StatusException e) {
            return new ApduResponseData(new StatusWord(e.getStatus()).toBytes());
        } finally {
            current = caller;
        }
    }

    private static byte[] toBytes(CryptoOps command) {
        int le = command.readInt();
        return new ApduCommand(command.readByte(), command.readTagByte(), command.readFlagByte(), command.readLastByte(),
                command.readBytes(), le > 0 ? le : null).toBytes();
    }

    // Applet registration (EngineBase).

    public static void processEngineBlocks(EngineBase applet, byte[] buffer, short offset, byte length) {
        instance().applets.put(new AppletId(buffer, offset, length), applet);
    }

    public static void finishEngine(EngineBase applet) {
        instance().applets.put(instance().current, applet);
    }

    public static boolean isEngineComplete(EngineBase applet) {
        CipherOps runtime = instance();
        return runtime.selecting && runtime.applets.get(runtime.selected) == applet;
    }

    // The APDU object's channel status (ApduBuffer).

    public static void setStatus(byte newStatus) {
        status = newStatus;
    }

    public static byte getStatus() {
        return status;
    }

    /** Outgoing bytes are already in the APDU buffer; nothing more is sent. */
    public static void appendBytes(byte[] buffer, short offset, short length) {
    }

    /** All incoming bytes are in the APDU buffer from the start: no further block arrives. */
    public static short scanLength(byte[] buffer, short offset) {
        return 0;
    }

    // Allocation, tables and lookups (ByteFactory).

    public static byte[] allocateBytes(short size, byte flags) {
        return new byte[size];
    }

    public static boolean[] allocateFlags(short count, byte init) {
        return new boolean[count];
    }

    public static short[] allocateShorts(short count, byte init) {
        return new short[count];
    }

    public static Object[] allocateObjects(short count, byte init) {
        return new Object[count];
    }

    /** Every object counts as persistent. */
    public static byte typeCode(Object holder) {
        return 0;
    }

    public static void clearTables() {
    }

    public static void resetTables() {
    }

    public static void initializeTables() {
    }

    public static void prepareKeys() {
    }

    public static byte defaultAlgorithm() {
        return 0;
    }

    public static boolean isValidSpec(AppletId appletId) {
        return instance().applets.containsKey(appletId);
    }

    public static AppletId wrapBuffer(byte[] source, short offset, byte length) {
        AppletId appletId = new AppletId(source, offset, length);
        return isValidSpec(appletId) ? appletId : null;
    }

    public static short blockLength() {
        return FREE_MEMORY;
    }

    public static void setMode(byte newMode) {
        mode = newMode;
    }

    public static byte defaultMode() {
        return mode;
    }

    public static short defaultLength() {
        return FREE_MEMORY;
    }

    public static AppletId nullHandler() {
        return null;
    }

    public static AppletId defaultSpec() {
        return instance().current;
    }

    public static EngineHandler buildEngine(AppletId appletId, byte parameter) {
        EngineBase applet = instance().applets.get(appletId);
        return applet == null ? null : applet.createHandler(instance().current, parameter);
    }

    public static boolean isEnabled() {
        return false;
    }

    public static short lengthForOptionA() {
        return FREE_MEMORY;
    }

    public static short lengthForOptionB() {
        return FREE_MEMORY;
    }

    public static short lengthForOptionC() {
        return FREE_MEMORY;
    }
}
