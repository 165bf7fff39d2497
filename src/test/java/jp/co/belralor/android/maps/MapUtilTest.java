package jp.co.belralor.android.maps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapUtilTest {

	// 東京駅 (WGS84 35.681236, 139.767125) の日本測地系での位置: 3 パラメータの Molodensky 変換
	// (ΔX=-146.414, ΔY=507.337, ΔZ=680.507 m) で求めた 35.677997, 139.770359 に 5 m ほどで一致すること
	@Test
	public void wgsToTkyShiftsTokyoStationToTheTokyoDatum() {
		GeoPoint tky = MapUtil.wgsToTky(new GeoPoint(35681236, 139767125));
		assertEquals(35.677997, tky.getLatitudeE6() / 1E6, 0.00005);
		assertEquals(139.770359, tky.getLongitudeE6() / 1E6, 0.00005);
	}
}
