/*
 * Runs a SAX parse over an in-memory string with this handler receiving the events.
 * `startDocument` gives each parse a fresh public `mStringBuilder`, and `characters` appends every
 * text chunk to it. Nothing shown clears the buffer between elements, so it holds all character
 * data read so far. `resolveEntity` answers every external entity with empty input. `doSaxPaser`
 * reports failure by returning the caught exception instead of throwing it.
 */
package quaretia.api;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserBase extends DefaultHandler {

	protected boolean mDone = false;
	public StringBuilder mStringBuilder;
	public Exception mException = null;

	public XmlParserBase() {
	}

	/**
	 * Returns null on success, or the first exception caught. A null `src` fails at `getBytes()`
	 * inside the try, so its NullPointerException is returned rather than thrown. `getBytes()`
	 * encodes with the platform default charset.
	 */
	public Exception doSaxPaser(String src) {

		Exception exception = null;
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(src.getBytes());

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();

			parser.parse(is, this);

		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e("Quaretia", "", e);
			}
		}

		return exception;
	}

	// External entities are never fetched; they resolve to empty content
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// Replacing the buffer here means a handler reused for a second parse does not carry over
		// text from the first.
		mStringBuilder = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// `mStringBuilder` stays null until `startDocument` has run, so text arriving earlier is
		// dropped rather than failing.
		if (mStringBuilder != null) {
			mStringBuilder.append(ch, start, length);
		}
	}

}
