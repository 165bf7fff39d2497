// Part of the local replacement server (see LocalServer): the plain, minimal web pages the app's WebViews load.
// Flyer lists (my area, current location, history, shop name, address, category, favourites), the shop page,
// the home and mini-flyer pages, built from the cookies the app writes (the home page: from its query) and the server's data, with the
// kateneshufoo…:// links the app's WebViewClients act on and a script that hands the listed flyers to the app's
// `android` bridge (an infeed link on lists asked with infeed=on; the search words kept in cookies, as the
// search pages' script does); the login page (members.example) and my page (katene.dradelio.jp) of the sign-in stand-in;
// and the fixed pages of pages.tsv (terms, about, other menu, search top, …).
package server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.LocalServer.Request;
import server.ServerData.Area;
import server.ServerData.Hit;
import server.ServerData.Member;
import server.ServerData.Shop;

final class ServerPages {

	private static final String V1 = "/t/idpwv_katene/android/v1/";
	/** マイページから会員サイトのページをアプリ内で開くリンク (ログインの確認のあと) */
	private static final String POINTS = "ポイント履歴=kateneshufoo://launch/?page=innerwebview&url=https%3A%2F%2Fkatene.dradelio.jp%2Fclubkatene%2Fpoint%2Fhistory.do";

	/** アプリが呼ぶページ側の関数 */
	private static final String PAGE_SCRIPT = "function site_catalyst_track(){}function return_scroll_position(id){}"
			+ "function search_top_rewrite(){location.reload();}function star(id,t){document.querySelectorAll('.fav'+id).forEach(function(a){a.textContent=t;});}"
			+ "function shufooshopfavadd(id){star(id,'★お気に入り');}function shufooshopfavdel(id){star(id,'☆お気に入り');}"
			+ "function shufooshopadd(id){shufooshopfavadd(id);}function shufoochirashiadd(id){}function shufoochirashidel(id){}";

	static boolean handle(Request req) throws IOException {
		ServerData data = LocalServer.data;
		String path = req.path;
		for (String[] page : data.pages) {
			if (page[0].equals(path)) {
				String history = path.equals(V1 + "post_search_top/") ? searchHistory(req) : "";
				req.send(200, "text/html", html(page[1], "<p>" + ServerApi.esc(page[2]) + "</p>" + history + links(Arrays.copyOfRange(page, 3, page.length)), null));
				return true;
			}
		}
		Area myArea = area(req.cookies.get("appmyareaworld"));
		if (path.equals(V1 + "post_myarea/") || path.equals(V1 + "post_location/")) {
			Area at = area(req.cookies.get(path.contains("location") ? "applocationworld" : "appmyareaworld"));
			if (at == null) {
				req.send(200, "text/html", html("チラシ", "<p>場所がわかりません。</p>" + links("マイエリアを設定する=kateneshufoo://launch/?page=kateneshufoomyarea://"), null));
			} else {
				flyerList(req, at.address + "のチラシ", data.flyersNear(at.lat, at.lng, null), at);
			}
		} else if (path.equals(V1 + "post_list/")) {
			List<String> ids = new ArrayList<>();
			for (String entry : req.cookies.getOrDefault("apphistories", "").split("\\|")) {
				if (!entry.split(",")[0].isEmpty()) {
					ids.add(entry.split(",")[0]);
				}
			}
			List<Hit> hits = new ArrayList<>();
			for (String id : ids) {
				Hit h = data.byChirashiId(id);
				if (h != null && h.flyer.published(java.time.LocalDateTime.now(LocalServer.clock))) {
					hits.add(h);
				}
			}
			req.send(200, "text/html", html("最近見たチラシ", items(hits, false, null), bridge(ServerApi.json(ServerApi.chirashiListData(ids)))));
		} else if (path.equals(V1 + "shoplist/")) {
			String word = req.param("cn");
			addSearchHistory(req, word);
			flyerList(req, "「" + word + "」のお店のチラシ", data.flyersOf(s -> !word.isEmpty() && s.name.contains(word)), myArea);
		} else if (path.equals(V1 + "addresslist/")) {
			addSearchHistory(req, req.param("cn"));
			List<Area> found = data.searchAreas(req.param("cn"));
			Area at = found.isEmpty() ? null : found.get(0);
			flyerList(req, at == null ? "地域が見つかりません" : at.address + "のチラシ", at == null ? new ArrayList<Hit>() : data.flyersNear(at.lat, at.lng, null), at);
		} else if (path.startsWith(V1 + "categorylist/")) {
			String category = path.substring((V1 + "categorylist/").length()).replace("/", "");
			flyerList(req, "カテゴリ " + category + " のチラシ", myArea == null ? data.flyersOf(s -> s.categoryId.equals(category))
					: data.flyersNear(myArea.lat, myArea.lng, category), myArea);
		} else if (path.equals(V1 + "favorite/")) {
			List<String> favs = Arrays.asList(req.cookies.getOrDefault("appfavshops", "").split("\\|"));
			List<Hit> hits = data.flyersOf(s -> favs.contains(s.id));
			if ("new".equals(req.param("sort"))) {
				hits.sort((a, b) -> b.flyer.start.compareTo(a.flyer.start));
			}
			flyerList(req, "お気に入り店舗のチラシ", hits, myArea);
		} else if (path.equals(V1 + "shop_info/")) {
			shopPage(req, data.shops.get(req.param("shopId")));
		} else if (path.equals("/t/allianceapp/homeInfo/home")) {
			List<String> favs = Arrays.asList(req.param("favshops").split("\\|"));
			Area at = area(req.param("myarea_lat") + "|" + req.param("myarea_lng"));
			List<Hit> near = at == null ? new ArrayList<Hit>() : data.flyersNear(at.lat, at.lng, null);
			List<Hit> fav = data.flyersOf(s -> favs.contains(s.id));
			String json = ServerApi.json(ServerApi.obj("myarea", ServerApi.deliveryData(near, at, 1),
					"favorite", ServerApi.deliveryData(fav, at, 1)));
			String body = "<h2>マイエリア</h2>" + items(near, false, "home_new_myarea") + "<h2>お気に入り</h2>" + items(fav, false, "home_new_fav");
			req.send(200, "text/html", html("ホーム", body, "finishjsongetapihome(" + quoted(json) + ")"));
		} else if (path.startsWith("/t/miniwv/posts/shop/")) {
			Shop s = data.shops.get(path.split("/")[5]);
			req.send(s == null ? 404 : 200, "text/html", s == null ? html("見つかりません", "", null)
					: html(s.name + "のお知らせ", "<p>" + ServerApi.esc(s.name) + "からのお知らせです。</p>" + links("店舗情報=kateneshufooshopinfo://" + s.id), null));
		} else if (path.equals("/club/tcid/bridge/quaretia.do")) {
			loginPage(req);
		} else if (path.equals("/clubkatene/list/top.do")) {
			Member m = ServerApi.sessions.get(req.cookies.getOrDefault("JSESSIONID", ""));
			if (m != null) {
				// 会員サイト自身のセッションID (アプリはレシートのリンクに付ける)
				req.header("Set-Cookie", "katene-sessionid=" + req.cookies.get("JSESSIONID") + "; Path=/clubkatene");
			}
			req.send(200, "text/html", html("マイページ", m == null ? "<p>ログインしていません。</p>" + links("ログイン=https://katene.dradelio.jp/index.html", POINTS)
					: "<p>会員 " + m.linkId + " さんのマイページです。</p>" + links("レシートでポイント=kateneshufoo://launch/?goReceiptReward",
							POINTS, "マイエリアのチラシ=kateneshufoo://launch/?page=postmyarea"), null));
		} else {
			return false;
		}
		return true;
	}

