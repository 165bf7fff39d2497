/*
 * Holds the Category table name, its column names and the CREATE statement that
 * QuaretiaDB.onCreate runs, plus public fields for one row. There is no load or save code here.
 */
package quaretia.entities;

public class  Category {

    public static final String TABLE_NAME = "Category";

    public static final String ANDROID_ID = "_id";
    public static final String ID = "id_";
    public static final String NAME = "name_";
    public static final String HIT = "hit_";

    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " "
        + "("
            + ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ID + " TEXT,"
            + NAME + " TEXT,"
            + HIT + " INTEGER"
        + ");";

    public String id_;
    public String name_;
    public int hit_;

}
