/*
 * Keeps one phrase string per dossier ID in a concurrent map and creates a session with an empty
 * value on first access, so getPhrase returns "" until setPhrase stores a value.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;

import java.util.concurrent.ConcurrentHashMap;

public class SessionStore {
    public static class Session {
        private String value = "";


        private Session(PageCache owner, String dossier) {

        }

        public String getValue() {
            return value;
        }

        private void setValue(String value) {
            this.value = value;
        }
    }
    private PageCache owner;
    private ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    public SessionStore(PageCache owner) {
        this.owner = owner;
    }

    public String getPhrase(String dossier) {
        return getSession(dossier).getValue();
    }

    /**
     * A null ID falls back to the target ID of DossierWebFragment.currentDossier. putIfAbsent
     * keeps the first session if two threads race, so every caller gets the same instance.
     */
    public Session getSession(String dossier) {
        if (dossier  == null) {
            DossierItem item = DossierWebFragment.currentDossier;
            if (item != null) {
                dossier = item.getTargetID();
            }
        }
        if (!sessions.containsKey(dossier)) {
            sessions.putIfAbsent(dossier, new Session(owner, dossier));
        }
        return  sessions.get(dossier);
    }

    public void setPhrase(String dossier, String phrase) {
        Session session = getSession(dossier);
        session.setValue(phrase);
    }
}
