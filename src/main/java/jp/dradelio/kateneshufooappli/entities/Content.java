package jp.dradelio.kateneshufooappli.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ちらしのコンテンツ情報(特設・限定)
 * 
 */
public class Content implements Serializable {
    
    private static final long serialVersionUID = -6039863030785633951L;

    /** ID */
    private String contentId;
    
    /** タイトル */
    private String title;
    
    /** 公開開始時間 */
    private String publishStartTime;
    
    /** 公開終了時間 */
    private String publishEndTime;
    
    /** 公開表示時間 */
    private String publishDisplayTime;

    private Boolean timeShowPermit;
    
    private String thumbnailURI;
    
    private String contentURI;
    
    /**
     * Plain int, so it reads as 0 until set.
     */
    private int ticker;
    
    /** ショップ情報 */
    private ArrayList<ContentShop> shopList = new ArrayList<ContentShop>();
    
    /*優先順位 */
    private Integer priority;

    /**
     * Kept separate from shopList; nothing here checks that it is one of the listed shops.
     */
    private ContentShop currentShop;
    
    
    /**
     * @return contentId
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * @param contentId セットする contentId
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
    
    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }
    /**
     * @param title セットする title
     */
    public void setTitle(String title) {
        this.title = title;
    }
    

    /**
     * @return publishStartTime
     */
    public String getPublishStartTime() {
        return publishStartTime;
    }
    /**
     * @param publishStartTime セットする publishStartTime
     */
    public void setPublishStartTime(String publishStartTime) {
        this.publishStartTime = publishStartTime;
    }
    /**
     * @return publishEndTime
     */
    public String getPublishEndTime() {
        return publishEndTime;
    }
    /**
     * @param publishEndTime セットする publishEndTime
     */
    public void setPublishEndTime(String publishEndTime) {
        this.publishEndTime = publishEndTime;
    }
    
    /**
     * @return publishDisplayTime
     */
    public String getPublishDisplayTime() {
        return publishDisplayTime;
    }

    /**
     * @param publishDisplayTime セットする publishDisplayTime
     */
    public void setPublishDisplayTime(String publishDisplayTime) {
        this.publishDisplayTime = publishDisplayTime;
    }

    /**
     * @return timeShowPermit
     */
    public Boolean getTimeShowPermit() {
        // A null field reads as false, so callers never see null even though the return type is
        // Boolean.
        return timeShowPermit == null ? false : timeShowPermit.booleanValue();
    }

    /**
     * @param timeShowPermit セットする timeShowPermit
     */
    public void setTimeShowPermit(Boolean timeShowPermit) {
        this.timeShowPermit = timeShowPermit;
    }

    /**
     * @return thumbnailURI
     */
    public String getThumbnailURI() {
        return thumbnailURI;
    }

    /**
     * @param thumbnailURI セットする thumbnailURI
     */
    public void setThumbnailURI(String thumbnailURI) {
        this.thumbnailURI = thumbnailURI;
    }

    /**
     * @return contentURI
     */
    public String getContentURI() {
        return contentURI;
    }

    /**
     * @param contentURI セットする contentURI
     */
    public void setContentURI(String contentURI) {
        this.contentURI = contentURI;
    }

    /**
     * @return ticker
     */
    public int getTicker() {
        return ticker;
    }

    /**
     * @param ticker セットする ticker
     */
    public void setTicker(int ticker) {
        this.ticker = ticker;
    }

    /**
     * @return currentShop
     */
    public ContentShop getCurrentShop() {
        return currentShop;
    }

    /**
     * @param currentShop セットする currentShop
     */
    public void setCurrentShop(ContentShop currentShop) {
        this.currentShop = currentShop;
    }

  
    
    /**
     * @return shopList
     */
    public ArrayList<ContentShop> getShopList() {
        // Returns the live list, so changes made by a caller change this content.
        return shopList;
    }

    /**
     * @return priority
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * @param priority セットする priority
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * @param shopList セットする shopList
     */
    public void setShopList(ArrayList<ContentShop> shopList) {
        this.shopList = shopList;
    }
    
    
    /**
     * @return termText
     */
    public String getTermText() {
        String start = "";
        String end = "";
        
        // Assumes the stored time has at least ten characters; a shorter non-null string throws
        // StringIndexOutOfBoundsException.
        if(this.publishStartTime != null) {
            // Keeps characters 5 to 9, so "2015-03-01 10:00:00" becomes "03-01", the month and day
            // of a yyyy-MM-dd style string.
            start = this.publishStartTime.substring(5, 10);
        }

        if(this.publishEndTime != null) {
            end = this.publishEndTime.substring(5, 10);
        }

        // Returns empty only when both ends are missing; with one end missing the result is still
        // one-sided, for example "03-01～".
        if("".equals(start) && "".equals(end)) {
            return "";
        }
        
        // Start and end are joined with a full-width tilde, giving for example "03-01～03-07".
        return start + "～" + end;
    }

