package com.ralrerix.android.document;

import java.io.Serializable;

/**
 * The page-by tree of a group-by list, built once and shared with the list's clones.
 */
class PageByTree implements Serializable {
	private static final long serialVersionUID = 1L;
}
