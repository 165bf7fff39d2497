/*
 * Parses a Content-Type value into type, subtype and a map of named parameters, and tells whether
 * the type is an HTML or XHTML one. parse must be called before the getters; until then type and
 * subtype are null, isHtmlCompatible returns false and getTypeWithSubType returns null. Static
 * helpers build "text/html" strings with or without a charset.
 */
package quaretia.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;

public class ContentTypeUtil {

	private static final String TYPE_TEXT = "text";

	private static final String TYPE_APPLICATION = "application";

	private static final String SUBTYPE_HTML = "html";

	private static final String SUBTYPE_XHTML = "xhtml";

	private static final String SUBTYPE_XHTML_XML = "xhtml+xml";

	private static final String PARAMETER_CHARSET = "charset";

	private static final int SOT_SUBTYPE = '/';

	private static final int SOT_PARAMETER = ';';

	private static final int SOT_VALUE = '=';

	private static final int SPACE = ' ';

	private String type;

	private String subType;

	/**
	 * Stays null unless a ';' follows the subtype, in which case getParameter returns null; names
	 * are looked up case-sensitively as stored.
	 */
	private Map<String, String> parameterMap;

	public ContentTypeUtil() {
		super();

		this.type = null;
		this.subType = null;
		this.parameterMap = null;
	}

	/**
	 * Compared case-insensitively: "TEXT/HTML" and "application/xhtml+xml" give true, "text/plain"
	 * gives false.
	 */
	public boolean isHtmlCompatible() {
		if ((this.type == null) || (this.subType == null)) {
			return false;
		} else if (this.type.equalsIgnoreCase(TYPE_TEXT)) {
			return this.subType.equalsIgnoreCase(SUBTYPE_HTML);
		} else if (this.type.equalsIgnoreCase(TYPE_APPLICATION)) {
			if (this.subType.equalsIgnoreCase(SUBTYPE_XHTML)
					|| this.subType.equalsIgnoreCase(SUBTYPE_XHTML_XML)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public String getTypeWithSubType() {
		if ((this.type == null) || (this.subType == null)) {
			return null;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(this.type);
			sb.append('/');
			sb.append(this.subType);
			return sb.toString();
		}
	}

	public String getParameter(String name) {
		if (this.parameterMap != null) {
			return this.parameterMap.get(name);
		} else {
			return null;
		}
	}

	private void parseType(Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c = reader.read();
		while ((c != -1) && (c != SOT_SUBTYPE)) {
			sb.append((char)c);
			c = reader.read();
		}
		if (c == SOT_SUBTYPE) {
			this.type = sb.toString().trim();
		} else {
			// Input with no '/' throws InternalError, which is unchecked.
			throw new InternalError();
		}
	}

	private int parseSubType(Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c = reader.read();
		// Reads up to a ';' or the end; the returned character tells parse whether parameters
		// follow.
		while ((c != -1) && (c != SOT_PARAMETER)) {
			sb.append((char) c);
			c = reader.read();
		}
		this.subType = sb.toString().trim();
		return c;
	}

	private int parseParameter(Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c = reader.read();
		while ((c != -1) && (c != SOT_VALUE) && (c != SOT_PARAMETER)) {
			sb.append((char) c);
			c = reader.read();
		}
		// A parameter section that has no '=' is skipped.
		if (c != SOT_VALUE) {
			return c;
		}

		String name = sb.toString().trim();
		sb = new StringBuffer();
		c = reader.read();
		// The value runs to the next ';' or the end and is trimmed, with any quotes kept; a
		// repeated name overwrites the earlier value.
		while ((c != -1) && (c != SOT_PARAMETER)) {
			sb.append((char) c);
			c = reader.read();
		}
		String value = sb.toString().trim();
		this.parameterMap.put(name, value);

		return c;
	}

	public void parse(String string) {
		Reader reader = new StringReader(string);
		try {
			// Trace: "text/html; charset=UTF-8" gives type "text", subtype "html", then
			// charset=UTF-8, and parseParameter returns -1 at the end, which stops the loop. In
			// "a/b; x; y=1" the part "x" has no '=' and returns ';', so the loop goes on and
			// records y=1.
			this.parseType(reader);

			int c = this.parseSubType(reader);
			if (c == SOT_PARAMETER) {
				this.parameterMap = new TreeMap<String, String>();
				while (this.parseParameter(reader) == SOT_PARAMETER) {
					;
				}
			}
		} catch (IOException e) {
			// A StringReader read failure is rethrown as InternalError, so parse declares no
			// checked exception.
			throw new InternalError();
		}
	}

	public static String getHtmlContentType() {
		StringBuffer sb = new StringBuffer();
		sb.append(TYPE_TEXT);
		sb.append('/');
		sb.append(SUBTYPE_HTML);
		return sb.toString();
	}

	/**
	 * An encoding of "UTF-8" gives "text/html; charset=UTF-8".
	 */
	public static String getHtmlContentType(String encoding) {
		StringBuffer sb = new StringBuffer();
		sb.append(TYPE_TEXT);
		sb.append('/');
		sb.append(SUBTYPE_HTML);
		sb.append(';');
		sb.append((char) SPACE);
		sb.append(PARAMETER_CHARSET);
		sb.append('=');
		sb.append(encoding);
		return sb.toString();
	}

}
