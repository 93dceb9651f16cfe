package com.dh.callback;

/**
 * Receives the SDK's results; whoever starts an SDK job hands one in.
 */
public interface IDHSDKCallback {

	void onDHSDKResult(int requestCode, int resultCode, String data);
}
