/*
 * A single-method callback through which the install and update jobs return their final status.
 */
package com.jf.serialscreen.p2.util;

public interface P2CommonCallBack<T> {

	public void callback(T result);
}
