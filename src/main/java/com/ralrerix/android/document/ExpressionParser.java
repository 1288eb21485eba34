/*
 * Rewrites one string layout. detectFormat sorts a string into a kind by its first characters, and
 * parseFormattedString reformats only kind 1 strings whose first token is "BB". Any other input
 * comes back unchanged. Tokens come from Tokenizer, which splits on ':' and treats '*' as an
 * escape.
 */
package com.ralrerix.android.document;

import java.util.ArrayList;

public class ExpressionParser {
	
	/**
	 * Null or empty input gives 0. Kind 1 needs the first two characters in 'B'..'Q' and ':' at
	 * index 2, so "BB:x" gives 1. A first character in 'g'..'w' or 'V'..'Z' gives 2 or 6.
	 * Otherwise 5 when the length is at least 34 and index 32 is ':', else 0.
	 */
	private static int detectFormat(String exp) {
		
		int firstType = 0;
		
		if (exp == null || exp.isEmpty()) {
			return firstType;
		}
		
		char firstChar = exp.charAt(0);
		if ((firstChar >= 'g' && firstChar <= 'w') || (firstChar >= 'V' && firstChar <= 'Z')) {
			// 2 if an unescaped ';' follows, otherwise 6; '\\' escapes the next character
			firstType = 6;
			boolean skip = false;
			for (int i = 1; i < exp.length(); ++i) {
				if (!skip) {
					char c2 = exp.charAt(i);
					if (c2 == ';') {
						firstType = 2;
						break;
					} else if (c2 == '\\') {
						skip = true;
					}
				} else {
					skip = false;
				}
			}
		} else {
			if ((firstChar >= 'B' && firstChar <= 'Q')) {
				if (exp.length() <= 2) {
					firstType = 0;
				} else {
					char c3 = exp.charAt(1);
					if ((c3>='B' && c3 <= 'Q')) {
						firstType = 0;
						c3 = exp.charAt(2);
						if (c3 == ':') {
							firstType = 1;
						}
					} else {
						firstType = 0;
					}
				}
			}
			if (firstType != 1 && exp.length() >= 34 && exp.charAt(32) == ':') { // ':' at index 32
				firstType = 5;
			}
		}
		
		return firstType;
	}
	
	public static String parseFormattedString(String s) {
		
		if (detectFormat(s) != 1) {
			return s;
		}
		
		Tokenizer tok = new Tokenizer(s);
		
		StringBuilder sb = new StringBuilder();
		String token;
		
		token = tok.nextToken();
		if (!token.equals("BB")) {
			return s;
		}
		
		sb.append(token);
		sb.append(":");
		
		token = tok.nextToken();
		sb.append(token);
		
		String w = tok.nextToken();
		// A missing or non-numeric count token makes Integer.parseInt throw NumberFormatException.
		int keySize = Integer.parseInt(w);
		sb.append(":");
		sb.append(keySize);

		w = tok.nextToken();
		int valuesSize = Integer.parseInt(w);
		sb.append(":");
		sb.append(valuesSize);
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		// Each pass reads an index and then a key. The indices are kept so the value loop below
		// places each value at the same slot as its key.
		int[] indices = new int[valuesSize];
		for (int i=0; i < valuesSize; ++i) {
			
			w = tok.nextToken();
			indices[i] = Integer.parseInt(w);
			
			token = tok.nextToken();

			int o = indices[i];
			
			if (o < 0 || o >= keySize) { // an index outside the key range drops this value
				continue;
			}
			
			// add inserts into a growing list, so o must not exceed the current size or
			// IndexOutOfBoundsException is thrown; indices 0 then 1 work, but a first index of 1
			// does not.
			keys.add(o, token);
		}
		
		for (int i = 0; i < valuesSize; ++i) {
			token = tok.nextToken();
			int o = indices[i];
			if (o < 0 || o >= keySize) {
				continue;
			}
			values.add(o, token);
		}
		
		// For example, BB:x:2:2:0:a:1:b:p:q yields keys a, b and values p, q, and it is rebuilt as
		// BB:x:2:2:0:a:1:b:p:q.
		for (int i=0; i< keys.size(); ++i) {
			sb.append(":");
			sb.append(i);
			sb.append(":");
			sb.append(keys.get(i));
		}
		
		for (int i = 0; i < values.size(); i++) {
			sb.append(":");
			sb.append(values.get(i));
		}
		s = sb.toString();
		return s;
	}
}
