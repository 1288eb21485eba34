package com.ralrerix.android.document;

public class Tokenizer {

	private String input;
	private int position;
	
	Tokenizer(String in) {
		input = in;
		position = 0;
	}
	
	/**
	 * Returns ':'-separated tokens, then null after the last one; '*' stays in the token. Example:
	 * "a*:b:c" yields "a*:b", "c", then null.
	 */
	public String nextToken() {
		
		// tokens are separated by ':'; a '*' keeps the following ':' from separating
		
		if (position < 0) {
			return null;
		}
		
		boolean bEscape = false;
		int pos = position;
		for (; pos < input.length(); ++pos) {
			char c = input.charAt(pos);
			if (c == '*' && !bEscape) {
				bEscape = true;
				continue;
			}
			if (c == ':' && !bEscape) {
				//found it
				break;
			}
			bEscape = false;
		}
		// No separator left: the rest is the final token and position becomes -1.
		if (pos >= input.length()) {
			pos = -1;
		}
	
		String token;
		if (pos == -1) { // if not found => it is the last one
			token = input.substring(position);
			position = -1;
		} else {
			token = input.substring(position, pos);
			position = pos + 1;
		}
		return token;
		
	}
}
