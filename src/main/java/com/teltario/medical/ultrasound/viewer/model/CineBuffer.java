/*
 * Keeps the most recent frames in a fixed-capacity ring: add appends until full, then overwrites
 * the oldest slot at head, so get returns frames oldest-first. clear empties the ring and resets
 * head.
 */
package com.teltario.medical.ultrasound.viewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of a shape:
 *    _____7_____ capacity is 8
 *   5     _     0 head is 6
 *  4       1   1 the data will be 
 *   3     2     2 {6,7,0,1,2,3,4,5} 
 *    --- 3 ---
 */

class CineBuffer {
    private List<Probe.Frame> list;
    private int capacity;
    private int head;
	
	CineBuffer(int size) {
		this.capacity = size;
		list = new ArrayList<Probe.Frame>(size);
	}
	
	protected void add(Probe.Frame frame) {
		if (list.size() == this.capacity) {
			// Once full, head marks the oldest frame; overwriting it and advancing head keeps that
			// true, e.g. head 7 of 8 wraps to 0.
			list.set(this.head++, frame);
			if (this.head == this.capacity) {
				this.head = 0;
			}
		} else {
			list.add(frame);
		}
	}
	
	public int size() {
		return list.size() == this.capacity ? this.capacity : list.size();
	}
	
	public Probe.Frame get(int index) {
		if (list.size() == this.capacity) {
			if (index >= capacity) {
				throw new IndexOutOfBoundsException();
			} else {
				// Offsetting by head maps logical order onto slots: with head 6 and capacity 8,
				// index 2 reads slot 0.
				return list.get((this.head + index) % this.capacity);
			}
		} else {
			if (index > list.size()) {
				throw new IndexOutOfBoundsException();
			} else {
				return list.get(index);
			}
		}
	}
	
	void clear() {
		this.list.clear();
		this.head = 0;
	}
}
