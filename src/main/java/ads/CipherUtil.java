/*
 * Reversible character substitution between two 62-character alphabets, with a "+++" prefix
 * marking scrambled text. scramble and unscramble pass the same two tables in opposite roles to
 * substituteChars, so unscramble(scramble(s)) returns s.
 */
package ads;

public class CipherUtil {

	public static String unscramble(String s1) {
		if (s1 == null || s1.isEmpty()) return "";
		char[] cs1 = "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba".toCharArray();
		char[] cs2 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
		return substituteChars(s1.toCharArray(), new String(cs1), cs2);
	}

	// unscramble if first 3 characters are +++
	public static String unscrambleIfPrefixed(String s1) {
		if (s1 == null) return "";
		if (s1.startsWith("+++")) {
			String s2 = s1.substring(3);
			s1 = CipherUtil.unscramble(s2);
		}
		return s1;
	}

	private static String substituteChars(char[] cs1, String sub, char[] cs2) {

		StringBuilder sb1 = new StringBuilder();
		for (int a1 = 0; a1 < cs1.length; a1++) {
			// Characters that are not in the source table, such as '!' or '-', are copied
			// unchanged.
			int i1 = sub.indexOf(cs1[a1]);
			if (i1 < 0 || i1 >= cs2.length) {
				sb1.append(cs1[a1]);
				continue;
			}
			sb1.append(cs2[i1]);
		}

		return sb1.toString();
	}

	public static String scramble(String s1) {
		if (s1 == null || s1.isEmpty()) return "";
		char[] cs1 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
		char[] cs2 = "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba".toCharArray();
		return substituteChars(s1.toCharArray(), new String(cs1), cs2);
	}

	// scramble and prefix with +++ unless already prefixed
	public static String scrambleIfPrefixed(String s1) {
		if (s1 == null) return "";
		s1 = s1.trim();
		if (s1.isEmpty()) return "";
		// Input that is already prefixed is returned as is, so applying this twice does not
		// scramble twice; blank input gives an empty string with no prefix.
		if (s1.startsWith("+++")) return s1;
		String s2 = CipherUtil.scramble(s1);
		return "+++"+s2;
	}

}
