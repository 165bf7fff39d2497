/*
 * Helpers for pages in a WebView: a location permission dialog, handing file links of listed MIME
 * types to other apps, getting an extension or MIME type from a URL, blocking touches, and adding
 * a query to a URL. openMimeFileIfPossible gets its type from getMimeTypeFromUrl, which in turn
 * uses getExtensionFromUrl.
 */
package jp.dradelio.kateneshufooappli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.dradelio.kateneshufooappli.R;
import quaretia.util.Logger;
import quaretia.util.StringUtils;

public class WebviewUtil {

	/**
	 * openMimeFileIfPossible goes on only for a type listed here; any other type returns false.
	 */
	private static String[] WEB_VIEW_DISALLOWED_MIME_TYPES = new String[]{
			"text/pdf",
			"application/pdf"
	};

	/**
	 * Asks the user whether the page of origin may use the location. The choice is not remembered,
	 * so the same origin is asked again on its next request.
	 */
	public static void confirmGeolocation(Context context, final String origin,
			final GeolocationPermissions.Callback callback) {
		// 使用許可をユーザーに確認する
		new AlertDialog.Builder(context)
				.setTitle(origin)
				.setPositiveButton(R.string.dialog_positive_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				}).setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				}).setCancelable(false)
				.show();
	}

	public static boolean openMimeFileIfPossible(Activity activity, String url) {
		String mimeType = getMimeTypeFromUrl(url);
		// Stops here when the last path segment has no extension.
		if (StringUtils.isEmpty(mimeType)) {
			Logger.debug("url has no mimeType");
			return false;
		}
		List<String> disallowedMimeTypes = Arrays.asList(WEB_VIEW_DISALLOWED_MIME_TYPES);
		Iterator<String> iterator = disallowedMimeTypes.iterator();
		// The loop breaks on a match and returns false once the last entry is checked without one.
		// A .jpg link gives an image type and returns false; a .pdf link goes on.
		while (iterator.hasNext()) {
			if (iterator.next().equals(mimeType)) {
				break;
			}
			if (!iterator.hasNext()) {
				Logger.debug("the mimeType("+mimeType+") disallowed of webview");
				return false;
			}
		}
		Logger.debug("mimeType:" + mimeType);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			// First asks for an app registered for this exact type.
			intent.setDataAndType(uri, mimeType);
			activity.startActivity(intent);
			Logger.debug("file is open from mimeType " + mimeType);
			return true;
		} catch (ActivityNotFoundException e) {
			// setData clears the type set above, so the retry asks for any app that can view the
			// URI, such as a browser.
			intent.setData(uri);
			try {
				activity.startActivity(intent);
				Logger.debug("file is open from browser");
				return true;
			} catch (ActivityNotFoundException e2) {
				Logger.error(e2);
			}
		} catch (Exception e) {
			// Any other exception is logged, and the method returns false.
			Logger.error(e);
		}
		Logger.debug("no file is opened");
		return false;
	}

	public static String getMimeTypeFromUrl(String url) {
		String extension = getExtensionFromUrl(url);
		if (StringUtils.isEmpty(extension)) {
			Logger.debug("url has no extension");
			return "";
		}
		// The extension is lowercased, so "PDF" and "pdf" map the same way; an unknown extension
		// gives null.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		return mimeType;
	}

	public static String getExtensionFromUrl(String url) {
		// The query and fragment are cut off first, so for "a/b.pdf?x=1" the result is "pdf".
		File file = new File(url.split("[?#]", 2)[0]);
		// getName keeps only the text after the last '/', so a dot in a directory name is ignored:
		// "dir.v2/page" gives "".
		String name = file.getName();
		// lastIndexOf picks the final dot, so "a.tar.gz" gives "gz" and a name that ends in a dot
		// gives "".
		int index = name.lastIndexOf('.');
		String ext = "";
		if (index >= 0) {
			ext = name.substring(index + 1);
		}
		return ext;
	}


	public static void setWebViewTouchEnable(WebView webView, final boolean touchable) {
		if (webView == null) {
			return;
		}
		// Replaces any touch listener on the WebView; returning true when not touchable consumes
		// every touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !touchable;
			}
		});
	}


	public static String appendUri(String baseUri, String appendQuery) {
		// A null base gives "", and appendQuery is dropped.
		if (baseUri == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(baseUri);
		try {
			// The base is parsed only to see whether it already has a query: "p?a=1" with "b=2"
			// gives "p?a=1&b=2", and "p" gives "p?b=2".
			URI uri = new URI(builder.toString());
			String query = uri.getQuery();
			if (query != null && !query.isEmpty()) {
				builder.append("&");
			} else {
				builder.append("?");
			}
		} catch (URISyntaxException e) {
			// A base that cannot be parsed is treated as having no query.
			builder.append("?");
		} finally {
			// The finally block appends appendQuery on both paths.
			builder.append(appendQuery);
		}
		return builder.toString();
	}
}
