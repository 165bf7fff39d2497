/*
 * Static helpers shared by the DAO code. quote builds a single-quoted SQL literal. The getX
 * readers look up a column by name and return null when the cursor has no column of that name. The
 * put overloads store a Boolean as 1 or 0 and a Date as its millisecond count in text, and
 * getBoolean and getDate read those forms back. The stmtBind overloads turn a null boxed value or
 * null String into a bound SQL NULL.
 */
package quaretia.dao.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

public class DaoUtil {
	/**
	 * FALSE and TRUE are the integer forms of Boolean. NO_SUCH_COLUMN is the -1 that
	 * Cursor.getColumnIndex returns for an unknown name.
	 */
	private static final int FALSE = 0;
	private static final int NO_SUCH_COLUMN = -1;
	private static final int TRUE = 1;

	/**
	 * Wraps str in single quotes and doubles each quote inside it. For example, it's becomes
	 * 'it''s', and the empty string becomes ''. A null str throws a NullPointerException at
	 * length().
	 */
	public static String quote(String str) {
		StringBuffer marker = new StringBuffer();
		int len = str.length();

		marker.append('\'');
		int pos = 0;
		while (pos < len) {
			// Each pass copies text up to the next quote, writes that quote twice, and continues
			// one character past it. When no quote remains, the rest is copied and the loop ends.
			int quote = str.indexOf('\'', pos);
			if (quote < 0) {
				marker.append(str.substring(pos));
				pos = len;
			} else {
				if (quote > pos) {
					marker.append(str.substring(pos, quote));
				}
				marker.append('\'');
				marker.append('\'');
				pos = quote + 1;
			}
		}

		marker.append('\'');
		return marker.toString();
	}

	/**
	 * A null result means either that the column is missing or that the stored value is SQL NULL.
	 */
	public static String getString(Cursor cursor, String columnName) {
		int colIndex = cursor.getColumnIndex(columnName);
		if (colIndex == NO_SUCH_COLUMN) {
			return null;
		}
		return cursor.getString(colIndex);
	}

	public static Double getDouble(Cursor cursor, String columnName) {
		int colIndex = cursor.getColumnIndex(columnName);
		if (colIndex == NO_SUCH_COLUMN) {
			return null;
		}
		return cursor.getDouble(colIndex);
	}

	public static Integer getInteger(Cursor cursor, String columnName) {
		int colIndex = cursor.getColumnIndex(columnName);
		if (colIndex == NO_SUCH_COLUMN) {
			return null;
		}
		return cursor.getInt(colIndex);
	}

	/**
	 * Any non-zero integer reads as true.
	 */
	public static Boolean getBoolean(Cursor cursor, String columnName) {
		int colIndex = cursor.getColumnIndex(columnName);
		if (colIndex == NO_SUCH_COLUMN) {
			return null;
		}
		return cursor.getInt(colIndex) != FALSE;
	}

	public static Date getDate(Cursor cursor, String columnName) {
		int colIndex = cursor.getColumnIndex(columnName);
		if (colIndex == NO_SUCH_COLUMN) {
			return null;
		}
		// Expects the decimal millisecond text written by put(ContentValues, String, Date).
		// Non-numeric text throws a NumberFormatException from parseLong.
		String str = cursor.getString(colIndex);
		if (str == null) {
			return null;
		}
		return new Date(Long.parseLong(str));
	}

	public static void put(ContentValues values, String key, String value) {
		values.put(key, value);
	}

	public static void put(ContentValues values, String key, Double value) {
		values.put(key, value);
	}

	public static void put(ContentValues values, String key, Integer value) {
		values.put(key, value);
	}

	/**
	 * The null check comes first, so comparing value == true never unboxes null.
	 */
	public static void put(ContentValues values, String key, Boolean value) {
		values.put(key, value == null ? null
				: Integer.valueOf(value == true ? TRUE : FALSE));
	}

	/**
	 * Stored as text, for example 1500 ms becomes "1500", which getDate parses back.
	 */
	public static void put(ContentValues values, String key, Date value) {
		values.put(key, (value == null) ? null : Long.toString(value.getTime()));
	}

	public static void stmtBind(SQLiteStatement stmt, int index, String value) {
		if (value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindString(index, value);
		}
	}

	/**
	 * The primitive overloads cannot be null and bind directly. The boxed overloads bind NULL for
	 * null.
	 */
	public static void stmtBind(SQLiteStatement stmt, int index, int value) {
		stmt.bindLong(index, value);
	}

	public static void stmtBind(SQLiteStatement stmt, int index, Integer value) {
		if (value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindLong(index, value);
		}
	}

	public static void stmtBind(SQLiteStatement stmt, int index, long value) {
		stmt.bindLong(index, value);
	}

	public static void stmtBind(SQLiteStatement stmt, int index, Long value) {
		if (value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindLong(index, value);
		}
	}
}
