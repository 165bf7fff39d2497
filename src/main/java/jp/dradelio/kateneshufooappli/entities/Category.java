/*
 * Holds a category's ID, name and selection count, and supplies the Category table name, its
 * column names and the CREATE TABLE statement QuaretiaDB.onCreate runs.
 */
package jp.dradelio.kateneshufooappli.entities;

public class Category {
	public static final String TABLE_NAME = "Category";
	public static final String ANDROID_ID = "_id";
	public static final String ID = "id_";
	public static final String NAME = "name_";
	public static final String HIT = "hit_";
	public static final String CREATE_TABLE = 
		"CREATE TABLE "+TABLE_NAME+" ("
		+ANDROID_ID +" INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ID+" TEXT,"
		+NAME+" TEXT,"
		+HIT+" INTEGER"
		+")"
		+";";

	
	public String id_; //カテゴリID
	public String name_; //カテゴリ名
	public int hit_; //選択回数
	
}
