/*
 * Builds a display version label from fixed static fields, turning the numeric status code into a
 * word and joining it with the header, major, minor and release numbers.
 */
package syvelin;

public class Version
{
	
	private static int major = 1;
	private static int minor = 0;
	private static int status = 0; // 0 = alpha, 1 = beta, 2 = release candidate, 3 = stable
	private static int release = 0;
	private static String header = "QuickSOFI: ";
	
	public static String getStatus()
	{
		switch (status)
		{
			case 0: return "alpha";
			case 1: return "beta";
			case 2: return "release candidate";
			case 3: return "stable";
			// Any status outside 0 to 3 gives an empty word, so the label then runs the minor
			// number straight into the release number.
			default: return "";
		}
	}
	
	public static String getVersion()
	{
		// With the current fields this gives "QuickSOFI: 1.0alpha0"; there is no separator between
		// the minor number, the status word and the release number.
		return "" + header + major +'.'+ minor + getStatus() + release;
	}
	
}