    /**
     * ショップ情報Bean
     */
    public static class ContentShop implements Serializable {
        
        private static final long serialVersionUID = -1001105926646042186L;
        
        /** shopId */
        private String id;
        
        /** ショップ名 */
        private String name;
        
        /** ショップカテゴリID */
        private String categoryId;
        
        /**チラシID  */
        private String chirashiId;

    	/** チラシURL */
        private String chirashiURL;
        
        /** 新店舗フラグ */
        private Boolean newShopFlag;
        
        /** 緯度 */
        private Double latitude;
        
        /** 経度 */
        private Double longitude;
        
        /** クーポン加盟フラグ */
        private Integer coupon;
        
        /** お気に入り登録フラグ */
        private Boolean isFavorite;
        
        /** ミニチラシ登録フラグ */
        private Boolean hasMini;
        
        
        
        /**
         * チラシID
         * @return チラシID
         */
        public String getChirashiId() {
            return chirashiId;
        }

        /**
         * チラシID
         * @param chirashiId セットする チラシID
         */
        public void setChirashiId(String chirashiId) {
            this.chirashiId = chirashiId;
        }
        
        
        /**
         * @return id
         */
        public String getId() {
            return id;
        }
        /**
         * @param id セットする id
         */
        public void setId(String id) {
            this.id = id;
        }
        /**
         * @return name
         */
        public String getName() {
            return name;
        }
        /**
         * @param name セットする name
         */
        public void setName(String name) {
            this.name = name;
        }
        /**
         * @return categoryId
         */
        public String getCategoryId() {
            return categoryId;
        }
        /**
         * @param categoryId セットする categoryId
         */
        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }
        
        /**
         * チラシURLを設定
         * @param chirashiURL
         */
        public void setChirashiURL(String chirashiURL) {
            this.chirashiURL = chirashiURL;
        }

        /**
         * チラシURLを取得
         * @return チラシURLを取得
         */
        public String getChirashiURL() { 
            return this.chirashiURL;
        }
       
        /**
         * @return newShopFlag
         */
        public Boolean getNewShopFlag() {
            // A null flag reads as false rather than null.
            return newShopFlag == null ? false : newShopFlag.booleanValue();
        }
        /**
         * @param newShopFlag セットする newShopFlag
         */
        public void setNewShopFlag(Boolean newShopFlag) {
            this.newShopFlag = newShopFlag;
        }
        
        /**
         * @return latitude
         */
        public Double getLatitude() {
            return latitude;
        }

        /**
         * @param latitude セットする latitude
         */
        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        /**
         * @return longitude
         */
        public Double getLongitude() {
            return longitude;
        }

        /**
         * @param longitude セットする longitude
         */
        public void setLng(Double longitude) {
            // The setter is named setLng while the getter is getLongitude; bean tools that pair
            // getters with setters by name will not match them.
            this.longitude = longitude;
        }

        /**
         * @return coupon
         */
        public int getCoupon() {
            // coupon is an Integer; a null field reads as 0 until setCoupon has been called.
            return coupon == null ? 0 : coupon.intValue();
        }
        
        /**
         * @param coupon セットする coupon
         */
        public void setCoupon(int coupon) {
            this.coupon = coupon;
        }
        
        /**
         * @return isFavorite
         */
        public Boolean isFavorite() {
            // A null field reads as false.
            return isFavorite == null ? false : isFavorite.booleanValue();
        }
        
        /**
         * @param isFavorite セットする isFavorite
         */
        public void setIsFavorite(Boolean isFavorite) {
            this.isFavorite= isFavorite;
        }
        
        /**
         * @return hasMini
         */
        public Boolean hasMini() {
            // A null field reads as false.
            return hasMini == null ? false : hasMini.booleanValue();
        }
        
        /**
         * @param hasMini セットする hasMini
         */
        public void setHasMini(Boolean hasMini) {
            this.hasMini = hasMini;
        }
    }
}
