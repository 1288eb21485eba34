/*
 * Holds nothing: the constructor takes a dossier item and a session id but stores neither.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.dossier.model.DossierItem;

public class DossierHolder {


	public DossierHolder(DossierItem item, String sessionId) {
		
	}

}
