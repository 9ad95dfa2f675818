// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.network.http;

/**
 * Receives a fetched resource: its position and whole size, then its bytes, then the end.
 */
public interface ContentHandler {
	boolean prepare(long curpos, long total);

	boolean handle(byte[] data, int offset, int len);

	void complete(int cause, int curpos);
}
