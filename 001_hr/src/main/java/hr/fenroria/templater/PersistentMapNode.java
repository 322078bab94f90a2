/*
 * Holds two or more key-value pairs that share one key hash, as a childless node of a hash-trie
 * map, and answers lookups by scanning them in order through indexOf. Lookups first compare the
 * caller's shift with the node's own and report a miss when they differ. Every update returns a
 * new node: put replaces or appends a pair, while remove and filter shrink the pair list and
 * collapse to a one-entry BitmapIndexedNode or an EmptyMapNode when too few pairs remain. A static
 * two-slot string table, decoded on first use by decrypt, supplies the exception messages.
 */
package hr.fenroria.templater;

import java.io.Serializable;

/**
 * A terminal node without children. All of its entries share the same key hash, so lookups compare the keys one by one.
 * It is never changed in place: adding or removing entries produces a new node.
 */
final class PersistentMapNode<K, V> extends MapNode {
	/**
	 * Shared hash of every stored key; getHash returns it for any position, and forEachWithHash
	 * and the collapsed BitmapIndexedNode both receive it.
	 */
	private final int keyHash;
	/**
	 * Trie depth of this node; findNode, containsKey and getOrElse skip the scan and report a miss
	 * when the caller's shift differs from it.
	 */
	private final int shift;
	/**
	 * Not final, but set only in the constructor; positions returned by indexOf refer to this
	 * array's iteration order.
	 */
	EntryArray<Pair<K, V>> entries;
	/**
	 * Filled once by the static initializer with two interned strings; decrypt reads one slot per
	 * call.
	 */
	private static final String[] ENCRYPTED;
	/**
	 * Lazy cache parallel to ENCRYPTED; a null slot means that entry has not been decoded yet.
	 */
	private static final String[] DECRYPTED;

