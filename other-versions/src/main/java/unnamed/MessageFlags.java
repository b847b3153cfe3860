/*
 * Shared bit constants for packet header bytes: single high bits, their combinations and low
 * masks. SipMessage uses typeRequest, defaultVersion, maskLow7 and flagFinal to build its header
 * bytes.
 */
package unnamed;

public final class MessageFlags {

	public static int typeRequest = 1;
	public static byte defaultVersion = 20;
	
	public static int flagHigh = 128;	// 1000 0000
	public static int flagMid = 64;		// 0100 0000
	public static int flagLow = 32;		// 0010 0000
	
	public static int flagsHighMid = flagHigh | flagMid;
	public static int maskLow5 = 31;	// 0001 1111
	
	public static int flagsHighThree = (flagsHighMid | flagLow);
	public static int flagEncoded = flagHigh;	
	public static int maskLow6 = 63;
	
	public static int flagFinal = 128;
	public static int maskLow7 = 127;
	
}
