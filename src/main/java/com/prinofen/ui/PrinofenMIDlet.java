/*
 * Serves as the MIDlet entry point and holds app-wide session and preference flags as statics. The
 * constructor stores itself in instance, calls MainCanvas.launch, hands itself to ScreenController
 * and shows the current state. destroyApp resets ScreenController.state to 0 and clears the canvas
 * running flag. exitApp runs destroyApp(false), then notifyDestroyed, then clears instance.
 */
package com.prinofen.ui;

import javax.microedition.midlet.MIDlet;

import unnamed.LocaleBundle;
import unnamed.MainCanvas;
import unnamed.ScreenController;

public final class PrinofenMIDlet extends MIDlet {
	/**
	 * 应用程序本身
	 */
	public static PrinofenMIDlet instance;
	
	public static boolean loggedIn = false;
	
	public static boolean networkBusy = false;
	public static String pendingUser = "";
	
	public static boolean hasUpdate = false;
	
	public static boolean soundOn = true;
	public static boolean vibrateOn = true;
	
	public LocaleBundle bundle;
	
	public PrinofenMIDlet()
	{
		// Assigned before anything else, so the static instance is set before MainCanvas.launch
		// and ScreenController run.
		instance = this;
		
		// 初始化
		MainCanvas.launch(this);

		ScreenController screenController = ScreenController.getInstance();
		ScreenController.midlet = this;
		screenController.showState();
	}
	
	public final void startApp() {
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
		ScreenController.state = 0;
		
		MainCanvas.instance.running = false;
	}
		
	// 退出程序
	public final static void exitApp() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
	}
}
