/*
 * Static logging helpers; getMetaInfo formats one stack frame as its short class name, method name
 * and line number.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

public class ViewerLogger {
	
	public ViewerLogger(){
	}
	
	public static void debug(String message){
	}

	public static void error(Throwable e){
	}
	
	// [クラス名#メソッド名:行番号] の形式で返す
	public static String getMetaInfo(StackTraceElement stackTrace) {

		String className = stackTrace.getClassName();
		// Without a dot, lastIndexOf returns -1 and the whole name is kept; a nested class keeps
		// its $ suffix.
		int dot = className.lastIndexOf(".");
		className = className.substring(dot+1);

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(className);
		sb.append("#");
		sb.append(stackTrace.getMethodName());
		sb.append(":");
		sb.append(stackTrace.getLineNumber());
		sb.append("]");

		return sb.toString();
	}
	
}
