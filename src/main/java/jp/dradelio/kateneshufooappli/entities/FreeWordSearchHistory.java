/*
 * Holds one free-word address search history entry as an id and an address, plus an array of saved
 * history that is set here but not read back.
 */
package jp.dradelio.kateneshufooappli.entities;

/**
 * フリーワード（住所）検索履歴です。
 */
public class FreeWordSearchHistory {

	/** 検索履歴の_id */
	private String androidId;
	private String address;
	/** 保存済みの履歴。[0]が_idの一覧、[1]が住所の一覧 */
	private String[][] addressArrays;

	public String getAndroidId() {
		return androidId;
	}
	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setAddressArrays(String[][] addressArrays) {
		this.addressArrays = addressArrays;
	}
}
