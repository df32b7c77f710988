/*
 * Callback through which ScreenEventHandler passes screen state strings onward.
 */
package com.meltatix;

interface MyHandlerInterface {
	abstract void onScreenState(String Screenstate);
}
