// Part of the local replacement server (see LocalServer): the app's API endpoints. Flyer backend (update list,
// announcements (an HTML page while in maintenance), server time, shop details, the area's flyers, flyers by id,
// geocoding, push registration, point stamps), the flyer contents (contents.xml, link.xml, placeholder page and
// thumbnail images), the view-log beacons (s.gif), and a plain sign-in stand-in for the member site (checkStatus,
// login, tcid bridge) that accepts the members of members.tsv. State (sessions, tokens, push registrations,
// stamps) is kept in memory.
package server;

import com.sun.net.httpserver.HttpsExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import server.LocalServer.Request;
import server.ServerData.Area;
import server.ServerData.Flyer;
import server.ServerData.Hit;
import server.ServerData.Member;
import server.ServerData.Shop;

public final class ServerApi {

	static final String XML = "application/xml";
	static final String JSON = "application/json";
	/** 1端末が登録できるお気に入り店舗の数 (アプリも 100 件で止める. テストは下げて上限を試せる) */
	public static volatile int favoriteLimit = 100;
	/** チラシのページの大きさ (px, 段階1) とタイルの大きさ. 段階は 1 と 2 */
	static final int BOOK_W = 1000, BOOK_H = 1400, SLICE = 250;
	/** 1ページのチラシ数 */
	static final int PAGE_SIZE = 100;

	/** メンテナンス中: お知らせ (oshirase.json) がメンテナンスのHTMLページを返す */
	public static volatile boolean maintenance;
	/** 端末トークン → 最後に受け付けたプッシュ登録のパラメータ */
	public static final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
	/** JSESSIONID → 会員 */
	static final Map<String, Member> sessions = new ConcurrentHashMap<>();
	/** アクセストークン → {リフレッシュトークン, 会員リンクID} */
	static final Map<String, String[]> tokens = new ConcurrentHashMap<>();
	/** coid → スタンプを押した日 */
	public static final Map<String, Set<String>> stamps = new ConcurrentHashMap<>();

