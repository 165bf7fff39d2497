/*
 * Declares read-only string accessors for an id, a shop id and a content URI.
 */
package lib.asp.quaretia.net.kateneviewer.viewer.iviewer;

public interface IChirashiOfViewer {

	String getId();
	String getShopId();

	String getContentURI();
}
