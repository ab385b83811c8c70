/*
 * Parses a byte string of TLV objects into an ordered list of known tag entries and encodes such a
 * list back to bytes, with or without its MAC entries. Parsing runs through readTags and addTag,
 * which drop any object whose tag is not one of the TagType codes, so re-encoding a parsed list
 * can be shorter than the input.
 */
package app.crypto;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Holds a list of TagEntries.
 */
public class TagList {

   public static TagList parse(byte[] tlvBytes) {
      return new TagList(readTags(tlvBytes));
   }

   /**
    * Reads objects until the stream returns null; any IOException becomes a SeosException carrying
    * the whole input in hex.
    */
   private static List<TagEntry> readTags(byte[] tlvBytes) {
      final List<TagEntry> tags = new ArrayList<>();

      final SeosInputStream seosInputStream = new SeosInputStream(tlvBytes);
      try {
         SeosObject sobj;
         while ((sobj = seosInputStream.readObject()) != null) {
            addTag(tags, sobj);
         }
      } catch (IOException e) {
         throw new SeosException("Failed to read tag list from stream, data: " + HexUtils.toHex(tlvBytes), e);
      }
      return tags;
   }

   private static void addTag(List<TagEntry> tags, SeosObject sobj) {
      try {
         // The tag is narrowed to a byte before lookup; an unmatched code makes fromCode throw,
         // and the catch below skips that object.
         final TagType type = TagType.fromCode((byte) sobj.seosTag().tag());
         tags.add(new TagEntry(type, sobj.seosData()));
      } catch (final EnumConstantNotPresentException ex) {
         // ignore unknown tags
      }
   }

   private final List<TagEntry> tags = new ArrayList<>();

   /**
    * Entries are copied into this list, so later changes to the passed list are not seen; order
    * and duplicates are kept.
    */
   public TagList(List<TagEntry> entries) {
      tags.addAll(entries);
   }

   public TagList(TagEntry... entries) {
      this(Arrays.asList(entries));
   }

   public byte[] encode() {
      final FluentOutputStream fos = new FluentOutputStream();
      for (TagEntry entryObj : tags) {
         fos.write(entryObj.toBytes());
      }
      return fos.toByteArray();
   }

   public void add(TagEntry entry) {
      tags.add(entry);
   }

   /**
    * Linear scan returning the first entry of the type, or null when none is present.
    */
   public TagEntry get(TagType type) {
      for (TagEntry e : tags) {
         if (e.getType() == type) {
            return e;
         }
      }
      return null;
   }

   /**
    * Same concatenation as encode, but every MAC entry is left out; for example, a list of
    * CRYPTOGRAM then MAC yields only the CRYPTOGRAM bytes.
    */
   public byte[] encodeWithoutMac() {
      final FluentOutputStream fos = new FluentOutputStream();
      for (TagEntry entry : tags) {
         if (entry.getType() != TagType.MAC) {
            fos.write(entry.toBytes());
         }
      }
      return fos.toByteArray();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("{");
      Iterator<TagEntry> it = tags.iterator();
      while (it.hasNext()) {
         sb.append(it.next());
         if(it.hasNext()) {
            sb.append(", ");
         }
      }
      sb.append('}');
      return sb.toString();
   }

   public enum TagType {
      CRYPTOGRAM((byte) 0x85),
      LENGTH_EXPECTED((byte) 0x97),
      MAC((byte) 0x8E),
      STATUS_WORD((byte) 0x99),
      ALGORITHM_INFO((byte) 0xCD);

      private final byte code;

      TagType(byte code) {
         this.code = code;
      }

      public static TagType fromCode(byte tagCode) {
         for (TagType t : values()) {
            if (t.code == tagCode) {
               return t;
            }
         }
         throw new EnumConstantNotPresentException(TagType.class, HexUtils.toHex(tagCode));
      }

      public static TagType fromName(String name) {
         return Enum.valueOf(TagType.class, name);
      }

      public byte getCode() {
         return code;
      }
   }
}
