/*
 * BSON type codes shared with BsonWriter's switch, plus a support check that depends on the host.
 * isDesktopServer is true only when a server is present and its SERVER_SOFTWARE variable starts
 * with a fixed prefix.
 */
package GaldeTor;

public class FeatureFlags {
	static final int TYPE_DOUBLE = 1;
	static final int TYPE_STRING = 2;
	static final int TYPE_DOCUMENT = 3;
	static final int TYPE_ARRAY = 4;
	static final int TYPE_BINARY = 5;
	static final int TYPE_OBJECT_ID = 7;
	static final int TYPE_BOOLEAN = 8;
	static final int TYPE_DATETIME = 9;
	static final int TYPE_NULL = 10;
	static final int TYPE_REGEX = 11;
	public static final int TYPE_DBPOINTER = 12;
	
	static boolean isDesktopServer() {
		ServerInfo info = RuntimeContext.getServer();
		if (info != null && info.getVariables().getValue("SERVER_SOFTWARE").startsWith("Acme Workstation Host")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Double is supported only off that host and datetime only on it; regex and any code without a
	 * case, such as 6, give false.
	 */
	static boolean isSupportedType(int type) {
		boolean result = false;
		switch (type) {
			case TYPE_DOUBLE:
				if (isDesktopServer()) {
					result = false;
				} else {
					result = true;
				}
				break;
			case TYPE_STRING:
				result = true;
				break;
			case TYPE_DOCUMENT:
				result = true;
				break;
			case TYPE_ARRAY:
				result = true;
				break;
			case TYPE_BINARY:
				result = true;
				break;
			case TYPE_OBJECT_ID:
				result = true;
				break;
			case TYPE_BOOLEAN:
				result = true;
				break;
			case TYPE_DATETIME:
				if (isDesktopServer()) {
					result = true;
				} else {
					result = false;
				}
				break;
			case TYPE_NULL:
				result = true;
				break;
			case TYPE_DBPOINTER:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}
