/*
 * Holds one piece of published content and the shops it belongs to, as a serializable value object
 * filled through setters and read back through getters. A Content keeps a list of ContentShop
 * entries plus a separately set currentShop, and nothing here ties currentShop to that list, so
 * callers pick it themselves. getTermText is the only method that derives a value, building a
 * short period label from the start and end time strings. Both classes declare fixed
 * serialVersionUID values, so serialized instances stay readable as long as the fields keep their
 * shape.
 */
package quaretia.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class Content implements Serializable{

	private static final long serialVersionUID = -6039863030785633951L;
	private String contentId;
	private String title;
	private String publishStartTime;
	private String publishEndTime;
	private String publishDisplayTime;
	private Boolean timeShowPermit;
	private String thumbnailURI;
	private String contentURI;
	/**
	 * ticker is a primitive int and reads 0 when never set, while the Integer priority reads null.
	 */
	private int ticker;
	private Integer priority;
	private ContentShop currentShop;

	/**
	 * Starts as an empty list rather than null; setShopList replaces the reference outright, so a
	 * caller can still store null here.
	 */
	private ArrayList<ContentShop> shopList = new ArrayList<ContentShop>();


	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPublishStartTime() {
		return publishStartTime;
	}
	public void setPublishStartTime(String publishStartTime) {
		this.publishStartTime = publishStartTime;
	}
	public String getPublishEndTime() {
		return publishEndTime;
	}
	public void setPublishEndTime(String publishEndTime) {
		this.publishEndTime = publishEndTime;
	}
	public String getPublishDisplayTime() {
		return publishDisplayTime;
	}
	public void setPublishDisplayTime(String publishDisplayTime) {
		this.publishDisplayTime = publishDisplayTime;
	}
	public Boolean getTimeShowPermit() {
		return timeShowPermit;
	}
	public void setTimeShowPermit(Boolean timeShowPermit) {
		this.timeShowPermit = timeShowPermit;
	}
	public String getThumbnailURI() {
		return thumbnailURI;
	}
	public void setThumbnailURI(String thumbnailURI) {
		this.thumbnailURI = thumbnailURI;
	}
	public String getContentURI() {
		return contentURI;
	}
	public void setContentURI(String contentURI) {
		this.contentURI = contentURI;
	}
	public int getTicker() {
		return ticker;
	}
	public void setTicker(int ticker) {
		this.ticker = ticker;
	}
	public ContentShop getCurrentShop() {
		return currentShop;
	}
	public void setCurrentShop(ContentShop currentShop) {
		this.currentShop = currentShop;
	}
	/**
	 * Returns the held list itself, so adding or removing entries through the result changes this
	 * Content.
	 */
	public ArrayList<ContentShop> getShopList() {
		return shopList;
	}
	public Integer getPriority() {
      return priority;
  }
  public void setPriority(Integer priority) {
      this.priority = priority;
  }
  public void setShopList(ArrayList<ContentShop> shopList) {
		this.shopList = shopList;
	}

	/**
	 * Takes characters 5 to 9 of each time string that is set and joins the two slices with a
	 * full-width tilde. Each string that is set must be at least 10 characters long, or substring
	 * throws StringIndexOutOfBoundsException. For a string laid out as YYYY-MM-DD..., the slice is
	 * the MM-DD part. When only one side is set, the other half is empty, so the result looks like
	 * "MM-DD～" or "～MM-DD".
	 */
	public String getTermText(){
		String startTerm = "";
		if(this.publishStartTime != null) {
			startTerm = this.publishStartTime.substring(5, 10);
		}
		String endTerm = "";
		if(this.publishEndTime != null) {
			endTerm = this.publishEndTime.substring(5, 10);
		}
		// 始点、終点どちらも取得できない場合は何もせず返す
		if("".equals(startTerm) && "".equals(endTerm)){
			return "";
		}

		return startTerm + "～" + endTerm;
	}

	/**
	 * Per-shop data for a Content. Its Boolean and Integer fields may hold null, and the accessors
	 * below decide how null is reported.
	 */
	public static class ContentShop implements Serializable {
		private static final long serialVersionUID = -1001105926646042186L;

        private String id;
        private String name;
        private String categoryId;
        private String chirashiURL;
		private String chirashiId;
        private Boolean newShopFlag;
        private Double latitude;
        private Double longitude;
        private Integer coupon;
        /**
         * Primitive int, so it reads 0 when unset without the null check that getCoupon needs.
         */
        private int tpoint;
		private Boolean isFavorite;
		private Boolean hasMini;


		public String getChirashiId() {
			return chirashiId;
		}

		public void setChirashiId(String chirashiId) {
			this.chirashiId = chirashiId;
		}

		public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getCategoryId() {
            return categoryId;
        }
        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }
        public void setChirashiURL(String chirashiURL) {
            this.chirashiURL = chirashiURL;
        }
        public String getChirashiURL() {
            return chirashiURL;
        }
        public Boolean getNewShopFlag() {
            return newShopFlag;
        }
        public void setNewShopFlag(Boolean newShopFlag) {
            this.newShopFlag = newShopFlag;
        }
        public Double getLatitude() {
            return latitude;
        }
        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }
        public Double getLongitude() {
            return longitude;
        }
        /**
         * Stores the value that getLongitude returns; there is no setLongitude.
         */
        public void setLng(Double longitude) {
            this.longitude = longitude;
        }
        /**
         * A null Integer field reads as 0 until setCoupon has been called.
         */
        public int getCoupon() {
            return coupon == null ? 0 : coupon.intValue();
        }
        /**
         * The int argument is boxed, so after any call coupon is non-null and getCoupon returns it
         * directly.
         */
        public void setCoupon(int coupon) {
            this.coupon = coupon;
        }

		/**
		 * Returns false for a null field, so callers can unbox the result without a null check;
		 * only an explicit true reads as true.
		 */
		public Boolean isFavorite() {
	        return (isFavorite == null) ? false : isFavorite;
        }
		public void setIsFavorite(Boolean isFavorite) {
           this.isFavorite = isFavorite;
        }

        /**
         * Uses the same null-to-false rule as isFavorite.
         */
        public Boolean hasMini() {
				return (hasMini == null) ? false : hasMini;
        }
		public void setHasMini(Boolean hasMini) {
           this.hasMini = hasMini;
        }

        public int getTpoint() {
			return tpoint;
		}

		public void setTpoint(int tpoint) {
			this.tpoint = tpoint;
		}

	}
}
