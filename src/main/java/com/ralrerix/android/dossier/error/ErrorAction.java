/*
 * Holds an action type and parameter returned to listeners; defaults are 0 and -1.
 */
package com.ralrerix.android.dossier.error;

public class ErrorAction {

    public int actionType = 0;
    public int actionParam = -1;

    public ErrorAction() {

    }

    public ErrorAction(int actionType, int actionParam) {
        this.actionType = actionType;
        this.actionParam = actionParam;
    }

}
