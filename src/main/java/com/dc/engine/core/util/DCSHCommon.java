/*
 * Formats a throwable's cause, message and stack frames as one string, and strips space characters
 * from strings; main prints a sample before and after stripping.
 */
package com.dc.engine.core.util;

public class DCSHCommon {

	/**
	 * 将异常 “describe” 成一个 string
	 */
	public static String describeThrowable(Throwable thr) {
		if (thr == null) return "";
		try {
			StringBuffer b = new StringBuffer();
			// A missing cause or message prints as "null"; each frame follows as
			// Class.method(File:line).
			b.append("Cause: " + thr.getCause() + ", Message: " + thr.getMessage() + "  StackTrace: ");
			if (thr.getStackTrace() != null) {
				for (int i = 0; i < thr.getStackTrace().length; i++) {
					StackTraceElement e = thr.getStackTrace()[i];
					b.append(e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")" + ", \n");
				}
			}
			return b.toString();
		}catch(Exception e) {
			return thr.getMessage();
		}
	}

	
	private static String removeSpaces(String s) {
		s = s == null ? null : s.trim();
		StringBuffer b = new StringBuffer();
		for(int i=0; i<s.length(); i++) {
			// isSpaceChar also matches Unicode separators such as U+3000, which main's second
			// sample uses.
			if( s.charAt(i) != ' ' && !Character.isSpaceChar(s.charAt(i)))
				b.append(s.charAt(i));
		}
		return b.toString();
	}
	
	public static void main(String[] args) {
		String a="a  bc ";
		String b="a\u3000bc ";
		  
		System.out.println("aa="+a+"  ab="+b);
		System.out.println("aa="+removeSpaces(a)+"  ab="+removeSpaces(b));

	}
}
