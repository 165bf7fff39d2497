/*
 * Value holder for one address search result. lat and lng stay as strings and must be parsed
 * before numeric use, and shortName can be set but is not read here.
 */
package jp.dradelio.kateneshufooappli.entities;

/**
 * 住所検索（ジオコーディング）結果の1件です。緯度経度はAPIの文字列のまま持ちます。
 */
public class MapSearchAddressBean {

	private String address;
	private String shortName;
	private String lat;
	private String lng;

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
}
