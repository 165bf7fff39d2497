/*
 * Static helpers the DAO code uses to move values between Java objects and SQLite: quoting text
 * into SQL literals, reading typed columns from a Cursor by name, writing typed values into
 * ContentValues, and binding nullable values to a compiled statement. Booleans travel as the
 * integers 0 and 1, and Dates as the decimal string of their epoch milliseconds, so the put and
 * get overloads for each type must stay in step.
 */
package jp.dradelio.kateneshufooappli.dao.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * daoパッケージ共通クラス.
 */
public class DaoUtil {

	private static final int FALSE = 0;
	private static final int TRUE = 1;
	/**
	 * Cursor.getColumnIndex returns -1 for an unknown name; every getter below maps that to null
	 * instead of throwing.
	 */
	private static final int NO_SUCH_COLUMN = -1;

	/**
	 * Wraps s in single quotes and doubles each quote inside it. For example, it's is traced as:
	 * "it" copied, quote found at 2 and written twice, start set to 3, "s" copied, giving 'it''s'.
	 * An empty string gives two quotes; a null s throws at s.length().
	 */
	public static String quote(String s) {
		int index;
		StringBuffer sb = new StringBuffer();

		int length = s.length();
		int start = 0;
		sb.append('\'');

		while (start < length) {
			index = s.indexOf('\'', start);
			if (index < 0) {
				sb.append(s.substring(start));
				start = length;
			} else {
				if (index > start) {
					sb.append(s.substring(start, index));
				}
				sb.append('\'');
				sb.append('\'');
				start = index + 1;
			}
		}

		sb.append('\'');
		return (sb.toString());
	}

	public static String getString(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		return (columnIndex == NO_SUCH_COLUMN) ? null : cursor.getString(columnIndex);
	}

	public static Double getDouble(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		return (columnIndex == NO_SUCH_COLUMN) ? null : Double.valueOf(cursor.getDouble(columnIndex));
	}

	public static Integer getInteger(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		return (columnIndex == NO_SUCH_COLUMN) ? null : Integer.valueOf(cursor.getInt(columnIndex));
	}

	public static Boolean getBoolean(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		// Any nonzero value reads as true, so 2 or -1 give TRUE; only 0 is false.
		return (columnIndex == NO_SUCH_COLUMN) ? null : Boolean.valueOf((cursor.getInt(columnIndex) != FALSE));
	}

	public static Date getDate(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == NO_SUCH_COLUMN) {
			return null;
		} else {
			String string = cursor.getString(columnIndex);
			// Parses the epoch-millisecond string written by put(Date); SQL NULL gives null, and
			// non-numeric text throws NumberFormatException.
			return (string == null) ? null : new java.util.Date(Long.parseLong(string));
		}
	}

	public static void put(ContentValues contentValues, String columnName, String value) {
		contentValues.put(columnName, value);
	}

	public static void put(ContentValues contentValues, String columnName, Double value) {
		contentValues.put(columnName, value);
	}

	public static void put(ContentValues contentValues, String columnName, Integer value) {
		contentValues.put(columnName, value);
	}

	public static void put(ContentValues contentValues, String columnName, Boolean value) {
		// A null Boolean is stored as SQL NULL rather than as false, so getBoolean can still tell
		// the two apart only if the caller checks the cursor for NULL.
		contentValues.put(columnName, ((value == null) ? null : Integer.valueOf((value.booleanValue() ? TRUE : FALSE))));
	}

	public static void put(ContentValues contentValues, String columnName, Date value) {
		// Stored as text, e.g. a Date whose getTime() is 1500 becomes "1500", which getDate turns
		// back into the same Date.
		contentValues.put(columnName, ((value == null) ? null : Long.toString(value.getTime())));
	}

	/**
	 * Column numbers are 1-based, as SQLiteStatement expects; the boxed overloads bind NULL for
	 * null, while the primitive ones always bind a long.
	 */
	public static void stmtBind(SQLiteStatement stmt, int column, String arg) {
		if (arg == null) {
			stmt.bindNull(column);
		} else {
			stmt.bindString(column, arg);
		}
	}

	public static void stmtBind(SQLiteStatement stmt, int column, int arg) {
		stmt.bindLong(column, (long) arg);
	}

	public static void stmtBind(SQLiteStatement stmt, int column, Integer arg) {
		if (arg == null) {
			stmt.bindNull(column);
		} else {
			stmt.bindLong(column, (long) arg);
		}
	}

	public static void stmtBind(SQLiteStatement stmt, int column, long arg) {
		stmt.bindLong(column, arg);
	}

	public static void stmtBind(SQLiteStatement stmt, int column, Long arg) {
		if (arg == null) {
			stmt.bindNull(column);
		} else {
			stmt.bindLong(column, arg.longValue());
		}
	}

}
