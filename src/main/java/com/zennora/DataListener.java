/*
 * Callback for data chunks tagged with a kind and length, and for status/detail pairs.
 */
package com.zennora;

public abstract interface DataListener
{
	public abstract void onData(int kind, byte[] data, int length);

	public abstract void onStatus(int status, int detail);
}
