package com.normevan.billing;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * The nonces of the purchase information requests. Each is known from its request until
 * removeNonce, so signed data carrying another nonce is not taken.
 */
public class Security {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	public static synchronized boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}
}
