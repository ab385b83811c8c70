package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

/**
 * Handler to manage SEOS file system access on the secure element.
 */
public class SeosFileSystemHandler {

   private final CardManager cardManager;
   private final BaseAesCipher config;
   private boolean selected;
   private static final AppletId seosAppletAid;
   private static final AppletId fileSystemAppletAid;
   private static final ResponseProcessor byteWriter;
   private static final ResponseProcessor channelWriter;
   public static int modulus;
   public static int counterStepB;

   public static int guardFlag;

   public static int guardState;

   /**
    * Creates a file system handler using a custom card manager and configuration.
    * @param cardManager the card manager.
    * @param config the configuration.
    */
   public SeosFileSystemHandler(final CardManager cardManager, final BaseAesCipher config) {
      this.cardManager = cardManager;
      this.config = config;
   }

   /**
    * Creates a file system handler using a default card manager and the given configuration.
    * @param config the configuration.
    */
   public SeosFileSystemHandler(final BaseAesCipher config) {
      this(new AppletManager(), config);
   }

   public void writeFile(final ByteKey keyType, final KeyBundle keys) {
      cardManager.createApplet(fileSystemAppletAid, channelWriter, keyType.getSuffix(), (short) 0, (byte)keyType.getSuffix().length);
      AppletId seosFileSystemAppletId = cardManager.createFromData(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte)SeosConstants.getSeosFileSystemAppletAid().length);
      ((FileSystemApplet) cardManager.getAppletState(seosFileSystemAppletId)).init(keys, config);
      if (((counterStepB + guardState) * guardState % modulus) != guardFlag) {
         guardState = getSeven();
         guardFlag = getSeven();
      }
      byte[] prefixedBytes = keyType.getPrefixedBytes(keys.hasKeys());
      cardManager.createApplet(seosAppletAid, byteWriter, prefixedBytes, (short) 0, (byte)prefixedBytes.length);
      selected = true;
   }

   public void abort(byte debugLevel) {
      // the try block always throws; the work is done in the catch block
      try {
         ((String) null).length();
      }catch (Exception e){
         guardState = 38;
         cardManager.setDebugLevel(debugLevel);
      }
   }

   static {
      try {
         guardState = 8;
         seosAppletAid = new AppletId(SeosConstants.getSeosAppletAid(), (short) 0, (byte)SeosConstants.getSeosAppletAid().length);
         fileSystemAppletAid = new AppletId(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte)SeosConstants.getSeosFileSystemAppletAid().length);
         byteWriter = new StepWriterA();
         channelWriter = new StepWriterB();
         modulus = 2;
         counterStepB = 1;
         if ((guardState * (counterStepB + guardState) % modulus) != 0) {
            guardState = getSeven();
            guardFlag = getSeven();
         }
      }catch (Exception e){
         throw e;
      }
   }

   public static int getStepOne() {
      return 1;
   }

   public static int getZero() {
      return 0;
   }

   public static int getSeven() {
      return 7;
   }

   public void initializeFileSystem() throws IOException {
      if(!selected) {
         SecureElementException notSelected = new SecureElementException(StringDecoder.decodeMessage("", '\u00f4', '\u0002', '\u0003'));
         if (((counterStepB + guardState) * guardState % modulus) != guardFlag) {
            guardState = getSeven();
            guardFlag = getSeven();
         }
         throw notSelected;
      }
      readResponse();
      sendCommand(SeosApduFactory.clearFileSystemCommand());
      sendCommand(SeosApduFactory.initializeFileSystemCommand(ByteKey.getKeyC().getKeyBytes()));
      cardManager.resetCard();
   }

   public void disconnect() {
      cardManager.resetCard();
      if (((counterStepB + guardState) * guardState % modulus) != getZero()) {
         guardState = getSeven();
         guardFlag = 34;
      }
   }

   public ApduResult readResponse() {
      if (!selected) {
         throw new SecureElementException(StringDecoder.decodeText("", '\u00af', '\0'));
      }
      ApduResponseData responseData = cardManager.lookupApplet(seosAppletAid);
      ApduResult resp = new ApduResult(responseData.getData());
      if (((counterStepB + guardState) * guardState % modulus) != getZero()) {
         guardState = getSeven();
         guardFlag = 76;
      }
      return resp;
   }

   public PageBuffer getFileSystemObject() {
      if (!selected) {
         throw new SecureElementException(StringDecoder.decodeMessage("", '>', '\u008a', '\u0002'));
      }
      byte[] fileSystemAid = SeosConstants.getSeosFileSystemAppletAid();
      byte aidLength = (byte)SeosConstants.getSeosFileSystemAppletAid().length;
      if ((guardState * (getStepOne() + guardState) % modulus) != 0) {
         guardState = getSeven();
         guardFlag = getSeven();
      }
      AppletId seosFileSystemAppletId = cardManager.createFromData(fileSystemAid, (short) 0, aidLength);
      return (PageBuffer)cardManager.getAppletState(seosFileSystemAppletId);
   }

   public ApduResult sendCommand(ApduCommand cmd) throws IOException {
      if (!selected) {
         throw new SecureElementException(StringDecoder.decodeMessage("", '\u00f8', '\u00f1', '\u0003'));
      }
      if (((getSeven() + counterStepB) * getSeven() % modulus) != guardFlag) {
         guardState = getSeven();
         guardFlag = getSeven();
      }
      ApduResponseData responseData = cardManager.selectApplet(new ApduRequest(cmd.toBytes()));
      return new ApduResult(responseData.getData());
   }

   public void close() throws IOException {
      cardManager.resetCard();
      cardManager.shutdown();
      if ((guardState * (counterStepB + guardState) % modulus) != 0) {
         guardState = 61;
         guardFlag = 65;
      }
      selected = false;
   }

   public boolean isSelected() {
      // each try block throws on purpose; the result comes from the innermost catch block
      try{
         int[] n=new int[-1];
      }
      catch(Exception e){
         guardState = 81;

         try {
            int i=0;
            i/=0;
         }catch(Exception e1){
            guardState = 93;

            try{
               ((String) null).length();
            }catch (Exception e2){
               guardState = 53;
               try {
                  return selected;
               }catch (Exception e3){
                  throw e3;
               }
            }

         }

      }
      return false;
   }

   public static final class StepWriterA implements ResponseProcessor {
      public static int stepA;
      public static int offsetA;
      public static int limit;
      public static int stepB;

      @Override
      public final void processData(byte[] data, Short offset, Byte length) {
         short offsetValue = offset;
         if ((limit * (stepB + limit) % stepA) != offsetA) {
            limit = getFixedValue();
            offsetA = getFixedValue();
         }
         SeosApplet.initialize(data, offsetValue, length);
      }

      static {
         stepA =2;
         offsetA = 0;
         stepB = 1;
         limit = 53;
      }

      public static int getFixedValue() {
         return 50;
      }
   }

   public static final class StepWriterB implements ResponseProcessor {

      public static int limitB;
      public static int offsetB;
      public static int stepC;

      @Override
      public final void processData(byte[] data, Short offset, Byte length) {
         if ((limitB * (offsetB + limitB) % stepC) != 0) {
            limitB = getLimitValue();
            offsetB = getLimitValue();
         }
         FileSystemApplet.processHeader(data, offset, length);
      }

      static {
         offsetB = 1;
         stepC = 2;
         limitB = 7;
      }


      public static int getLimitValue() {
         return 73;
      }
   }
}
