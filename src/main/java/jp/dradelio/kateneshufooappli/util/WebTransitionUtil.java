package jp.dradelio.kateneshufooappli.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quaretia.constants.Constants;

/**
 * WebView内のリンクで別のAndroid画面向けのリンクを分析するクラス
 * 書式例：         schem    authority/path        /query？ #fragment
 *            　　　↓↓↓↓　　　↓↓　　↓↓    ↓↓↓　　↓↓↓↓↓　↓↓↓↓↓↓↓
 * schem://ネットワーク上の場所/ディレクトリパス+ファイル名 ? 検索文字列 # フラグメント
 */
public class WebTransitionUtil {
    public static final String TAG_EXTRAS = "extras";
    public static final int ALL = 0;
    public static final int SCHEME = 1;
    public static final int AUTHORITY = 2;
    public static final int PATH = 3;
    public static final int QUERY = 4;
    public static final int FRAGMENT = 5;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private WebTransitionUtil() {}

    /**
     * \\\\\\\\SCHEM\\\\\\\\AUTHORITY/PATH\\////////QUERY\///////FRAGMENT
     * やり方：
     *     ↓　　     　 ↓        ↓       ↓         ↓           ↓
     * (([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\?([^#]*))?(#(.*))?
     */
    // 最大5つの値を分析します。
    private static final int INDEX_ALL = 0;
    private static final int INDEX_SCHEME = 2;
    private static final int INDEX_AUTHORITY = 4;
    private static final int INDEX_PATH = 5;
    private static final int INDEX_QUERY = 7;
    private static final int INDEX_FRAGMENT = 9;
    /**
     * The query group starts with a literal "?".
     */
    private static final String PATTERN = "^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?";

    /**
     * 引数文字列に従って（RFC 2396）、URI（ユニフォーム・リソース・アイデンティファイア）の各サブ要素への解析を行う。
     * @return 解析結果のリスト（6件に満たない分は空文字で埋める）。一致しない場合はnull
     * @param uri 解析するURI
     */
    public static final ArrayList<String> parseScheme(String uri) {
        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(uri);
        if (!m.find()) return null;
        // Results are ordered all, scheme, authority, path, query, fragment to match ALL through
        // FRAGMENT. An empty path is added as an empty string.
        ArrayList<String> result = new ArrayList<String>(4);

        // groupCount() is 9, so this loop reads groups 0 through 9.
        for (int i = 0, groupCount = m.groupCount(); i <= groupCount; i++) {
            String tmp = m.group(i);
            tmp = tmp == null ? "" : tmp;

            // 特定の場所のみ結果に加える
            if (i == INDEX_ALL
                    || i == INDEX_SCHEME
                    || i == INDEX_AUTHORITY
                    || i == INDEX_FRAGMENT
                    || i == INDEX_QUERY) {
                result.add(tmp);
            } else {
                // パスは空でなければ先頭の1文字を除いて加える
                if (i == INDEX_PATH) {
                    result.add(tmp.length() != 0 ? tmp.substring(1) : "");
                }
            }

            if (Constants.isDebug)
                android.util.Log.d("scheme_parser", tmp);
        }
        // The list is padded to exactly 6 entries so callers can index with FRAGMENT without a
        // bounds check.
        for (int i = result.size(); i < 6; i++) {
            result.add("");
        }
        return result;
    }
}
