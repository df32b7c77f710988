package com.meltatix;

class ScreenEventHandler {
	
	
	/**
	 * Holds one listener; a later call replaces the earlier one.
	 */
	public void setHandlerListener(MyHandlerInterface m)
	{
		myHandler = m;
	}
	
	protected void myEventFired(String Screenstate)
	{
	// passes the screen state on to the registered listener, if any
			if(myHandler != null)
			myHandler.onScreenState(Screenstate);
	}
	
	
	MyHandlerInterface myHandler;

}
