package com.torsalia.urbani.utils;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded queue whose add drops the head when full instead of throwing. offer and put keep
 * ArrayBlockingQueue behaviour.
 */
public class FixedQueue<E> extends ArrayBlockingQueue<E> {
	private static final long serialVersionUID = -7772085623838075506L;

	private int capacity;

	public FixedQueue(int capacity) {
		super(capacity);
		this.capacity = capacity;
	}

	@Override
	public synchronized boolean add(E e) {
		// The queue is full here.
		if (super.size() == capacity) {
			remove();
		}
		return super.add(e);
	}
}
