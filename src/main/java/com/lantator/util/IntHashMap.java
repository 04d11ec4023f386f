package com.lantator.util;

/**
 * Integer-based HashMap which uses no own objects at all. It is optimized to get good average
 * performance especially when using get operations. There is a size overhead of two integers per
 * entry (hash and link) which are required to construct the linked list within the correct hash
 * index. Integer.MIN_VALUE is not permitted as key (because it is used to mark empty entries
 * within the underlying table array).<P>
 *
 * This kind of HashMap is suitable to store a lookup list containing one or thousands of entries
 * which is required to be as fast and as small as possible except when another functionality in
 * the same application effectively restricts the advantages of this HashMap.
 */

public class IntHashMap {

	private int capacity;
	private transient int count;
	private int threshold;
	private float loadFactor;
	/**
	 * Each slot uses four ints: key, hash, value and the index of the next chain entry.
	 * Integer.MIN_VALUE in the key slot means empty.
	 */
	private transient int table[];// four times the capacity (consists of key, hash, value, next)

	/**
	 * Constructs a new, empty IntHashMap with the specified initial capacity and
	 * the specified load factor.
	 *
	 * @param      initialCapacity   the initial capacity of the IntHashMap.
	 * @param      loadFactor        a number between 0.0 and 1.0.
	 * @exception  IllegalArgumentException  if the initial capacity is less
	 *             than zero or if the load factor is nonpositive.
	 */
	public IntHashMap(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal initial capacity: " +
												initialCapacity);
		} else if (initialCapacity > 0x40000000) {
			// Capped at 2^30 slots; put stops growing the table at this capacity.
			initialCapacity = 0x40000000;
		}
		if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
			throw new IllegalArgumentException("Illegal load factor: " +
												loadFactor);
		}
		// Find a power of 2 >= initialCapacity
		capacity = 1;
		// Capacity is a power of two so that (hash & (capacity-1)) selects a slot.
		while (capacity < initialCapacity) {
			capacity <<= 1;
		}
		this.loadFactor = loadFactor;
		threshold = (int)(capacity*loadFactor);
		table = new int[capacity<<2];
		resetKeys(table);
	}

	/**
	 * Constructs a new, empty IntHashMap with the specified initial capacity
	 * and default load factor, which is <tt>0.75</tt>.
	 *
	 * @param   initialCapacity   the initial capacity of the IntHashMap.
	 * @throws  IllegalArgumentException if the initial capacity is less
	 *              than zero.
	 */
	public IntHashMap(int initialCapacity) {
		this(initialCapacity, 0.75F);
	}

	/**
	 * Constructs a new IntHashMap with a default capacity (16) and load factor (0.75).
	 */
	public IntHashMap() {
		// Same values the two-argument constructor would compute for 16 and 0.75.
		loadFactor = 0.75F;
		threshold = 12;
		capacity = 16;
		table = new int[capacity<<2];
		resetKeys(table);
	}

	/**
	 * Only key positions are reset; hash, value and link fields keep stale data.
	 */
	private static void resetKeys(int[] table) {
		int i = 0, len = table.length;
		while (i < len) {
			table[i] = Integer.MIN_VALUE;
			i += 4;
		}
	}

	/**
	 * Mixes the high bits into the low bits, since only the low bits choose the slot.
	 */
	private static int hash(final int x) {
		int h = x;
		h ^= (x >>> 20) ^ (x >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	/**
	 * Returns the number of elements in this IntHashMap.
	 */
	public int size() {
		return count;
	}

	/**
	 * Returns the current capacity of the table.
	 *
	 * @return     the number of hash slots of the table
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * Tests if this IntHashMap maps no keys to values.
	 */
	public boolean isEmpty() {
		return (count == 0) ? true : false;
	}

	/**
	 * Gets a value based on the given key. <B>Important hint:</B> A return value of
	 * (Integer.MIN_VALUE) can be interpreted either as a error or as a value stored into the
	 * table. This means do not insert (Integer.MIN_VALUE) as a value.
	 * @param key the integer index key
	 * @return the integer value stored with that key
	 */
	public int get(final int key) {
		if (key == Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		final int hashCode = hash(key);
		// Shifting by 2 turns the slot number into the array offset of its key field.
		int i = (hashCode & (capacity - 1)) << 2;
		while (true) {
			if (table[i+1] == hashCode && table[i] == key) {
				// return previously assigned numerical value:
				return table[i+2];
			}
			int next = table[i+3];
			// The chain ends at a MIN_VALUE link or at a slot whose key was emptied, for example
			// by clear().
			if (next == Integer.MIN_VALUE || table[next] == Integer.MIN_VALUE) {
				break;
			}
			i = next;
		}
		// not found
		return Integer.MIN_VALUE;
	}

	/**
	 * Puts a value into the table stored with a given key. <B>Important hints:</B> (1) A return
	 * value of (Integer.MIN_VALUE) can be interpreted either as a error or as a value stored into
	 * the table. You should check the presence of the key using the get() method first. 
	 * This means do not insert (Integer.MIN_VALUE) as a value. (2) (Integer.MIN_VALUE) is not
	 * allowed as key, too (both operations MIN_VALUE put's and MIN_VALUE get's have no effect).
	 * @param key the integer index key
	 * @param value  the integer value as returned by get operations for the given key
	 * @return returns the previous stored value (which has been replaced by this put operation)
	 */
	public int put(final int key, final int value) {
		if (key == Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		final int hashCode = hash(key);
		final int head = (hashCode & (capacity - 1)) << 2;
		int i = head;
		while (table[i] != Integer.MIN_VALUE) {
			if (table[i+1] == hashCode && table[i] == key) {
				// return previously assigned numerical value:
				final int temp = table[i+2];
				table[i+2] = value;
				return temp;
			}
			if ((i = table[i+3]) == Integer.MIN_VALUE) {
				break;
			}
		}
		// find the last entry of the chain starting at the head index:
		int last = Integer.MIN_VALUE;
		// Walks the chain from head to its tail so the new entry can be appended to it.
		if (table[head] != Integer.MIN_VALUE) {
			int next = head;
			do {
				last = next;
			} while ((next = table[next + 3]) != Integer.MIN_VALUE);
		}
		// probe for a free slot beginning at the head index:
		int offset = 0, displ = 1;
		i = head;
		while (table[i] != Integer.MIN_VALUE) {
			offset += displ++;
			i = ((head + offset) & (capacity-1)) << 2;
		}
		if (last > Integer.MIN_VALUE) {
			table[last + 3] = i;
		}
		table[i]   = key;
		table[i+1] = hashCode;
		table[i+2] = value;
		table[i+3] = Integer.MIN_VALUE;
		// The post-increment compares the old count. With threshold 12, the 13th insert triggers a
		// rehash.
		if (count++ >= threshold) {
			// Rehash the table if we have more memory available:
			if (capacity == 0x40000000) {
				// The table no longer grows; entries keep being added by probing.
				threshold = Integer.MAX_VALUE;
			} else {
				int oldCapacity = capacity;
				int[] oldMap = table;
				int newCapacity = oldCapacity << 1;
				table = new int[newCapacity<<2];
				// count is reset to zero because the re-inserted entries are counted again by put.
				count = 0;
				threshold = (int)(newCapacity * loadFactor);
				capacity = newCapacity;
				resetKeys(table);
				// initialize all values again and append them into the new table:
				i = 0;
				// displ is reused here as the length of the old array.
				displ = oldMap.length;
				while (i < displ) {
					if (oldMap[i] != Integer.MIN_VALUE) {
						put(oldMap[i], oldMap[i+2]);
					}
					i += 4;
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Removes the key from this IntHashMap and decreases the element count. Chains of other
	 * slots may run through the removed entry's slot, so the remaining entries are put again.
	 *
	 * @param key       the key that needs to be removed
	 * @return the table index of the removed entry, or the index where the search stopped;
	 *          (Integer.MIN_VALUE) for the key (Integer.MIN_VALUE)
	 *
	 */
	public int remove(int key) {
		if (key == Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		int hashCode = hash(key);
		// Shifting by 2 turns the slot number into the array offset of its key field.
		int head = (hashCode & (capacity - 1)) << 2;
		int i;
		for (i = head; i != Integer.MIN_VALUE && table[i] != Integer.MIN_VALUE; i = table[i + 3]) {
			if (table[i+1] == hashCode && table[i] == key) {
				int[] oldMap = table;
				table = new int[oldMap.length];
				resetKeys(table);
				count = 0;
				for (int j = 0; j < oldMap.length; j += 4) {
					if (j != i && oldMap[j] != Integer.MIN_VALUE) {
						put(oldMap[j], oldMap[j+2]);
					}
				}
				return i;// index in the table where the value was stored
			}
		}
		return i;// index where the search stopped
	}

	/**
	 * Clears this IntHashMap so that it contains no keys.
	 */
	public void clear() {
		// Only key fields are reset; capacity stays as it is.
		resetKeys(table);
		count = 0;
	}
}