	static {
		final String[] strings = new String[2];
		int count = 0;
		final String packed = "";
		final int packedLength = packed.length();
		// The first chunk's length is the char code of '1', which is 49; the length of each later
		// chunk is read from the char just after the chunk before it.
		int chunkLength = '1';
		int offset = -1;
		while (true) {
			offset++;
			final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				final int mask;
				// Each char is XORed with one of seven fixed masks picked by its position mod 7,
				// so the mask pattern repeats every seven chars.
				switch (j % 7) {
					case 0:
						mask = 76;
						break;
					case 1:
						mask = 38;
						break;
					case 2:
						mask = 99;
						break;
					case 3:
						mask = 49;
						break;
					case 4:
						mask = 68;
						break;
					case 5:
						mask = 31;
						break;
					default:
						mask = 88;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			strings[count++] = new String(chars).intern();
			// Advance past the chunk and stop at the end; otherwise the char at the new offset
			// gives the next chunk's length, and the loop's offset++ then steps over that length
			// char.
			if ((offset += chunkLength) >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(offset);
		}
		ENCRYPTED = strings;
		DECRYPTED = new String[2];
	}

	/**
	 * Predicate for remove: true for the pair whose key Boxes.sameValue reports as equal to the
	 * key being removed.
	 */
	private static boolean matches(final Object key, final Pair entry) {
		return Boxes.sameValue(entry.key, key);
	}

	public PersistentMapNode(final int keyHash, final int shift, final EntryArray<Pair<K, V>> entries) {
		super();
		// A single pair is stored in a BitmapIndexedNode instead, which is why remove and filter
		// convert rather than build a one-entry node of this type.
		Requirements.require(entries.length() >= 2);

		this.keyHash = keyHash;
		this.shift = shift;
		this.entries = entries;
		MemoryFences.releaseFence();
	}

	@Override
	public final IndexedNode nodeAt(final int pos) {
		// The node has no children, so every position, valid or not, throws.
		throw new IndexOutOfBoundsException(decrypt(32442, -29611));
	}

	@Override
	public final boolean isSparse() {
		return false;
	}
	@Override
	public final boolean isDense() {
		return true;
	}

	@Override
	public final int getShift() {
		return 0;
	}
	@Override
	public final int totalBits() {
		// Product of entry count and shift: for example, 3 entries at shift 10 give 30.
		return entries.length() * shift;
	}

	@Override
	public final int entryCount() {
		return entries.length();
	}
	@Override
	public final K keyAt(final int pos) {
		return entryAt(pos).key;
	}
	@Override
	public final V valueAt(final int pos) {
		return entryAt(pos).value;
	}
	@Override
	public final Pair<K, V> entryAt(final int pos) {
		return entries.get(pos);
	}
	@Override
	public final int getHash(final int pos) {
		// All entries share one hash, so the position is not consulted.
		return keyHash;
	}
	@Override
	public final void forEachKey(final Mapper action) {
		// Walks every slice from the first, so the action receives each stored Pair element.
		forEachSlice(entries, 0, action);
	}
	@Override
	public final void forEachEntry(final BiConsumer action) {
		// Unpacks each Pair into key and value for the two-argument action; a null element raises
		// MatchException. The intersection cast makes the lambda serializable.
		final Mapper entryAction = (Mapper<Pair, Object> & Serializable) entry -> {
			if (entry != null) {
				return action.accept(entry.key, entry.value);
			}
			throw new MatchException(null);
		};
		forEachSlice(entries, 0, entryAction);
	}
	@Override
	public final void forEachWithHash(final TriConsumer action) {
		// Each pair is handed over with the shared keyHash as its third argument.
		for (KeyIterator<Pair<K, V>> it = entries.keyIterator(); it.hasNext(); ) {
			final Pair<K, V> next = it.next();
			action.accept(next.key, next.value, keyHash);
		}
	}
	@Override
	public final SearchResult findNode(final Object key, final int keyHash, final int shift, final int maxChildren) {
		if (this.shift == shift) {
			final int index = indexOf(key);
			if (index >= 0) {
				return new FoundResult<>(entries.get(index).value);
			}
		}
		return NotFoundResult.INSTANCE;
	}

	@Override
	public final boolean containsKey(final Object k, final int keyHash, final int shift, final int maxChildren) {
		if (this.shift != shift) {
			return false;
		}
		final int index = indexOf(k);
		return index >= 0;
	}

	@Override
	public final Object getValue(final Object k, final int keyHash, final int shift, final int maxChildren) {
		// A miss is signalled by calling next on Iterators.EMPTY; if that call returns, its result
		// is rethrown unchecked through sneakyThrow.
		final SearchResult result = findNode(k, keyHash, shift, maxChildren);
		if (result.isEmpty()) {
			throw sneakyThrow(Iterators.EMPTY.next());
		}
		return result.get();
	}

	@Override
	public final Object getOrElse(final Object k, final int keyHash, final int shift, final int maxChildren, final Supplier supplier) {
		if (this.shift != shift) {
			return supplier.get();
		}
		final int index = indexOf(k);
		// The supplier runs only on a miss or a shift mismatch, never when the key is found.
		return index == -1 ? supplier.get() : entries.get(index).value;
	}

	@Override
	public final MapNode put(final Object k, final Object v, final int keyHash, final int shift, final int maxChildren, final boolean updateIfExists) {
		final int index = indexOf(k);
		if (index >= 0) {
			if (!updateIfExists) {
				return this; // nothing to do
			} else if (entries.get(index).value == v) {
				return this; // exactly the same
			} else {
				final EntryArray entries2 = entries.replaceAt(index, new Pair(k, v));
				return new PersistentMapNode<>(keyHash, shift, entries2);
			}
		} else {

			final EntryArray newEntries = entries.append(new Pair(k, v));
			return new PersistentMapNode<>(keyHash, shift, newEntries);
		}
	}

	@Override
	public final MapNode remove(final Object k, final int keyHash, final int shift, final int maxChildren) {
		// Returning this on a miss lets callers detect "no change" by identity; containsKey also
		// covers the shift mismatch.
		if (!containsKey(k, keyHash, shift, maxChildren)) {
			return this; // no changes, nothing found to remove
		}
		// With isFlipped true, the entry whose key matches is dropped and all others are kept.
		final EntryArray newEntries = filterEntries(entries, (Mapper<Pair, Object> & Serializable) e -> matches(k, e), true);
		final int size = newEntries.length();
		// The constructor required at least two pairs and exactly one key matched, so at least one
		// remains; one pair collapses to a BitmapIndexedNode whose bitmap is 1 << (shift & 31),
		// for example 32 at shift 5, with data [key, value] and hashes [keyHash].
		if (size == 1) {
			final Pair e = (Pair) newEntries.get(0);
			if (e == null) {
				throw new MatchException(null);
			}
			final Object ek = e.key;
			final Object ev = e.value;
			return new BitmapIndexedNode<>(1 << (shift & 0x1f), 0, new Object[]{ek, ev}, new int[]{keyHash}, 1, shift);
		} else {
			return new PersistentMapNode<>(keyHash, shift, newEntries);
		}
	}

	@Override
	public final MapNode filter(final Mapper predicate, final boolean remove) {
		final EntryArray newEntries = filterEntries(entries, predicate, remove);
		final int size = newEntries.length();
		if (size == 0) {
			return EmptyMapNode.empty();
		}
		if (size == 1) {
			final Pair e = (Pair) newEntries.first();
			if (e != null) {
				final Object ek = e.key;
				final Object ev = e.value;
				return new BitmapIndexedNode<>(1 << (shift & 0x1f), 0, new Object[]{ek, ev}, new int[]{keyHash}, 1, shift);
			}
			throw new MatchException(null);
		}
		// filterEntries returns its source when nothing was dropped, so an equal length means no
		// change.
		if (size == entries.length()) {
			return this;
		}
		return new PersistentMapNode<>(keyHash, shift, newEntries);
	}

	@Override
	public final MapNode copy() {
		// The new node shares the same EntryArray instance; this method copies no elements.
		final EntryArray<Pair<K, V>> array = entries;
		return new PersistentMapNode<>(keyHash, shift, array);
	}

	/**
	 * Return the position of the key-value pair in the data array.
	 *
	 * @param key the key to look for
	 * @return index of the key-value, or -1 if not found
	 */
	public final int indexOf(Object key) {
		// First match in iteration order wins, and cost grows linearly with the entry count.
		final KeyIterator<Pair<K, V>> keys = entries.keyIterator();
		int index = 0;
		while (keys.hasNext()) {
			final Pair<K, V> entry = keys.next();
			final K ek = entry.key;
			if (Boxes.sameValue(ek, key)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Keeps the elements whose predicate result differs from {@code isFlipped}, returning the source itself when nothing was dropped.
	 */
	private static EntryArray filterEntries(final EntryArray source, final Mapper predicate, final boolean isFlipped) {
		// Only the prefix array is tested here; for a NestedEntryArray the slices from index 1 on
		// are filtered through forEachSlice.
		final Object[] prefix = source.prefix;
		final int length = prefix.length;
		int i = 0;
		// Elements before the first dropped index i are all kept, so they can be copied as a
		// block.
		while (i != length) {
			if (Boxes.unboxBoolean(predicate.apply(prefix[i])) == isFlipped) {
				// a set bit marks a later prefix element that is kept; all elements before i are kept
				int bitmap = 0;
				for (int j = i + 1; j < length; j++) {
					if (Boxes.unboxBoolean(predicate.apply(prefix[j])) != isFlipped) {
						bitmap |= 1 << j;
					}
				}
				// Example: prefix [a, b, c, d] with b and d dropped stops at i = 1 with bit 2 set,
				// so newLength = 1 + 1 = 2 and the result is [a, c].
				final int newLength = i + Integer.bitCount(bitmap);
				// A nested array is rebuilt through a builder: first the kept prefix elements,
				// then each later slice element tested by EntryArray.addIfKept.
				if (source instanceof NestedEntryArray) {
					final EntryArrayBuilder builder = new EntryArrayBuilder<>();
					for (int k = 0; k < i; k++) {
						builder.add(prefix[k]);
					}
					int k = i + 1;
					// k walks the later positions and copies each one marked in bitmap until i
					// reaches newLength.
					while (i != newLength) {
						if ((1 << k & bitmap) != 0) {
							builder.add(prefix[k]);
							i++;
						}
						k++;
					}
					forEachSlice(source, 1, (Mapper<Object, Object> & Serializable) element -> EntryArray.addIfKept(predicate, isFlipped, builder, element));
					return builder.build();
				}
				// A flat array with every element dropped maps to the shared empty instance.
				if (newLength == 0) {
					return EmptyEntryArray.INSTANCE;
				}
				final Object[] newData = new Object[newLength];
				System.arraycopy(prefix, 0, newData, 0, i);
				int k = i + 1;
				while (i != newLength) {
					if ((1 << k & bitmap) != 0) {
						newData[i] = prefix[k];
						i++;
					}
					k++;
				}
				return new FlatEntryArray<>(newData);
			}
			i++;
		}
		// No prefix element was dropped: a flat array is returned unchanged, while a nested one
		// copies its prefix and filters its remaining slices with addIfRetained.
		if (source instanceof NestedEntryArray) {
			final EntryArrayBuilder builder = new EntryArrayBuilder<>();
			builder.initFrom(prefix);
			forEachSlice(source, 1, (Mapper<Object, Object> & Serializable) element -> EntryArray.addIfRetained(predicate, isFlipped, builder, element));
			return builder.build();
		}
		return source;
	}

	/**
	 * Applies the action to every element stored in the slices from {@code firstSlice} on.
	 */
	private static void forEachSlice(final EntryArray source, final int firstSlice, final Mapper action) {
		final int sliceCount = source.sliceCount();
		for (int i = firstSlice; i < sliceCount; i++) {
			// slices are nested deeper the closer they are to the middle
			final int middle = sliceCount / 2;
			// Equals middle minus the distance from the middle; with 5 slices the levels for
			// slices 0 to 4 are 0, 1, 2, 1, 0.
			final int level = middle + 1 - Math.abs(i - middle) - 1;
			ArrayTraversal.INSTANCE.forEachRecursive(level, source.slice(i), action);
		}
	}

	@Override
	public final boolean equals(final Object o) {
		// Only shift, entry count and the key-to-value pairs are compared; keyHash is not. Order
		// does not matter, since each key is looked up in the other node and values are compared
		// with Boxes.sameValue.
		if (o instanceof PersistentMapNode) {
			final PersistentMapNode that = (PersistentMapNode) o;
			if (this == that) {
				return true;
			}
			if (this.shift != that.shift) {
				return false;
			}
			if (entries.length() != that.entries.length()) {
				return false;
			}
			for (KeyIterator<Pair<K, V>> it = entries.keyIterator(); it.hasNext(); ) {
				final Pair<K, V> entry = it.next();
				// A null entry raises MatchException instead of being compared.
				if (entry == null) {
					throw new MatchException(null);
				}
				final K key = entry.key;
				final V value = entry.value;
				final int thatIndex = that.indexOf(key);
				if (thatIndex < 0 || !Boxes.sameValue(value, ((Pair) that.entries.get(thatIndex)).value)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final int size() {
		return entries.length();
	}

	@Override
	public final int hashCode() {
		// Every call throws, so instances cannot serve as keys in hash-based collections.
		throw new UnsupportedOperationException(decrypt(32443, -544));
	}

	private static String decrypt(final int id, final int seed) {
		// The masked id selects a slot in the two-entry tables.
		final int index = (id ^ 0x7eba) & 0xffff;
		if (DECRYPTED[index] == null) {
			final char[] chars = ENCRYPTED[index].toCharArray();
			// The low byte of the first char picks an offset from cipherOffset; it is subtracted
			// from the seed's low and high bytes, each wrapped into 0 to 255.
			final int offset = cipherOffset(chars[0] & 0xff);
			int even = (seed & 0xff) - offset;
			if (even < 0) {
				even += 256;
			}
			int odd = ((seed & 0xffff) >>> 8) - offset;
			if (odd < 0) {
				odd += 256;
			}
			// Even and odd positions use separate keys, and each key is updated after every char
			// by rotating its byte right by 3 and XORing in the decoded char, so every output
			// depends on the earlier chars of the same parity.
			for (int j = 0; j < chars.length; j++) {
				if (j % 2 == 0) {
					chars[j] = (char) (chars[j] ^ even);
					even = ((even >>> 3 | even << 5) ^ chars[j]) & 0xff;
				} else {
					chars[j] = (char) (chars[j] ^ odd);
					odd = ((odd >>> 3 | odd << 5) ^ chars[j]) & 0xff;
				}
			}
			// Cached per slot, so later calls with the same id return the stored string without
			// decoding again.
			DECRYPTED[index] = new String(chars).intern();
		}
		return DECRYPTED[index];
	}

	private static int cipherOffset(final int first) {
		// Maps each byte value to a fixed offset; the caller masks its argument to 0..255, and 255
		// falls through to default.
		switch (first) {
			case 0: return 80;
			case 1: return 26;
			case 2: return 162;
			case 3: return 21;
			case 4: return 94;
			case 5: return 97;
			case 6: return 106;
			case 7: return 39;
			case 8: return 225;
			case 9: return 167;
			case 10: return 212;
			case 11: return 234;
			case 12: return 57;
			case 13: return 47;
			case 14: return 157;
			case 15: return 180;
			case 16: return 123;
			case 17: return 163;
			case 18: return 42;
			case 19: return 15;
			case 20: return 166;
			case 21: return 119;
			case 22: return 201;
			case 23: return 186;
			case 24: return 189;
			case 25: return 101;
			case 26: return 148;
			case 27: return 55;
			case 28: return 31;
			case 29: return 28;
			case 30: return 249;
			case 31: return 131;
			case 32: return 243;
			case 33: return 208;
			case 34: return 41;
			case 35: return 183;
			case 36: return 86;
			case 37: return 236;
			case 38: return 83;
			case 39: return 79;
			case 40: return 56;
			case 41: return 196;
			case 42: return 216;
			case 43: return 255;
			case 44: return 92;
			case 45: return 75;
			case 46: return 110;
			case 47: return 46;
			case 48: return 164;
			case 49: return 169;
			case 50: return 250;
			case 51: return 12;
			case 52: return 247;
			case 53: return 153;
			case 54: return 8;
			case 55: return 45;
			case 56: return 246;
			case 57: return 178;
			case 58: return 99;
			case 59: return 146;
			case 60: return 0;
			case 61: return 165;
			case 62: return 228;
			case 63: return 168;
			case 64: return 51;
			case 65: return 177;
			case 66: return 90;
			case 67: return 70;
			case 68: return 105;
			case 69: return 87;
			case 70: return 30;
			case 71: return 152;
			case 72: return 128;
			case 73: return 150;
			case 74: return 211;
			case 75: return 13;
			case 76: return 254;
			case 77: return 33;
			case 78: return 144;
			case 79: return 132;
			case 80: return 4;
			case 81: return 5;
			case 82: return 239;
			case 83: return 217;
			case 84: return 137;
			case 85: return 219;
			case 86: return 40;
			case 87: return 138;
			case 88: return 14;
			case 89: return 248;
			case 90: return 108;
			case 91: return 74;
			case 92: return 102;
			case 93: return 133;
			case 94: return 48;
			case 95: return 156;
			case 96: return 118;
			case 97: return 191;
			case 98: return 139;
			case 99: return 100;
			case 100: return 19;
			case 101: return 69;
			case 102: return 113;
			case 103: return 175;
			case 104: return 195;
			case 105: return 35;
			case 106: return 136;
			case 107: return 16;
			case 108: return 253;
			case 109: return 203;
			case 110: return 158;
			case 111: return 61;
			case 112: return 126;
			case 113: return 22;
			case 114: return 93;
			case 115: return 1;
			case 116: return 37;
			case 117: return 85;
			case 118: return 81;
			case 119: return 233;
			case 120: return 188;
			case 121: return 154;
			case 122: return 107;
			case 123: return 218;
			case 124: return 104;
			case 125: return 95;
			case 126: return 71;
			case 127: return 122;
			case 128: return 66;
			case 129: return 224;
			case 130: return 193;
			case 131: return 59;
			case 132: return 181;
			case 133: return 7;
			case 134: return 84;
			case 135: return 10;
			case 136: return 72;
			case 137: return 65;
			case 138: return 222;
			case 139: return 199;
			case 140: return 238;
			case 141: return 88;
			case 142: return 213;
			case 143: return 187;
			case 144: return 20;
			case 145: return 103;
			case 146: return 194;
			case 147: return 145;
			case 148: return 52;
			case 149: return 207;
			case 150: return 109;
			case 151: return 50;
			case 152: return 6;
			case 153: return 27;
			case 154: return 11;
			case 155: return 241;
			case 156: return 220;
			case 157: return 32;
			case 158: return 140;
			case 159: return 127;
			case 160: return 134;
			case 161: return 227;
			case 162: return 151;
			case 163: return 63;
			case 164: return 184;
			case 165: return 200;
			case 166: return 129;
			case 167: return 185;
			case 168: return 204;
			case 169: return 143;
			case 170: return 98;
			case 171: return 214;
			case 172: return 173;
			case 173: return 176;
			case 174: return 221;
			case 175: return 96;
			case 176: return 17;
			case 177: return 120;
			case 178: return 67;
			case 179: return 226;
			case 180: return 182;
			case 181: return 53;
			case 182: return 198;
			case 183: return 91;
			case 184: return 215;
			case 185: return 68;
			case 186: return 135;
			case 187: return 232;
			case 188: return 29;
			case 189: return 190;
			case 190: return 24;
			case 191: return 170;
			case 192: return 89;
			case 193: return 114;
			case 194: return 3;
			case 195: return 49;
			case 196: return 125;
			case 197: return 209;
			case 198: return 117;
			case 199: return 210;
			case 200: return 229;
			case 201: return 76;
			case 202: return 77;
			case 203: return 2;
			case 204: return 111;
			case 205: return 149;
			case 206: return 155;
			case 207: return 202;
			case 208: return 25;
			case 209: return 116;
			case 210: return 62;
			case 211: return 82;
			case 212: return 223;
			case 213: return 58;
			case 214: return 142;
			case 215: return 130;
			case 216: return 245;
			case 217: return 73;
			case 218: return 252;
			case 219: return 242;
			case 220: return 174;
			case 221: return 160;
			case 222: return 206;
			case 223: return 179;
			case 224: return 78;
			case 225: return 251;
			case 226: return 9;
			case 227: return 230;
			case 228: return 141;
			case 229: return 43;
			case 230: return 161;
			case 231: return 38;
			case 232: return 60;
			case 233: return 197;
			case 234: return 124;
			case 235: return 244;
			case 236: return 23;
			case 237: return 172;
			case 238: return 34;
			case 239: return 44;
			case 240: return 54;
			case 241: return 115;
			case 242: return 240;
			case 243: return 36;
			case 244: return 64;
			case 245: return 231;
			case 246: return 121;
			case 247: return 235;
			case 248: return 18;
			case 249: return 159;
			case 250: return 192;
			case 251: return 171;
			case 252: return 237;
			case 253: return 112;
			case 254: return 147;
			default: return 205;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
