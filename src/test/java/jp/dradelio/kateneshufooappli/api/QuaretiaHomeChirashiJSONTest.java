/*
 * Feeds QuaretiaHomeChirashiJSON a single JSON object that holds two complete chirashi responses,
 * one under myarea and one under favorite. Each part has different content and shop ids, so the
 * test shows that jsonToMyAreaArray and jsonToFavoriteArray each read only their own key and each
 * build one Content with that part's shop as its current shop.
 */
package jp.dradelio.kateneshufooappli.api;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.entities.Content;

@RunWith(RobolectricTestRunner.class)
public class QuaretiaHomeChirashiJSONTest {

	/**
	 * Builds a response with one chirashi content and one shop; the info block claims one
	 * available and one returned item on page 1, matching that single content.
	 */
	private static String part(String contentId, String shopId) {
		return "{\"data\":{\"info\":{\"available\":1,\"returned\":1,\"pageNumber\":1},"
				+ "\"chirashiContents\":{\"chirashiContent\":[{\"contentId\":\"" + contentId + "\",\"contentURI\":\"https://c/" + contentId + "\","
				+ "\"shops\":{\"shop\":[{\"id\":\"" + shopId + "\",\"name\":\"店\"}]}}]}}}";
	}

	@Test
	public void myAreaAndFavoritePartsBecomeTheirOwnContentLists() throws Exception {
		// The database accessor is set up on the test application before the parser is used.
		QuaretiaDBAccessor.init(RuntimeEnvironment.getApplication());
		// The pairs c1/s1 and c2/s2 tell the parts apart: a method that read the other key would
		// return the other pair.
		String json = "{\"myarea\":" + part("c1", "s1") + ",\"favorite\":" + part("c2", "s2") + "}";
		QuaretiaHomeChirashiJSON parser = new QuaretiaHomeChirashiJSON();

		ArrayList<Content> myArea = parser.jsonToMyAreaArray(json);
		ArrayList<Content> favorite = parser.jsonToFavoriteArray(json);

		assertEquals(1, myArea.size());
		assertEquals("c1", myArea.get(0).getContentId());
		assertEquals("s1", myArea.get(0).getCurrentShop().getId());
		assertEquals(1, favorite.size());
		assertEquals("c2", favorite.get(0).getContentId());
		assertEquals("s2", favorite.get(0).getCurrentShop().getId());
	}
}
