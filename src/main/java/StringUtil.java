import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class StringUtil {
	public static int version = 1;
	private static final int[] segments = new int[16];
	private static final short[] angleTable = DataReader.readShortArray(21);

	private static boolean isWhitespace(final int c) {
		return c == ' ' || c == '\n' || c == '|' || c == '\r' || c == '\t';
	}

	public static final int clamp(final int value, final int min, final int max) {
		if (value > max) {
			return max;
		}
		if (value < min) {
			return min;
		}
		return value;
	}

	private static int copyChars(final StringBuffer dst, final StringBuffer src,
			final int start, final int count, final boolean[] overflow) {
		int copied = 0;
		int extra = 0;
		for (int end = start + count, i = start; i < end; ++i) {
			if (src.charAt(i) == '-') {
				++extra;
				if (i + 1 >= end || src.charAt(i + 1) != '-') {
					continue;
				}
				dst.append('-');
				++i;
			} else {
				dst.append(src.charAt(i));
			}
			if (++copied > count) {
				if (null != overflow) {
					overflow[0] = true;
				}
				break;
			}
		}
		return copied + extra;
	}

	public static final int wrapText(final StringBuffer src, final int width, final StringBuffer dst) {
		return wrapTextCore(src, 0, width, dst, 0, '|', null);
	}

	public static final int wrapTextWidth(final StringBuffer src, final int start, final int width, final StringBuffer dst) {
		return wrapTextCore(src, start, width, dst, 0, '|', null);
	}

	public static final int wrapTextFrom(final StringBuffer src, final int width,
			final StringBuffer dst, final int maxLines, final char newline, final boolean[] overflow) {
		return wrapTextCore(src, 0, width, dst, maxLines, newline, overflow);
	}

	public static final int wrapTextCore(final StringBuffer src, final int start, final int width,
			final StringBuffer dst, final int maxLines, final char newline, final boolean[] overflow) {
		if (src == dst) {
			App.showErrorCode(53);
			return 0;
		}
		int x = 0;
		int lines = 0;
		if (null != overflow) {
			overflow[0] = false;
		}
		for (int i = start; i < src.length(); ++i) {
			if (src.charAt(i) == ' ') {
				dst.append(' ');
				++x;
			} else if (src.charAt(i) == '\n' || src.charAt(i) == '|') {
				dst.append(newline);
				x = 0;
			} else {
				int wordLen = 0;
				int wordDisplay = 0;
				int breaks = 0;
				int j;
				for (j = i; j < src.length() && !isWhitespace(src.charAt(j)); ++j) {
					if (src.charAt(j) == '-') {
						if (j + 1 < src.length() && src.charAt(j + 1) == '-') {
							++wordDisplay;
							++wordLen;
							++j;
							continue;
						} else {
							StringUtil.segments[breaks * 2] = wordDisplay;
							StringUtil.segments[breaks * 2 + 1] = wordLen;
							++breaks;
						}
					} else {
						++wordDisplay;
					}
					++wordLen;
				}
				if (x + wordDisplay > width) {
					int bestDrop = -1;
					for (int k = 0; k < breaks && x + StringUtil.segments[k * 2] + 1 <= width; ++k) {
						bestDrop = k;
					}
					if (bestDrop != -1) {
						i += copyChars(dst, src, i, StringUtil.segments[bestDrop * 2 + 1], overflow);
						dst.append('-');
						dst.append(newline);
						++lines;
						wordDisplay -= StringUtil.segments[bestDrop * 2];
					} else {
						while (dst.length() > 0 && isWhitespace(dst.charAt(dst.length() - 1))) {
							dst.deleteCharAt(dst.length() - 1);
						}
						dst.append(newline);
						++lines;
					}
					x = 0;
				}
				if (maxLines != 0 && lines >= maxLines) {
					if (overflow != null) {
						overflow[0] = true;
					}
					return i;
				}
				final int wordBytes = copyChars(dst, src, i, j - i, overflow);
				i += wordBytes - 1;
				x += wordDisplay;
			}
		}
		return src.length();
	}

	public static final int countLines(final StringBuffer text) {
		int lines = 1;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == '\n' || text.charAt(i) == '|') {
				++lines;
			}
		}
		return lines;
	}

	public static final int stringLength(final char[] buf) {
		for (int i = 0; i < buf.length; ++i) {
			if (buf[i] == '\u0000') {
				return i;
			}
		}
		return buf.length;
	}

	public static final long sqrt(long n) {
		if (n == 0L) {
			return 0L;
		}
		n = (n << 8);
		long root = n / 256L + 256L >> 1;
		root = (root + n / root >> 1);
		root = (root + n / root >> 1);
		root = (root + n / root >> 1);
		for (int i = 0; i < 12; ++i) {
			final long prev = root;
			if ((root = (root + n / root >> 1)) == prev) {
				break;
			}
		}
		return root;
	}

	public static final int angleAt(final int index) {
		return StringUtil.angleTable[index];
	}

	public static final int angleToDirection(final int angle) {
		switch (angle) {
		case 0:
			return 1;
		case 32:
			return 4;
		case 64:
			return 2;
		case 96:
			return 5;
		case 128:
			return 0;
		case 160:
			return 7;
		case 192:
			return 3;
		case 224:
			return 6;
		default:
			return 0;
		}
	}

	public static final int directionToAngle(final int direction) {
		switch (direction) {
		case 1:
			return 0;
		case 4:
			return 32;
		case 2:
			return 64;
		case 5:
			return 96;
		case 7:
			return 160;
		case 3:
			return 192;
		case 6:
			return 224;
		default:
			return 128;
		}
	}

	public static final DataInputStream readRecord(final String name) throws Exception {
		final RecordStore rs = RecordStore.openRecordStore(name, false);
		ByteArrayInputStream input;
		try {
			final RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
			input = new ByteArrayInputStream(rs.getRecord(enumeration.nextRecordId()));
		} catch (Exception ex) {
			throw ex;
		} finally {
			rs.closeRecordStore();
		}
		System.gc();
		return new DataInputStream(input);
	}

	public static final RecordStore openStore(final String name, final boolean create) {
		try {
			return RecordStore.openRecordStore(name, create);
		} catch (Exception ex) {
			App.reportError(ex, 80);
			return null;
		} catch (Error error) {
			App.showErrorCode(80);
			return null;
		}
	}

	public static final void closeStore(final RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception ex) {
			App.reportError(ex, 82);
		} catch (Error error) {
			App.showErrorCode(82);
		}
	}

	public static final void writeRecord(final String name, final byte[] data) {
		deleteStore(name);
		final RecordStore rs = openStore(name, true);
		if (rs != null) {
			try {
				rs.addRecord(data, 0, data.length);
			} catch (Exception ex) {
				App.reportError(ex, 83);
			} catch (Error error) {
				App.showErrorCode(83);
			} finally {
				closeStore(rs);
			}
		}
	}

	public static final boolean hasStore(final String name) {
		final String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; ++i) {
				if (names[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public static final void deleteStore(final String name) {
		while (hasStore(name)) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreNotFoundException ex) {
			} catch (RecordStoreException ex) {
				App.reportError(ex, 81);
			}
		}
	}

	public static final void resetStore(final String name) throws RecordStoreException {
		RecordStore store;
		if ((store = openStore(name, true)) != null) {
			closeStore(store);
		}
	}
}
