package quaretia.entities;

/**
 * マイエリア（ユーザーが登録した位置）です。
 * 緯度経度は世界測地系で、未登録の値はnullです。保存はquaretia.dao.MyAreaDaoが行います。
 */
public class MyArea {

	private Double lat;
	private Double lng;
	private String zipCode;

	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLng() {
		return lng;
	}
	public void setLng(Double lng) {
		this.lng = lng;
	}
	public String getZipCode() {
		return zipCode;
	}
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
}
