/*
 * Singleton factory that turns JSON into document model objects: each method builds a fresh
 * concrete model, fills it through that model's own parse call and returns it by its interface
 * type.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.filter.model.DocumentSettings;

import org.json.JSONObject;

public class ModelFactory {

	/**
	 * Created eagerly when the class loads, so getInstance only returns it.
	 */
	private static ModelFactory instance = new ModelFactory();

	private ModelFactory() {
	}

	public static synchronized ModelFactory getInstance() {
		return instance;
	}

	public Element2 createGroupModel(JSONObject json) {
		ElementImpl groupModel = new ElementImpl();
		groupModel.parseJson(json);
		return groupModel;
	}

	public EntryList createChartModel(JSONObject json) {
		PromptList chart = new PromptList();
		chart.loadJson(json);
		return chart;
	}

	public DocumentSettings createDocModel(JSONObject json) {
		DocumentModel doc = new DocumentModel();
		doc.initFromJson(json);
		return doc;
	}
	
	
}
