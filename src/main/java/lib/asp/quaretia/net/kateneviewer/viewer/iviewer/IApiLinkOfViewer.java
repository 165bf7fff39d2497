/*
 * Declares one lookup that maps an index to a list of string-keyed string maps.
 */
package lib.asp.quaretia.net.kateneviewer.viewer.iviewer;

import java.util.HashMap;
import java.util.List;

public interface IApiLinkOfViewer {
	List<HashMap<String, String>> getPageList_(int index/*P*/);
}
