/*
 * Generic one-method callback that takes a value and returns a value of the same type.
 */
package com.jf.serialscreen.rcp.constant;

public interface CommonCallBack<T> {
	T callback(T data);
}
