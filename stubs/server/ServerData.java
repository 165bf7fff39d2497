// Part of the local replacement server (see LocalServer): the tables it reads from its data files (shops.tsv,
// flyers.tsv, areas.tsv, links.tsv, members.tsv, pages.tsv, hosts) and the look-ups on them: flyers in their
// publish window, shops and areas near a place, addresses matching a search word.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ServerData {

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	/** この距離 (km) 以内の店舗のチラシをその地点のチラシとする */
	static final double SHOP_RADIUS_KM = 3;
	/** この距離 (km) 以内に地域がなければ郵便番号のない地点 */
	static final double AREA_RADIUS_KM = 10;

	static final class Shop {
		String id, name, categoryId, zipcode, address, tel, hpUrl, groupId;
		boolean newShop;
		double lat, lng;
		int coupon, minichira;
	}

	static final class Flyer {
		String contentId, title, ticker, blockTicker;
		LocalDateTime start, end;
		int priority, pages;
		List<String> shopIds;

		String contentURI() {
			return "http://www.quaretia.net/contents/" + contentId + "/";
		}

		String chirashiId(Shop shop) {
			return contentId + shop.id;
		}

		boolean published(LocalDateTime now) {
			return !now.isBefore(start) && !now.isAfter(end);
		}
	}

	static final class Area {
		String zipcode, address, shortName;
		double lat, lng;
	}

	static final class Member {
		String loginId, password, linkId, userStatus;
		boolean tcid;
	}

	/** 一覧の1件: チラシとその店舗 */
	static final class Hit {
		final Flyer flyer;
		final List<Shop> shops;

		Hit(Flyer flyer, List<Shop> shops) {
			this.flyer = flyer;
			this.shops = shops;
		}
	}

	final File dir;
	final List<String> hosts = new ArrayList<>();
	final Map<String, Shop> shops = new LinkedHashMap<>();
	final Map<String, Flyer> flyers = new LinkedHashMap<>();
	final List<Area> areas = new ArrayList<>();
	final List<Member> members = new ArrayList<>();
	/** contentId, page, adress, x, y, w, h */
	final List<String[]> links;
	/** path, title, text, links… */
	final List<String[]> pages;

	ServerData(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "hosts").toPath())) {
			String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
			hosts.addAll(Arrays.asList(names).subList(Math.min(1, names.length), names.length));
		}
		for (String[] r : table("shops.tsv")) {
			Shop s = new Shop();
			s.id = r[0]; s.name = r[1]; s.categoryId = r[2]; s.newShop = Boolean.parseBoolean(r[3]);
			s.zipcode = r[4]; s.address = r[5]; s.tel = r[6]; s.hpUrl = r[7];
			s.lat = Double.parseDouble(r[8]); s.lng = Double.parseDouble(r[9]);
			s.coupon = Integer.parseInt(r[10]); s.minichira = Integer.parseInt(r[11]); s.groupId = r[12];
			shops.put(s.id, s);
		}
		for (String[] r : table("flyers.tsv")) {
			Flyer f = new Flyer();
			f.contentId = r[0]; f.title = r[1];
			f.start = LocalDateTime.parse(r[2], TIME); f.end = LocalDateTime.parse(r[3], TIME);
			f.ticker = r[4]; f.blockTicker = r[5];
			f.priority = Integer.parseInt(r[6]); f.pages = Integer.parseInt(r[7]);
			f.shopIds = Arrays.asList(r[8].split(","));
			flyers.put(f.contentId, f);
		}
		for (String[] r : table("areas.tsv")) {
			Area a = new Area();
			a.zipcode = r[0]; a.lat = Double.parseDouble(r[1]); a.lng = Double.parseDouble(r[2]);
			a.address = r[3]; a.shortName = r[4];
			areas.add(a);
		}
		for (String[] r : table("members.tsv")) {
			Member m = new Member();
			m.loginId = r[0]; m.password = r[1]; m.linkId = r[2]; m.userStatus = r[3]; m.tcid = "1".equals(r[4]);
			members.add(m);
		}
		links = table("links.tsv");
		pages = table("pages.tsv");
	}

	/** タブ区切りの表 (# の行と空行は飛ばす) */
	private List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** 地点から AREA_RADIUS_KM 以内で一番近い地域, なければ null */
	Area nearestArea(double lat, double lng) {
		Area nearest = null;
		double best = AREA_RADIUS_KM;
		for (Area a : areas) {
			double d = distanceKm(lat, lng, a.lat, a.lng);
			if (d <= best) {
				best = d;
				nearest = a;
			}
		}
		return nearest;
	}

	/** 住所か短い名前に語を含む地域 (語が地域の住所を含む場合も) */
	List<Area> searchAreas(String word) {
		List<Area> found = new ArrayList<>();
		String w = word.trim();
		for (Area a : areas) {
			if (!w.isEmpty() && (a.address.contains(w) || a.shortName.contains(w) || w.contains(a.address))) {
				found.add(a);
			}
		}
		return found;
	}

	/** 地点の近くの店舗の, 掲載中のチラシ. 店舗は近い順, チラシは優先度の高い順, 同じなら近い順 */
	List<Hit> flyersNear(double lat, double lng, String categoryId) {
		List<Hit> hits = new ArrayList<>();
		Comparator<Shop> byDistance = Comparator.comparingDouble(s -> distanceKm(lat, lng, s.lat, s.lng));
		for (Hit h : flyersOf(s -> distanceKm(lat, lng, s.lat, s.lng) <= SHOP_RADIUS_KM
				&& (categoryId == null || categoryId.equals(s.categoryId)))) {
			h.shops.sort(byDistance);
			hits.add(h);
		}
		hits.sort(Comparator.<Hit>comparingInt(h -> -h.flyer.priority)
				.thenComparingDouble(h -> distanceKm(lat, lng, h.shops.get(0).lat, h.shops.get(0).lng)));
		return hits;
	}

	/** 条件に合う店舗の, 掲載中のチラシ (データの順) */
	List<Hit> flyersOf(java.util.function.Predicate<Shop> filter) {
		LocalDateTime now = LocalDateTime.now(LocalServer.clock);
		List<Hit> hits = new ArrayList<>();
		for (Flyer f : flyers.values()) {
			List<Shop> list = new ArrayList<>();
			for (String id : f.shopIds) {
				Shop s = shops.get(id);
				if (s != null && filter.test(s)) {
					list.add(s);
				}
			}
			if (f.published(now) && !list.isEmpty()) {
				hits.add(new Hit(f, list));
			}
		}
		return hits;
	}

	/** 店舗ごとのチラシID (contentId + 店舗ID) から, そのチラシと店舗 (掲載期間は問わない), なければ null */
	Hit byChirashiId(String chirashiId) {
		for (Flyer f : flyers.values()) {
			for (String id : f.shopIds) {
				Shop s = shops.get(id);
				if (s != null && chirashiId.equals(f.chirashiId(s))) {
					return new Hit(f, new ArrayList<>(List.of(s)));
				}
			}
		}
		return null;
	}

	Member member(String loginId, String password) {
		for (Member m : members) {
			if (m.loginId.equals(loginId) && m.password.equals(password)) {
				return m;
			}
		}
		return null;
	}
}
