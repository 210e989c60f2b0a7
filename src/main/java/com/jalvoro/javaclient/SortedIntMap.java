/*
 * Maps int keys to int values in two parallel arrays kept sorted by key, looked up by recursive
 * binary search. put either overwrites the value of an existing key or shifts later entries right
 * to insert a new one. When the arrays fill, capacity grows by a step that doubles each time,
 * giving 10, 14, 22, 38 by default.
 */
package com.jalvoro.javaclient;

import java.io.Serializable;

public class SortedIntMap
	implements Serializable
{
	private int[] keys = null;
	private int[] values = null;
	private int capacity;
	private int size;
	private int growth;

	/**
	 * Needs begPos <= endPos. Returns the found index, or -(insertion point) - 1; for {10, 20, 30}
	 * and item 25, mid 1 (20) goes right to mid 2 (30), nothing is left, and -3 comes back,
	 * meaning insertion point 2.
	 */
	public static int binarySearch(int[] a, int begPos, int endPos, int item)
	{
		int mid = begPos + endPos >> 1;

		int tk = a[mid];

		if ((tk > item) && (begPos <= mid - 1)) {
			return binarySearch(a, begPos, mid - 1, item);
		}

		if ((tk < item) && (mid + 1 <= endPos)) {
			return binarySearch(a, mid + 1, endPos, item);
		}

		if (tk == item) {
			return mid;
		}

		if (tk > item) {
			return -mid - 1;
		}

		return -mid - 2;
	}

	SortedIntMap()
	{
		this(10);
	}

	SortedIntMap(int initialCapacity)
	{
		this.capacity = initialCapacity;
		this.keys = new int[this.capacity];
		this.values = new int[this.capacity];
		this.size = 0;
		this.growth = 2;
	}

	void insertKey(int key)
	{
		if (this.size == this.capacity) {
			this.growth *= 2;
			this.capacity += this.growth;
			int[] temp = new int[this.capacity];
			System.arraycopy(this.keys, 0, temp, 0, this.keys.length);
			this.keys = temp;
		}
		int ins = indexOfKey(key);

		if (ins < 0) {
			ins = -ins - 1;

			if (this.size > 0) {
				System.arraycopy(this.keys, ins, this.keys, ins + 1, this.size - ins);
			}

			this.size += 1;
		}

		this.keys[ins] = key;
	}

	void put(int key, int value)
	{
		if (this.size == this.capacity) {
			this.growth *= 2;
			this.capacity += this.growth;
			int[] temp = new int[this.capacity];
			int[] t2 = new int[this.capacity];
			System.arraycopy(this.keys, 0, temp, 0, this.keys.length);
			System.arraycopy(this.values, 0, t2, 0, this.values.length);
			this.keys = temp;
			this.values = t2;
		}
		int ins = indexOfKey(key);

		if (ins < 0) {
			ins = -ins - 1;

			// Both arrays shift from ins so they stay parallel; an existing key keeps its slot and
			// only its value changes, so size counts distinct keys.
			if (this.size > 0) {
				System.arraycopy(this.keys, ins, this.keys, ins + 1, this.size - ins);
				System.arraycopy(this.values, ins, this.values, ins + 1, this.size - ins);
			}

			this.size += 1;
		}

		this.keys[ins] = key;
		this.values[ins] = value;
	}

	int size() {
		return this.size;
	}
	/**
	 * An empty map gives -1, which put turns into insertion point 0.
	 */
	int indexOfKey(int key) {
		if (this.size == 0)
			return -1;
		return binarySearch(this.keys, 0, this.size - 1, key);
	}
	int valueAt(int index) {
		return this.values[index];
	}
}
