/**
 * Accumulates bytes in a growable array. A requested capacity below 1 becomes 128, and a full
 * `append` grows the array to double its size. `toByteArray` returns a new array cut to the count
 * written so far.
 */
public final class ByteArrayBuilder {
	public int length;
	private byte[] data;

	public ByteArrayBuilder(int capacity) {
		if (capacity < 1) {
			capacity = 128;
		}
		this.data = new byte[capacity];
	}

	public final ByteArrayBuilder append(final byte value) {
		final int neededLength = this.length + 1;
		if (neededLength > this.data.length) {
			int newCap = neededLength;
			if (this.data.length << 1 > newCap) {
				newCap = this.data.length << 1;
			}
			final byte[] newData = new byte[newCap];
			System.arraycopy(this.data, 0, newData, 0, this.length);
			this.data = newData;
		}
		this.data[this.length] = value;
		this.length = neededLength;
		return this;
	}

	public final byte[] toByteArray() {
		final byte[] trimmed = new byte[this.length];
		System.arraycopy(this.data, 0, trimmed, 0, this.length);
		return trimmed;
	}
}