	static boolean handle(Request req) throws IOException {
		ServerData data = LocalServer.data;
		switch (req.path) {
			case "/quaretia/app/update_android.xml":
				req.sendFile("update_android.xml", XML + "; charset=UTF-8");
				return true;
			case "/quaretia/oshirase.json":
				if (maintenance) {
					req.send(200, "text/html", "<!doctype html>\n<html><head><meta charset=\"UTF-8\"><title>メンテナンス中</title></head>"
							+ "<body><h1>メンテナンス中</h1><p>ただいまメンテナンス中です。</p></body></html>\n");
				} else {
					req.sendFile("oshirase.json", JSON + "; charset=UTF-8");
				}
				return true;
			case "/t/deliverychirashi/servertime.php":
				req.send(200, "text/plain", LocalDateTime.now(LocalServer.clock).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
				return true;
			case "/api/smartphone/shopDetailXML.php":
				req.send(200, XML, shopXml(data.shops.get(req.param("shopId"))));
				return true;
			case "/api/deliveryChirashi.php": {
				double lat = number(req.param("lat"));
				double lng = number(req.param("lng"));
				int page = Math.max(1, (int) number(req.param("pageNumber")));
				req.send(200, JSON, json(deliveryData(data.flyersNear(lat, lng, null), data.nearestArea(lat, lng), page)));
				return true;
			}
			case "/api/smartphone/chirashiListById.php":
				req.send(200, JSON, json(chirashiListData(Arrays.asList(req.param("chirashiId").split(",")))));
				return true;
			case "/t/allianceapp/push/regist_push_user_android.php":
				registerPush(req);
				return true;
			case "/t/googlemapsapi/geocoding.php":
				// アプリは住所を二重にURLエンコードして送る
				req.send(200, XML, geocodeXml(data.searchAreas(LocalServer.decode(req.param("address")))));
				return true;
			case "/clubkatene/api/checkStatus.do": {
				Member m = sessions.get(req.cookies.getOrDefault("JSESSIONID", ""));
				req.send(200, JSON, json(obj("login_status", m == null ? "0" : "1", "user_status", m == null ? "" : m.userStatus)));
				return true;
			}
			case "/clubkatene/api/login.do":
				legacyLogin(req);
				return true;
			case "/clubkatene/tcid/bridge/quaretia.do":
				tcidBridge(req);
				return true;
			case "/t/allianceapp/katene/chirashiUserPoint.php":
				pointStamp(req);
				return true;
			case "/log/s.gif":
				LocalServer.beacons.add((req.ex instanceof HttpsExchange ? "https://" : "http://") + req.host + req.path + "?" + req.rawQuery);
				req.send(200, "image/gif", image(1, 1, Color.WHITE, "gif"));
				return true;
		}
		if (req.path.startsWith("/contents/")) {
			return contents(req);
		}
		return false;
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	// ---- チラシ ----

	/** deliveryChirashi.php の data. 地域がなければ郵便番号は 999-9999 */
	static Map<String, Object> deliveryData(List<Hit> hits, Area area, int page) {
		List<Object> contents = new ArrayList<>();
		for (Hit h : hits.subList(Math.min(hits.size(), (page - 1) * PAGE_SIZE), Math.min(hits.size(), page * PAGE_SIZE))) {
			List<Object> shops = new ArrayList<>();
			for (Shop s : h.shops) {
				shops.add(obj("chirashiId", h.flyer.chirashiId(s),
						"chirashiURL", "https://s.quaretia.net/chirashi/" + s.id + "/" + h.flyer.chirashiId(s),
						"id", s.id, "name", s.name, "categoryId", s.categoryId, "newShop", s.newShop,
						"lat", s.lat, "lng", s.lng, "coupon", "" + s.coupon, "tpoint", "0", "minichira", "" + s.minichira));
			}
			Flyer f = h.flyer;
			contents.add(obj("contentId", f.contentId, "title", f.title, "publishStartTime", f.start.format(ServerData.TIME),
					"publishEndTime", f.end.format(ServerData.TIME), "publishDisplayTime", displayTime(f), "timeShowPermit", true,
					"contentURI", f.contentURI(), "ticker", f.ticker, "blockTicker", f.blockTicker, "priority", f.priority,
					"shops", obj("shop", shops)));
		}
		Map<String, Object> info = obj("available", hits.size(), "address", area == null ? "" : area.address,
				"zipcode", area == null ? "999-9999" : area.zipcode, "returned", contents.size(), "pageNumber", page,
				"date", LocalDateTime.now(LocalServer.clock).format(ServerData.TIME));
		return obj("data", obj("info", info, "chirashiContents", obj("chirashiContent", contents)));
	}

	/** chirashiListById.php の data. 知らないIDと掲載期間外のIDは invalidIds */
	static Map<String, Object> chirashiListData(List<String> ids) {
		List<Object> invalid = new ArrayList<>();
		List<Object> found = new ArrayList<>();
		for (String id : ids) {
			Hit h = LocalServer.data.byChirashiId(id);
			if (h == null || !h.flyer.published(LocalDateTime.now(LocalServer.clock))) {
				invalid.add(id);
				continue;
			}
			Flyer f = h.flyer;
			Shop s = h.shops.get(0);
			found.add(obj("chirashiId", id, "contentId", f.contentId, "title", f.title,
					"publishStartTime", f.start.format(ServerData.TIME), "publishEndTime", f.end.format(ServerData.TIME),
					"publishDisplayTime", displayTime(f), "timeShowPermit", true,
					"thumb", f.contentURI() + "index/img/thumb/thumb_l.jpg", "contentURI", f.contentURI(), "ticker", f.ticker,
					"shopId", s.id, "shopName", s.name, "categoryId", s.categoryId, "newShop", s.newShop, "minichira", s.minichira));
		}
		return obj("data", obj("invalidIds", obj("chirashiId", invalid), "chirashis", obj("chirashi", found)));
	}

	/** shopDetailXML.php: 店舗と, その店舗の掲載中のチラシ. 知らない店舗は店舗なし (0件) */
	static String shopXml(Shop s) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shopDetail>");
		List<Hit> hits = s == null ? new ArrayList<Hit>() : LocalServer.data.flyersOf(shop -> shop == s);
		x.append("<info><available>").append(hits.size()).append("</available></info>");
		if (s != null) {
			x.append("<shop>");
			element(x, "id", s.id, "name", s.name, "categoryId", s.categoryId, "newShop", s.newShop, "zipcode", s.zipcode,
					"address", s.address, "tel", s.tel, "hpUrl", s.hpUrl, "lat", s.lat, "lng", s.lng, "coupon", s.coupon,
					"tpoint", 0, "minichira", s.minichira, "groupId", s.groupId);
			x.append("<chirashis>");
			for (Hit h : hits) {
				Flyer f = h.flyer;
				x.append("<chirashi>");
				element(x, "id", f.chirashiId(s), "title", f.title, "publishStartTime", f.start.format(ServerData.TIME),
						"publishEndTime", f.end.format(ServerData.TIME), "publishDisplayTime", displayTime(f),
						"timeShowPermit", true, "contentURI", f.contentURI(), "contentId", f.contentId, "ticker", f.ticker);
				x.append("</chirashi>");
			}
			x.append("</chirashis></shop>");
		}
		return x.append("</shopDetail>\n").toString();
	}

	private static String displayTime(Flyer f) {
		DateTimeFormatter md = DateTimeFormatter.ofPattern("M/d");
		return f.start.format(md) + "〜" + f.end.format(md);
	}

	/** /contents/<contentId>/index/contents.xml, link.xml, サムネイルとタイル画像 (ページごとに色の違う無地の絵) */
	private static boolean contents(Request req) throws IOException {
		String[] parts = req.path.split("/", 4);
		Flyer f = parts.length == 4 ? LocalServer.data.flyers.get(parts[2]) : null;
		if (f == null) {
			return false;
		}
		String rest = parts[3];
		if (rest.equals("index/contents.xml")) {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<book>");
			element(x, "imgPrefix", "index/img/", "opSpread", "left", "totalPages", f.pages, "bookW", BOOK_W, "bookH", BOOK_H,
					"sliceW", SLICE, "sliceH", SLICE, "scaleSize", "1,2", "pageStyle", 1);
			x.append("<link color=\"#FF6600\" style=\"frame\">1</link><contents>");
			for (int p = 0; p < f.pages; p++) {
				x.append("<page no=\"").append(p).append("\"/>");
			}
			req.send(200, XML, x.append("</contents></book>\n").toString());
		} else if (rest.equals("index/link.xml")) {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<links>");
			for (int p = 0; p < f.pages; p++) {
				x.append("<link page=\"").append(p).append("\">");
				for (String[] l : LocalServer.data.links) {
					if (l[0].equals(f.contentId) && l[1].equals("" + p)) {
						// アプリは & をすべて &#38; にしてから読むので, アドレスの & はそのまま書く
						x.append("<item adress=\"").append(l[2]).append("\" x=\"").append(l[3]).append("\" y=\"").append(l[4])
								.append("\" w=\"").append(l[5]).append("\" h=\"").append(l[6]).append("\"/>");
					}
				}
				x.append("</link>");
			}
			req.send(200, XML, x.append("</links>\n").toString());
		} else if (rest.matches("index/img/thumb/thumb_(l|sp)\\.jpg")) {
			req.send(200, "image/jpeg", image(100, 140, pageColor(f, 0, 0), "jpg"));
		} else if (rest.matches("index/img/\\d+/\\d+/\\d+_\\d+\\.jpg")) {
			// タイル: index/img/<ページ>/<段階>/<列>_<行>.jpg. 段階 s のページは BOOK_W*s x BOOK_H*s px を SLICE px ごとに切ったもの
			String[] n = rest.substring("index/img/".length()).split("[/_.]");
			int page = Integer.parseInt(n[0]), step = Integer.parseInt(n[1]), col = Integer.parseInt(n[2]), row = Integer.parseInt(n[3]);
			int w = Math.min(SLICE, BOOK_W * step - col * SLICE);
			int h = Math.min(SLICE, BOOK_H * step - row * SLICE);
			if (page >= f.pages || (step != 1 && step != 2) || w <= 0 || h <= 0) {
				return false;
			}
			req.send(200, "image/jpeg", image(w, h, pageColor(f, page, (col + row) % 2), "jpg"));
		} else {
			return false;
		}
		return true;
	}

	/** ページごとに色を変え, 隣り合うタイルは濃さを変える */
	private static Color pageColor(Flyer f, int page, int shade) {
		return Color.getHSBColor(Math.floorMod(f.contentId.hashCode(), 7) / 7f + page * 0.3f, 0.35f + shade * 0.1f, 0.95f);
	}

	static byte[] image(int w, int h, Color color, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	// ---- 住所検索 ----

	static String geocodeXml(List<Area> found) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>");
		element(x, "status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		for (Area a : found) {
			x.append("<result>");
			element(x, "formatted_address", "日本、〒" + a.zipcode + " " + a.address);
			x.append("<address_component>");
			element(x, "long_name", a.shortName, "short_name", a.shortName);
			x.append("</address_component><geometry><location>");
			element(x, "lat", a.lat, "lng", a.lng);
			x.append("</location></geometry></result>");
		}
		return x.append("</GeocodeResponse>\n").toString();
	}

	// ---- プッシュ登録 ----

	/** 端末トークンごとに登録を保存する. お気に入り店舗が上限を超えたら 420 で, 前の登録のまま */
	private static void registerPush(Request req) throws IOException {
		String token = req.param("devicetoken");
		if (!"POST".equals(req.method) || !"id_and_katene".equals(req.param("appid")) || token.isEmpty()) {
			req.send(400, "text/plain", "appid and devicetoken are required");
			return;
		}
		String shops = req.param("shops");
		if (!shops.isEmpty() && shops.split("_").length > favoriteLimit) {
			req.send(420, "text/plain", "favorite limit " + favoriteLimit);
			return;
		}
		registrations.put(token, new LinkedHashMap<>(req.params));
		req.send(200, "text/plain", "OK");
	}

	// ---- 会員 (サインインの代わり) ----

	static String newSession(Member m) {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(id, m);
		return id;
	}

	/** セッションの時間切れ: 全会員のセッションを捨てる (トークンは残り, 自動ログインで引き継げる) */
	public static void expireSessions() {
		sessions.clear();
	}

	/** TC ID ログインの成功: 新しいセッションとトークンの組 (katene-tcid-login://success/ のクエリと同じ名前) */
	static Map<String, Object> tcidLogin(Member m) {
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		tokens.put(access, new String[] {refresh, m.linkId});
		return obj("kateneLinkId", m.linkId, "userStatus", m.userStatus, "jsessionid", newSession(m),
				"accessToken", access, "refreshToken", refresh);
	}

	/** login.do (旧ログイン). TC ID へ移行済みの会員には 023 */
	private static void legacyLogin(Request req) throws IOException {
		Member m = LocalServer.data.member(req.param("loginID"), req.param("passwd"));
		Map<String, Object> r;
		if (m == null) {
			r = obj("katene_link_id", "", "user_status", "", "error_code", "001", "error_message", "ログインIDまたはパスワードが正しくありません。");
		} else if (m.tcid) {
			r = obj("katene_link_id", "", "user_status", "", "error_code", "023", "error_message", "TC IDへの移行が済んでいます。TC IDでログインしてください。");
		} else {
			req.header("Set-Cookie", "JSESSIONID=" + newSession(m) + "; Path=/clubkatene");
			r = obj("katene_link_id", m.linkId, "user_status", m.userStatus, "error_code", "", "error_message", "");
		}
		req.send(200, JSON, json(r));
	}

	/** tcid/bridge/quaretia.do (自動ログイン): 前のトークンの組を新しいセッションとトークンに引き継ぐ */
	private static void tcidBridge(Request req) throws IOException {
		String[] t = tokens.get(req.param("accessToken"));
		Member m = null;
		if (t != null && t[0].equals(req.param("refreshToken")) && t[1].equals(req.param("kateneLinkId"))) {
			for (Member each : LocalServer.data.members) {
				m = each.linkId.equals(t[1]) ? each : m;
			}
		}
		if (!"takeover".equals(req.param("method"))) {
			req.send(200, JSON, json(obj("errorCode", "400")));
		} else if (m == null) {
			req.send(200, JSON, json(obj("errorCode", "301")));
		} else {
			tokens.remove(req.param("accessToken"));
			Map<String, Object> r = tcidLogin(m);
			req.header("Set-Cookie", "JSESSIONID=" + r.get("jsessionid") + "; Path=/clubkatene");
			req.send(200, JSON, json(r));
		}
	}

	/** chirashiUserPoint.php: 会員 (coid) に1日1回スタンプ. 2回目からは 409 */
	private static void pointStamp(Request req) throws IOException {
		String coid = req.param("coid");
		if (coid.isEmpty()) {
			req.send(400, JSON, json(obj("result", "error")));
			return;
		}
		boolean added = stamps.computeIfAbsent(coid, k -> Collections.synchronizedSet(new TreeSet<String>()))
				.add(LocalDate.now(LocalServer.clock).toString());
		req.send(added ? 200 : 409, JSON, json(obj("result", added ? "success" : "already")));
	}

	// ---- JSON と XML ----

	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, o);
		return sb.toString();
	}

	private static void writeJson(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				sep = ",";
				quote(sb, e.getKey().toString());
				sb.append(':');
				writeJson(sb, e.getValue());
			}
			sb.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof List) {
			sb.append('[');
			for (Object item : (List<?>) o) {
				if (sb.charAt(sb.length() - 1) != '[') {
					sb.append(',');
				}
				writeJson(sb, item);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			quote(sb, String.valueOf(o));
		}
	}

	/** JSON の文字列. < も \u003c にするので HTML の script 内にそのまま置ける */
	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}

	/** 名前と値を交互に: <名前>値</名前> を続けて書く */
	static void element(StringBuilder x, Object... nameValues) {
		for (int i = 0; i < nameValues.length; i += 2) {
			x.append('<').append(nameValues[i]).append('>').append(esc(String.valueOf(nameValues[i + 1])))
					.append("</").append(nameValues[i]).append('>');
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
