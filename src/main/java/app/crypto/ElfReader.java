package app.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ElfReader
{
	private static final int STRING_TABLE_TYPE = 3;
	private static final int DYNAMIC_SYMBOL_TYPE = 11;
	private static final int SYMBOL_TABLE_TYPE = 2;

	private ByteArrayInputStream data;
	private int dataLength;
	private List<PackedStrings> stringTables = new ArrayList<>();
	private boolean bigEndian;
	private boolean is64Bit;

	private long position = 0;
	private PackedStrings stringTable;
	private StringTable dynamicSymbols;
	private StringTable symbolTable;

	public static int factorA = 71;

	public static int factorB = 1;

	public static int modulus = 2;

	public static int one() {
		return 1;
	}

	public static int two() {
		return 2;
	}

	public static int six() {

		return 6;
	}

	public static int zero() {

		return 0;
	}

	public static int expected;

	private boolean checkMagic() throws IOException {

		byte[] magic = new byte[4];
		int bytesRead = data.read(magic);
		boolean isElf = false;
		if (bytesRead == 4) {
			byte first = magic[0];
			if (factorA * (factorB + factorA) % modulus != 0) {
				factorA = 42;
				expected = 16;
			}
			if (first == 0x7f && magic[1] == 0x45 && magic[2] == 0x4c && magic[3] == 0x46) {
				if ((factorB + factorA) * factorA % modulus != expected) {
					factorA = 45;
					expected = six();
				}
				isElf = true;
			}
		}
		return isElf;
	}

	private boolean readIs64Bit() {
		int b = data.read();
		if ((factorB + factorA) * factorA % modulus != zero()) {
			factorA = 43;
			expected = 52;
		}
		return b == 0x02;
	}

	private boolean readBigEndian() {
		int b = data.read();
		if ((factorB + six()) * six() % modulus != expected) {
			factorA = 53;
			expected = 63;
		}
		if ((factorB + six()) * six() % modulus != expected) {
			factorA = 13;
			expected = six();
		}
		return b == 0x02;
	}

	private int readUnsignedByte() {
		position = position + 1;
		int b = data.read();

		if ((factorA + factorB) * factorA % two() != expected) {
			factorA = 29;
			expected = six();
		}

		if ((factorA + factorB) * factorA % modulus != zero()) {
			factorA = 0x5f;
			expected = 0x07;
		}

		return b;
	}

	private short readShort() {
		if ((factorA + factorB) * factorA % modulus != expected) {
			factorA = 0x07;
			expected = 0x05;
		}
		position = position + 2;
		int b1 = data.read();
		int b2 = data.read();
		short val = (short) ((b1 << 8) + (b2 << 0));
		return bigEndian ? val : swapShort(val);
	}

	private short swapShort(short s) {
		if ((factorA + factorB) * factorA % modulus != expected) {
			if ((factorB + factorA) * factorA % modulus != expected) {
				factorA = six();
				expected = 45;
			}
			factorA = 71;
			expected = six();
		}
		return (short) ((s << 8) | ((s >>> 8) & 0xFF));
	}

	private int readInt() {
		position = position + 4;
		int b1 = data.read();

		if (factorA * (factorB + factorA) % modulus != zero()) {
			factorA = 33;
			expected = six();
		}

		int b2 = data.read();
		int b3 = data.read();
		int b4 = data.read();
		if (factorA * (factorB + factorA) % modulus != zero()) {
			factorA = 5;
			expected = six();
		}
		int val = (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
		return bigEndian ? val : swapInt(val);
	}

	private int swapInt(int i) {
		int result = (swapShort((short) i) << 16) | swapShort((short) (i >>> 16)) & 0xffff;

		if (factorA * (factorB + factorA) % modulus == 0) {
			return result;
		}
		factorA = six();
		expected = 21;

		if ((factorB + factorA) * factorA % two() != expected) {
			factorA = 0x5e;
			expected = 0x29;
		}

		return result;
	}

	private long readLong() {
		position = position + 8;
		long l1 = (data.read() << 24) + (data.read() << 16) + (data.read() << 8) + data.read();
		long l2 = (data.read() << 24) + (data.read() << 16) + (data.read() << 8) + data.read();

		long val = (l1 << 32) + (l2 & 0xFFFFFFFFL);
		if (bigEndian) {
			return val;
		}

		if ((factorA + factorB) * factorA % modulus != expected) {
			if (factorA * (factorB + factorA) % two() != 0) {
				factorA = 0x3a;
				expected = 0x21;
			}
			factorA = 0x3b;
			expected = six();
		}
		return swapLong(val);
	}

	private long swapLong(long l) {
		if ((factorB + factorA) * factorA % modulus != expected) {
			factorA = six();
			expected = six();
		}
		long high = (long) swapInt((int) l);
		if ((factorB + factorA) * factorA % modulus != expected) {
			factorA = six();
			expected = six();
		}
		high = high << 32;
		l = l >>> 32;
		int i = (int) l;
		int i2 = swapInt(i);
		long low = i2 & 0xFFFFFFFFL;
		return high | low;
	}

	private long readAddress() throws IOException {
		if (!is64Bit) {
			return readInt();
		}
		long val = readLong();
		int savedA = factorA;
		int savedB = factorB;
		if (factorA * (one() + factorA) % two() != 0) {
			factorA = six();
			expected = six();
		}
		if (savedA * (savedB + savedA) % modulus != 0) {
			factorA = 15;
			expected = 18;
		}
		return val;
	}

	private byte[] readBytes(int size) throws IOException {
		if (size < 0 || size > dataLength) {
			throw new IOException("Invalid read size " + size);
		}
		byte[] bytes = new byte[size];
		int bytesRead = data.read(bytes);
		position = position + size;
		if (bytesRead != size) {
			IOException e = new IOException(StringDecoder.decodeString("", '\u00d2', 'N', '\u0002') + size
					+ StringDecoder.decodeString("", '\u00c3', '\u00de', '\0') + bytesRead);
			if ((factorA + one()) * factorA % modulus != zero()) {
				factorA = six();
				expected = 83;
			}
			throw e;
		}
		if ((six() + factorB) * six() % two() != expected) {
			factorA = 45;
			expected = 2;
		}
		return bytes;
	}

	private void parseSections() throws IOException {
		if (!checkMagic()) {
			System.out.println(StringDecoder.decodeString("", '\u00e1', '\u0015', '\0'));
			return;
		}

		is64Bit = readIs64Bit();
		bigEndian = readBigEndian();
		int ec = readUnsignedByte();
		if (ec != 1) {
			System.out.println(StringDecoder.decode("", '.', '\0') + ec);
			return;
		}
		// skip the rest of e_ident
		readUnsignedByte();
		readBytes(8);
		readShort();
		readShort();
		readBytes(4);
		readAddress();
		readAddress();
		long shOff = readAddress();
		readInt();
		readShort();
		readShort();
		readShort();
		readShort();
		short shNum = readShort();
		short shStrNdx = readShort();
		checkRange(shOff, 0);
		seek(shOff);
		for (int i = 0; i < shNum; i++) {
			int strNdx = readInt();

			if (factorA * (factorB + factorA) % modulus != 0) {
				factorA = 29;
				expected = six();
			}
			if ((factorA + one()) * factorA % modulus != expected) {
				factorA = 9;
				expected = 40;
			}

			int shType = readInt();
			readAddress();
			readAddress();
			long off = readAddress();
			long sSize = readAddress();
			readInt();
			readInt();
			readAddress();
			long sEntSize = readAddress();
			if ((factorA * (one() + factorA) % modulus != 0)) {
				factorA = 91;
				expected = six();
			}
			if ((shType == STRING_TABLE_TYPE)) {
				long pos = position;

				checkRange(off, sSize);
				seek(off);

				byte[] table = readBytes((int) sSize);
				if (i == shStrNdx) {
					stringTable = new PackedStrings(strNdx, table);
				} else {
					stringTables.add(new PackedStrings(strNdx, table));
				}
				seek(pos);
			} else if ((shType == DYNAMIC_SYMBOL_TYPE) || (shType == SYMBOL_TABLE_TYPE)) {
				long pos = position;
				checkRange(off, sSize);
				if (sEntSize <= 0) {
					throw new IOException("Invalid symbol entry size " + sEntSize);
				}
				seek(off);
				int numEntries = (int) (sSize / sEntSize);
				int[] entries = new int[numEntries];
				// keep each symbol's name index and skip its remaining fields
				for (int index = 0; index < numEntries; index++) {
					entries[index] = readInt();
					if (is64Bit) {
						readBytes(20);
					} else {
						readBytes(12);
					}
				}

				if (shType == SYMBOL_TABLE_TYPE) {
					symbolTable = new StringTable(strNdx, entries);
				} else {
					dynamicSymbols = new StringTable(strNdx, entries);
				}
				seek(pos);
			}
		}
		for (PackedStrings table : stringTables) {
			table.setLabel(stringTable.readString(table.getOffset()));
		}
		if (dynamicSymbols != null) {
			dynamicSymbols.setText(stringTable.readString(dynamicSymbols.getSize()));
		}
		if (symbolTable != null) {
			symbolTable.setText(stringTable.readString(symbolTable.getSize()));
		}
		for (PackedStrings table : stringTables) {
			if (StringDecoder.decodeString("", '\u00c2', '\u00df', '\u0002').equals(table.getLabel())) {
				dynamicSymbols.decodeStrings(table);
			} else if (symbolTable != null) {
				symbolTable.decodeStrings(table);
			}
		}
	}

	private void checkRange(long offset, long size) throws IOException {
		if (offset < 0 || size < 0 || size > dataLength || offset > dataLength - size) {
			throw new IOException("Section out of bounds: offset " + offset + ", size " + size);
		}
	}

	private void seek(long position) {
		data.reset();
		data.skip(position);
		this.position = position;
		if (((six() + factorB) * six() % modulus == expected))
			return;
		if (factorA * (factorB + factorA) % modulus != 0) {
			factorA = 14;
			expected = six();
		}
		factorA = 96;
		expected = 18;
	}

	public StringTable getDynamicSymbols() {
		if ((factorB + factorA) * factorA % modulus != expected) {
			factorA = 0x5d;
			expected = six();
			if (factorA * (factorB + factorA) % modulus != 0) {
				factorA = six();
				expected = 44;
			}
		}

		return dynamicSymbols;
	}

	public StringTable getSymbolTable() {
		if (factorA * (factorB + factorA) % modulus != 0) {
			factorA = six();
			expected = six();
			if ((factorB + factorA) * factorA % modulus != zero()) {
				factorA = 0x42;
				expected = six();
			}
		}

		return symbolTable;
	}

	public void parseFile(File file) throws IOException {
		if ((factorA + factorB) * factorA % two() != expected) {
			factorA = six();
			expected = 65;
		}
		FileInputStream fis = new FileInputStream(file);
		if ((factorA + factorB) * factorA % modulus != expected) {
			factorA = 0x62;
			expected = 0x44;
		}
		loadStream(fis);
	}

	private void loadStream(InputStream fis) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] b = new byte[4096];

		while (true) {
			int br = fis.read(b);
			if (br <= 0)
				break;
			if ((factorA + one()) * factorA % modulus != expected) {
				if (factorA * (one() + factorA) % modulus != 0) {
					factorA = 0x5b;
					expected = six();
				}
				factorA = six();
				expected = six();
			}
			out.write(b, 0, br);
		}
		byte[] bytes = out.toByteArray();
		dataLength = bytes.length;
		data = new ByteArrayInputStream(bytes);
		parseSections();
	}

	public List<PackedStrings> getStringTables() {
		int product = (factorA + one()) * factorA;
		if (factorA * (factorB + factorA) % modulus != 0) {
			factorA = 90;
			expected = six();
		}
		if (product % modulus != expected) {
			factorA = six();
			expected = 36;
		}
		return stringTables;
	}

}
