/*
 * Declares one generic getter whose return type is inferred at each call site.
 */
package lib.asp.quaretia.net.kateneviewer.viewer.iviewer;

public interface IApiShopOfViewer {
	<T>T getCrossAd();
}
