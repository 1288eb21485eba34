/*
 * Updates a dossier instance with a JSON body built from a Dossier model, optionally carrying a
 * cpk value. firstParam and secondParam select the instance, and they default to the model's
 * dossier ID and mid.
 */
package com.ralrerix.android.request;

import android.text.TextUtils;

import com.ralrerix.android.dossier.model.Dossier;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class ModelRequestTask extends BodyTask {

    private Dossier model;
    private String cpk;

    @Override protected Call<ResponseBody> createCall(String authToken) {
        // The call is stored in the call field as well as returned.
        return call = buildRetrofit(projectInfo).create(MstrRestApi.class)
                                                 .updateDossierInstance(buildHeaders(authToken), firstParam, secondParam,
                                                                        buildRequestBody());
    }

    public void setCpk(String cpk) {
        this.cpk = cpk;
    }

    @Override
    public String getBody() {
        if (model != null) {
            try {
                // Reparsing the model's JSON text gives a separate object, so adding cpk leaves
                // the model's own JSON unchanged.
                JSONObject modelJson = JsonUtils.parseJson(model.getJson().toString());
                // An empty or null cpk is left out of the model body.
                if (!TextUtils.isEmpty(cpk)) {
                    modelJson.put("cpk", cpk);
                }

                return modelJson.toString();
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        // Used when there is no model or its JSON fails to parse. A null cpk is omitted,
        // giving {}.
        return cpk == null ? "{}" : "{\"cpk\":" + JSONObject.quote(cpk) + "}";
    }

    public String getCpk() {
        return cpk;
    }

    public void setModel(Dossier model) {
        this.model = model;

        // Values already set through setFirstParam or setSecondParam are kept. A null model throws
        // NullPointerException here.
        if (firstParam == null) {
            firstParam = model.getDossierId();
        }

        if (secondParam == null) {
            secondParam = model.getMid();
        }
    }
}
