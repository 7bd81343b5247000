/*
 * Writes fixed consent fields as bit strings and turns them into unpadded URL-safe Base64 in the
 * style of IAB consent strings. Both builders run once when the class loads, and the static block
 * only logs their results.
 */
package ads;

import android.util.Base64;

public class ConsentStringBuilder {

	public static String consentStringV1;
	public static String consentStringV2;

	private static long cmpId = 7L;
	private static long consentScreen = 8L;
	private static long vendorListVersion = 2011L;
	private static String purposeIds = "111";
	private static long maxVendorId = 27L;
	private static long vendorEncodingBits = 15L;
	private static long vendorListVersionV2 = 2011L;
	private static String vendorConsentBits = "111";
	private static String customPurposes = "";
	private static String legitimateInterests = "111";

	// build and log both consent strings once the fields above are set
	static {
		buildVersion1();
		buildVersion2();
	}

	/**
	 * Left-pads with zeros but never truncates: toBinaryPadded(4, 6) gives "000100", while a value
	 * wider than size lengthens the string and shifts every later field.
	 */
	private static String toBinaryPadded(long value, int size) {
		StringBuilder padded = new StringBuilder(Long.toBinaryString(value));
		while (padded.length() < size) padded.insert(0, "0");
		return padded.toString();
	}

	private static String toBase64Url(String arg) {

		// pad out 8 character blocks
		while ((arg.length() % 8) != 0) arg += "0";

		// The bits are right-padded to whole bytes, and each 8-bit chunk becomes one byte. For
		// example "000001" becomes byte 4, which Base64 encodes as "BA==" and this returns as "BA"
		// after cutting the padding and swapping + and / for - and _.
		byte[] bytes = new byte[arg.length()/8];

		for (int i1 = 0; i1 < arg.length(); i1+= 8) {
			bytes[i1/8] = (byte)Integer.parseInt(arg.substring(i1,i1+8),2);
		}

		String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP).split("=")[0];
		b64 = b64.replace("+","-").replace("/","_");
		return b64;
	}

	// builds an IAB style consent string from fixed bit fields
	public static String buildVersion1() {

		String format = toBinaryPadded(1, 6);         // version
		// This fits in 36 bits only while the timestamp divided by 100 stays below 2^36; when it
		// does, the layout is 186 bits, padded to 192, giving 24 bytes and 32 characters.
		String millis = toBinaryPadded(AdUtils.getTimestamp()/100, 36);   // timestamp stuff
		format += millis + millis;			    // 2 sets of timestamp stuff
		format += toBinaryPadded(cmpId,12);
		format += toBinaryPadded(1,12);
		format += toBinaryPadded(1,6);
		format += toBinaryPadded(4,6);
		format += toBinaryPadded(13,6);
		format += toBinaryPadded(consentScreen,12);
		// Appending zeros and then taking substring(0, 24) makes the field exactly 24 bits, so
		// "111" sets the first three.
		format = format + (purposeIds + "000000000000000000000000").substring(0, 24);   // consent purpose bits
		format += toBinaryPadded(vendorListVersion, 16);
		format += "1";
		format += "1";
		format += toBinaryPadded(0,12);
		String data = format;

		String base64 = toBase64Url(data);

		AdManager.log("IAB encoded version 1: "+base64);
		return base64;
	}

	// builds and logs a version 2 consent string, always returns an empty string
	public static String buildVersion2() {

		String v2format = toBinaryPadded(2, 6);         // version
		String millis = toBinaryPadded(AdUtils.getTimestamp()/100, 36);   // timestamp stuff
		v2format += millis + millis;			    // 2 sets of timestamp stuff
		v2format += toBinaryPadded(maxVendorId, 12);
		v2format += toBinaryPadded(1, 12);
		v2format += toBinaryPadded(1, 6);
		v2format += toBinaryPadded(4, 6);
		v2format += toBinaryPadded(13, 6);
		v2format += toBinaryPadded(vendorEncodingBits, 12);
		v2format += toBinaryPadded(2, 6);
		v2format += toBinaryPadded(1, 1);
		v2format += toBinaryPadded(1,1);
		// Custom purposes and vendor bits are filled with zeros, but legitimate interests are
		// filled with ones, so "111" yields 24 set bits.
		v2format = v2format + (customPurposes + "000000000000").substring(0, 12);
		v2format = v2format + (vendorConsentBits+"000000000000000000000000").substring(0,24);
		v2format = v2format + (legitimateInterests+"111111111111111111111111").substring(0,24);   // legitimate interest bits
		v2format += toBinaryPadded(1,1);
		v2format += toBinaryPadded(4, 6);
		v2format += toBinaryPadded(13, 6);
		v2format += toBinaryPadded(vendorListVersionV2, 16);
		v2format += toBinaryPadded(1,12);
		v2format += toBinaryPadded(1,1);
		v2format += toBinaryPadded(1,16);
		v2format += toBinaryPadded(vendorListVersionV2, 16);
		v2format += toBinaryPadded(vendorListVersionV2, 16);
		v2format += toBinaryPadded(1,12);
		v2format += toBinaryPadded(1,1);
		v2format += toBinaryPadded(1,16);
		v2format += toBinaryPadded(vendorListVersionV2, 16);
		v2format += toBinaryPadded(0,12);
		// With a 36-bit timestamp the layout is 347 bits, padded to 352, so 44 bytes encode to 59
		// characters once the single '=' is removed.
		String data = v2format;

		String base64 = toBase64Url(data);

		AdManager.log("IAB encoded version 2: "+base64);
		return "";
	}

}