	/** クッキーやクエリの "緯度|経度" (世界測地系) の地点. 地域表にない地点は郵便番号なしの地域 */
	private static Area area(String latLng) {
		String[] p = latLng == null ? new String[0] : latLng.split("\\|");
		try {
			Area at = LocalServer.data.nearestArea(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
			Area a = new Area();
			a.lat = Double.parseDouble(p[0]);
			a.lng = Double.parseDouble(p[1]);
			a.zipcode = at == null ? "999-9999" : at.zipcode;
			a.address = at == null ? "" : at.address;
			return a;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** チラシ一覧のページ. 一覧は deliveryChirashi.php と同じ JSON で android.finishjsongetapi にも渡す. infeed=on なら広告枠 (外部ページ) も出す */
	private static void flyerList(Request req, String title, List<Hit> hits, Area area) throws IOException {
		req.send(200, "text/html", html(title, items(hits, req.path.endsWith("favorite/"), null)
				+ ("on".equals(req.param("infeed")) ? links("PR ポータルのお知らせ=kateneshufooinfeed://https//portal.example/") : "")
				+ links("お気に入り管理=kateneshufoo://launch/?page=setfavmanage", "チラシ検索=kateneshufoo://launch/?page=postsearchtop"),
				bridge(ServerApi.json(ServerApi.deliveryData(hits, area, 1)))));
	}

	/** チラシの行. chirashiTo があればチラシのリンクに ?chirashi_to= を付ける (ホームのどの一覧か) */
	private static String items(List<Hit> hits, boolean favorites, String chirashiTo) {
		StringBuilder b = new StringBuilder("<ul>");
		for (Hit h : hits) {
			for (Shop s : h.shops) {
				b.append("<li><a href=\"kateneshufoochirashiinfo://").append(s.id).append('/').append(h.flyer.contentId)
						.append(chirashiTo == null ? "" : "?chirashi_to=" + chirashiTo).append("\"><img src=\"")
						.append(h.flyer.contentURI()).append("index/img/thumb/thumb_sp.jpg\" width=\"50\">").append(ServerApi.esc(h.flyer.title))
						.append("</a> <a href=\"kateneshufooshopinfo://").append(s.id).append("\">").append(ServerApi.esc(s.name)).append("</a> ")
						.append(favorites ? "<a href=\"kateneshufooshopfavdel://" + s.id + "\">お気に入りから外す</a>"
								: "<a class=\"fav" + s.id + "\" href=\"kateneshufooshopfav://" + s.id + "\">☆お気に入り</a>")
						.append(s.minichira == 1 ? " <a href=\"native://minichiraopen/" + s.id + "?x=" + s.id + "\">お知らせ</a>" : "")
						.append("</li>");
			}
		}
		return b.append(hits.isEmpty() ? "<li>チラシはありません</li>" : "").append("</ul>").toString();
	}

	/** 店舗ページ. 店舗のチラシは shopDetailXML.php と同じ XML で android.finishjsongetapi に渡す */
	private static void shopPage(Request req, Shop s) throws IOException {
		if (s == null) {
			req.send(404, "text/html", html("店舗が見つかりません", "", null));
			return;
		}
		String body = "<p>" + ServerApi.esc(s.address) + "<br>TEL " + ServerApi.esc(s.tel) + "</p>"
				+ items(LocalServer.data.flyersOf(shop -> shop == s), false, null)
				+ links("地図=native://addressopen/" + s.lat + "," + s.lng, "お気に入りに追加=kateneshufooshopfav://" + s.id,
						"お気に入りから外す=kateneshufooshopfavdel://" + s.id)
				+ (s.minichira == 1 ? links("お知らせ=native://minichiraopen/" + s.id) : "");
		req.send(200, "text/html", html(s.name, body, bridge(ServerApi.shopXml(s))));
	}

	/** TC ID ログインのページ. 会員表の会員なら katene-tcid-login://success/ へ, セッションとトークンをクエリに付けて送る */
	private static void loginPage(Request req) throws IOException {
		String error = "";
		if ("POST".equals(req.method)) {
			Member m = LocalServer.data.member(req.param("loginID"), req.param("passwd"));
			if (m != null) {
				StringBuilder q = new StringBuilder("katene-tcid-login://success/?");
				for (Map.Entry<String, Object> e : ServerApi.tcidLogin(m).entrySet()) {
					q.append(q.charAt(q.length() - 1) == '?' ? "" : "&").append(e.getKey()).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
				}
				req.redirect(q.toString());
				return;
			}
			error = "<p>IDまたはパスワードが正しくありません。</p>";
		}
		req.send(200, "text/html", html("ログイン", error + "<form method=\"post\" action=\"/club/tcid/bridge/quaretia.do\">"
				+ "<p>ID <input name=\"loginID\"></p><p>パスワード <input type=\"password\" name=\"passwd\"></p>"
				+ "<p><button type=\"submit\">ログイン</button></p></form>", null));
	}

	/**
	 * 検索語を検索履歴のクッキーに足す (ページのスクリプトの代わり). 語は apps1, apps2, … に入り,
	 * appsearchlist_=appsN がその件数を指す. アプリの検索履歴削除は値が appsN のクッキーを消すので, 件数が消えれば履歴は空
	 */
	private static void addSearchHistory(Request req, String word) {
		if (!word.isEmpty()) {
			int n = searchCount(req) + 1;
			req.header("Set-Cookie", "apps" + n + "=" + URLEncoder.encode(word, StandardCharsets.UTF_8) + "; Path=/");
			req.header("Set-Cookie", "appsearchlist_=apps" + n + "; Path=/");
		}
	}

	private static int searchCount(Request req) {
		String list = req.cookies.getOrDefault("appsearchlist_", "");
		return list.matches("apps\\d{1,5}") ? Integer.parseInt(list.substring(4)) : 0;
	}

	/** 検索トップの検索履歴 (新しい順) */
	private static String searchHistory(Request req) {
		StringBuilder b = new StringBuilder();
		for (int i = searchCount(req); i > 0; i--) {
			b.append(b.length() == 0 ? "<p>検索履歴: " : "、").append(ServerApi.esc(req.cookies.getOrDefault("apps" + i, "")));
		}
		return b.length() == 0 ? "<p>検索履歴はありません</p>" : b.append("</p>").toString();
	}

	private static String links(String... labelUrls) {
		StringBuilder b = new StringBuilder("<ul>");
		for (String labelUrl : labelUrls) {
			int eq = labelUrl.indexOf('=');
			b.append("<li><a href=\"").append(ServerApi.esc(labelUrl.substring(eq + 1))).append("\">")
					.append(ServerApi.esc(labelUrl.substring(0, eq))).append("</a></li>");
		}
		return b.append("</ul>").toString();
	}

	/** android.finishjsongetapi(data): ページのチラシをアプリに渡す */
	private static String bridge(String data) {
		return "finishjsongetapi(" + quoted(data) + ")";
	}

	/** ページの枠. call があればアプリの android ブリッジのその関数を呼ぶ */
	private static String html(String title, String body, String call) {
		return "<!doctype html>\n<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ ServerApi.esc(title) + "</title><script>" + PAGE_SCRIPT + "</script></head><body><h1>" + ServerApi.esc(title) + "</h1>"
				+ body + (call == null ? "" : "<script>if(window.android)android." + call + ";</script>")
				+ "</body></html>\n";
	}

	private static String quoted(String s) {
		StringBuilder b = new StringBuilder();
		ServerApi.quote(b, s);
		return b.toString();
	}
}
