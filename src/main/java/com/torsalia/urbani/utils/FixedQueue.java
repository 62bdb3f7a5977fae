package com.torsalia.urbani.utils;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded queue whose add drops the head when full instead of throwing. offer and put keep
 * ArrayBlockingQueue behaviour.
 */
public class FixedQueue<E> extends ArrayBlockingQueue<E> {
	private static final long serialVersionUID = -7772085623838075506L;

	public FixedQueue(int capacity) {
		super(capacity);
	}

	@Override
	public synchronized boolean add(E e) {
		// Drops the head while the queue is full; offer and poll hold the queue's own lock, so an
		// offer or put from another thread can't make this add fail.
		while (!super.offer(e)) {
			poll();
		}
		return true;
	}
}
