/*
 * Builds HTML table markup by appending rows to one StringBuilder that starts with a
 * caller-supplied header. Each append method returns this for chaining. A URI entry is a
 * horizontal-rule row followed by a two-cell row holding an icon and the link text. Colours are
 * bare hex digits turned into inline CSS by `customized`. `toString` closes the table, body and
 * html tags by appending the footer to the builder itself. Each call therefore appends it again,
 * so call it once, after the last row.
 */
package quaretia.communication.util;

import android.text.TextUtils;

public class HTTPBuilder {

	private StringBuilder mBuilder;

	public HTTPBuilder(String header) {
		mBuilder = new StringBuilder(header);
	}

	/**
	 * Keeps the caller's builder rather than copying it, so every append also lands in that
	 * caller-owned object.
	 */
	public HTTPBuilder(StringBuilder header) {
		mBuilder = header;
	}

	/**
	 * ヘッダー追加処理
	 * 
	 * @param title
	 * @param color
	 *            XXXXXX
	 * @param backgcolor
	 *            XXXXXX
	 */
	public HTTPBuilder appendHeader(String title, String color, String backgcolor) {
		mBuilder.append(TR).append(CLOSE);
		// With both colours empty the caption cell gets no style attribute. Otherwise a title of
		// "News" with color "FF0000" and no background gives `<td class="caption" colspan="2"
		// style="color:#FF0000;" >News</td>`.
		if (TextUtils.isEmpty(color) && TextUtils.isEmpty(backgcolor)) {
			mBuilder.append(TD).append(CAPTION).append(CLOSE).append(title)
					.append(END_TD);
		} else {
			mBuilder.append(TD).append(CAPTION)
					.append(customized(color, backgcolor)).append(CLOSE).append(title)
					.append(END_TD);
		}
		mBuilder.append(END_TR);
		return this;
	}

	/**
	 * URI追加処理
	 * 
	 * @param uri
	 *            String
	 * @param iconurl
	 *            String
	 * @param title
	 *            String
	 * @param color
	 *            XXXXXX
	 * @param backgcolor
	 *            XXXXXX
	 * @param hrcolor
	 *            XXXXXX
	 * @return HTTPBuilder
	 */
	public HTTPBuilder appendURI(String uri, String iconurl, String title, String color,
			String backgcolor, String hrcolor) {
		// The rule row must come first so it separates this entry from whatever was appended
		// before it.
		appendHR(hrcolor);
		appendURIWithoutHR(uri, iconurl, title, color, backgcolor);
		return this;
	}

	public HTTPBuilder appendURIWithoutHR(String uri, String iconurl, String title,
			String color, String backgcolor) {
		// バナーの追加
		if (TextUtils.isEmpty(color) && TextUtils.isEmpty(backgcolor)) {
			// The title goes unaltered into the row's title attribute, and the row carries the
			// styling when either colour is set.
			mBuilder.append(TR).append(TITLE).append(title).append("\"").append(CLOSE);
		} else {
			mBuilder.append(TR).append(TITLE).append(title).append("\"")
					.append(customized(color, backgcolor)).append(CLOSE);
		}

		mBuilder.append(TD).append(CENTERING).append(CLOSE);
		// `appendIcon` returns the shared builder, so the cell is closed on the same chain.
		appendIcon(iconurl).append(END_TD);

		// This cell is styled only when `color` is set. With color empty and only a background
		// given, the background applies to the row but not to this cell.
		if (TextUtils.isEmpty(color)) {
			mBuilder.append(TD).append(WEBLINK).append(CLOSE).append(uri)
					.append(END_TD);
		} else {
			mBuilder.append(TD).append(WEBLINK).append(customized(color, backgcolor))
					.append(CLOSE).append(uri).append(END_TD);
		}

		mBuilder.append(END_TR);
		return this;
	}

	/**
	 * http A Horizontal Rule
	 */
	private final StringBuilder appendHR(String color) {
		// The rule sits in a single cell spanning both columns, matching the two-column rows
		// around it.
		mBuilder.append(TR).append(CLOSE);
		if (TextUtils.isEmpty(color)) {
			mBuilder.append(TD).append(COLSPAN2).append(CLOSE).append(HR)
					.append(CLOSE).append("</td>");
		} else {
			// The one-argument `customized` is used, so the colour becomes the rule's background
			// only. For example, "CCCCCC" yields `<hr size="2" style="background-color:#CCCCCC;"
			// >`.
			mBuilder.append(TD).append(COLSPAN2).append(CLOSE).append(HR)
					.append(customized(color)).append(CLOSE).append("</td>");
		}
		mBuilder.append(END_TR);
		return mBuilder;
	}

	/**
	 * http customized CSS用
	 */
	private final String customized(String color, String backgcolor) {

		// Each colour part is added only when non-empty. "000000" and "FFFFFF" give
		// `style="color:#000000;background-color:#FFFFFF" ` with a trailing space that separates
		// it from the next attribute. Callers skip this method when both are empty.
		StringBuilder result = new StringBuilder("style=\"");
		if (!TextUtils.isEmpty(color)) {
			result.append("color:");
			result.append("#");
			result.append(color);
			result.append(";");
		}
		if (!TextUtils.isEmpty(backgcolor)) {
			result.append("background-color:");
			result.append("#");
			result.append(backgcolor);
		}

		result.append("\" ");
		return result.toString();
	}

	/**
	 * http customized CSS用(HR用)
	 */
	private final String customized(String backgcolor) {

		String result = "style=\"background-color:#" + backgcolor + ";\" ";
		return result;
	}

	private final StringBuilder appendIcon(String url) {
		return mBuilder.append(ICON).append(SRC).append(url).append("\"").append(CLOSE);
	}

	@Override
	public String toString() {
		// Mutates the builder, so the footer is appended again on every call.
		mBuilder.append(FOOTER);
		return mBuilder.toString();
	}

	/** Tag：TR */
	private static final String TR = "<tr ";

	/** Tag：TD */
	private static final String TD = "<td ";

	/** タグの終わり */
	private static final String CLOSE = ">";

	/** 最終行 */
	private static final String FOOTER = "</table></body></html>";

	/** CSS:CLASS キャプション */
	private static final String CAPTION = "class=\"caption\" colspan=\"2\" ";

	/** CSS:CLASS センタリング */
	private static final String CENTERING = "class=\"centering\" ";

	/** CSS:CLASS ウェブリンク */
	private static final String WEBLINK = "class=\"weblink\" ";

	/** end </TD> */
	private static final String END_TD = "</td>";

	/** end </TR> */
	private static final String END_TR = "</tr>";

	/** Tag：HR */
	private static final String HR = "<hr size=\"2\" ";

	/** タイトルの属性 */
	private static final String TITLE = "title=\"";

	/** img:アイコン */
	private static final String ICON = "<img class=\"icon\" ";

	/** src= */
	private static final String SRC = "src=\"";

	/** スタイル用 */
	private static final String COLSPAN2 = "colspan=\"2\" ";
}
