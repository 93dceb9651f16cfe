/*
 * Result of an HTTP call: a value of type T on success, or a throwable, an error number and a
 * message.
 */
package com.dh.log.callback;

public interface DHHttpCallBack<T> {

	void onSuccess(T t);

	/**
	 * DHUtils.syncPost passes a null throwable with the HTTP status, or the IOException with 0.
	 */
	void onFailure(Throwable t, int errorNo, String strMsg);
}
