/*
 * Lets a user pick elements of one attribute as a prompt answer. It keeps a working list
 * (`elements`) and a committed list (`selectedElements`): commitSelection copies the working list
 * into the committed one, and resetAnswer copies it back. loadJson fills the attribute,
 * suggestions, earlier answers and count limits from server JSON. For calendar prompts with a date
 * form key, the answers are also kept as plain strings in a StringValueController, and check turns
 * them back into elements through an asynchronous search. resolveValue writes the committed
 * elements as XML into `value`, and validate and getInvalidAnswerMessage apply the same
 * required/min/max rules.
 */
package com.ralrerix.android.document;

import android.content.Context;
import android.util.Xml;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.answers.AnswerBase.ActionCallback;
import com.ralrerix.android.answers.AnswerBase.AnswerCountError;
import com.ralrerix.android.answers.AnswerBase.ValidationResult;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.formula.NodeFactory;
import com.ralrerix.android.formula.TreeNode;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.controller.ItemList;
import com.ralrerix.android.ui.controller.PagedItems;
import com.ralrerix.android.ui.controller.PagedItems.ResultCallback;
import com.ralrerix.android.ui.controller.PagedItems.SearchQuery;
import com.ralrerix.android.ui.controller.SearchController;
import com.ralrerix.android.ui.controller.StringValueController;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.model.DataItem.DataItemType;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class AttributeElementPrompt extends Prompt implements AnswerControl {
	
	/**
	 * Working selection that the UI edits; it only becomes the answer through commitSelection.
	 */
	private List<Element2> elements;
	/**
	 * Committed selection that resolveValue serializes. It is cleared and refilled in place rather
	 * than replaced.
	 */
	private List<Element2> selectedElements;
	private int minAnswers;
	private int maxAnswers;
	private SearchController elementController;
	/**
	 * Date form ID taken from the "orgn" object. When it is non-null and the display style
	 * resolves to Calendar, the prompt works on string names through listController.
	 */
	private String attributeKey;
	private ObjectReference attribute;
	/**
	 * Holds element names as strings. Only loadJson creates it, and only for a calendar with a
	 * key; while it exists it takes precedence in getController, getAnswers and buildDisplayText.
	 */
	private StringValueController listController;
	/**
	 * Set by fetchElements: true once the string answers have been resolved, or when there was
	 * nothing to resolve. isRequired returns it directly.
	 */
	private boolean loaded;
	
	AttributeElementPrompt() {
		super();
		elementController = new SearchController();
		loaded = false;
		elements = new ArrayList<Element2>();
		selectedElements = new ArrayList<Element2>();
	}
	
	/**
	 * Compares working element names with the list controller's strings. Different sizes mean
	 * changed; with equal sizes it only checks that every existing string occurs among the current
	 * names. So current [a,b] against existing [a,a] counts as unchanged, while current [a,a]
	 * against existing [a,b] counts as changed.
	 */
	private boolean hasListChanges() {
		List<String> currentItems = new ArrayList<String>();
		for(Element2 element : elements) {
			currentItems.add(element.getName());
		}
		List<String> existingItems = listController.getItems();
		boolean changed;
		if(currentItems.size() != existingItems.size()) {
			changed = true;
		} else {
			changed = !currentItems.containsAll(existingItems);
		}
		return changed;
	}
	
	/**
	 * Reports whether the working selection differs from what is committed. For a calendar with a
	 * key it compares names against listController; otherwise it compares element lists by size
	 * and containment.
	 */
	@Override
	public boolean isEditable() {
		boolean changed;
		if(isCalendarWithKey() && listController != null) {
			changed = hasListChanges();
		} else {
			if(elements.size() != selectedElements.size()) {
				changed = true;
			} else {
				changed = !elements.containsAll(selectedElements);
			}
		}
		return changed;
	}
	
	@Override
	public boolean isRequired() {
		return loaded;
	}
	
	/**
	 * Also true when the inherited hasAnswer flag is set, even if nothing is committed yet.
	 */
	@Override
	public boolean isEnabled() {
		return hasAnswer || (selectedElements != null && selectedElements.size() > 0);
	}
	
	/**
	 * getAnswerCount returns minAnswers, so any prompt with a minimum above zero stays visible.
	 */
	@Override
	public boolean isVisible() {
		return super.isVisible() || (getAnswerCount() > 0);
	}
	
	/**
	 * Runs a full validation on the current answers, which also sets `touched` as a side effect.
	 */
	@Override
	public boolean isChanged() {
		return validate(getAnswers()).valid;
	}
	
	/**
	 * The copy lets later edits to `elements` leave `selectedElements` unchanged.
	 */
	@Override
	public void resetAnswer() {
		// Drops the working list and goes back to the last committed selection.
		elements = new ArrayList<Element2>(selectedElements);
	}

	/**
	 * Pushes the working list into the element controller and, for a calendar with a key, its
	 * names into listController. It then refills the committed list in place so the same list
	 * instance is kept.
	 */
	@Override
	public void commitSelection() {
		if(elementController != null) {
			elementController.setItems(elements);
		}
		if(isCalendarWithKey() && listController != null) {
			List<String> list = new ArrayList<String>();
			if(elements != null) {
				for(Element2 element : elements) {
					list.add(element.getName());
				}	
			}
			listController.setItems(list);
		}
		selectedElements.clear();
		selectedElements.addAll(elements);
	}
	
	/**
	 * Replaces only the committed selection; a null argument leaves it empty. fetchElements uses
	 * this to install resolved elements.
	 */
	@Override
	public void setItems(List<Element2> newElements) {
		selectedElements.clear();
		if(newElements != null) {
			selectedElements.addAll(newElements);
		}
	}
	
	@Override
	public int getAnswerCount() {
		return minAnswers;
	}
	
	@Override
	public SearchController getElementController() {
		return elementController;
	}
	
	@Override
	public int getMaxAnswerCount() {
		return maxAnswers;
	}
	
	/**
	 * Returns the attribute's object ID, or null when no "orgn" object was loaded.
	 */
	@Override
	public String getFormat() {
		String f = null;
		if (attribute != null) {
			f = attribute.getObjectID();
		}
		return f;
	}
	
	@Override
	public ObjectIdentity getAttribute() {
		return attribute;
	}
	
	/**
	 * With no DisplayStyle property the result is Unsupported. "Calendar" gives Calendar only
	 * while the element controller has no local items; any other style, or a Calendar that already
	 * has local items, gives AttributeElement.
	 */
	@Override
	public DataItemType getType() {
		String displayStyle = getPropertyValue("DisplayStyle");
		DataItemType dit = DataItemType.Unsupported;
		if (displayStyle != null) {
			if (displayStyle.equals("Calendar")
					&& !elementController.hasLocalItems()) {
				dit = DataItemType.Calendar;
			} else {
				dit = DataItemType.AttributeElement;
			}
		}
		return dit;
	}
	
	@Override
	public ItemList<?> getController() {
		ItemList<?> list = elementController;
		if(listController != null) {
			list = listController;
		}
		return list;
	}
	
	/**
	 * Only committed elements are written, so uncommitted working edits are absent from the value.
	 * Any exception is logged and ignored, leaving `value` as it was.
	 */
	@Override
	void resolveValue() {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "pa");
			serializer.attribute("", "pt", (dataPromptType+""));
			serializer.attribute("", "did", location.id);
			serializer.attribute("", "tp", location.type + "");
			serializer.attribute("", "pin", location.pin + "");
			serializer.startTag("", "mi");
			serializer.startTag("", "es");
			// The "at" tag describing the attribute is written only when "orgn" was present in the
			// JSON.
			if (attribute != null) {
				serializer.startTag("", "at");
				serializer.attribute("", "did", attribute.getObjectID());
				serializer.attribute("", "tp", attribute.getObjectType() + "");
				serializer.attribute("", "stp", attribute.getObjectSubType() + "");
				serializer.attribute("", "n", attribute.getObjectName());
				serializer.endTag("", "at");
			}
			for (Element2 e : selectedElements) {
				serializer.startTag("", "e");
				serializer.attribute("", "ei", e.getElementId());
				serializer.attribute("", "emt", e.getElementMode() + "");
				serializer.attribute("", "art", e.getArtCode() + "");
				serializer.attribute("", "disp_n", e.getName());
				serializer.endTag("", "e");				
			}
			serializer.endTag("", "es");
			serializer.endTag("", "mi");
			serializer.endTag("", "pa");
			serializer.endDocument();
			// drop the 56-character XML declaration written by startDocument
			value = writer.toString().substring(56);
		} catch (Exception ex) {
			MstrLog.ignoreThrowable(ex);
		}
	}
	
	/**
	 * The result is recomputed on every call because getType depends on the element controller's
	 * current items.
	 */
	boolean isCalendarWithKey() {
		return getType() == DataItemType.Calendar && attributeKey != null;
	}
	
	/**
	 * Reads attribute, suggestions, earlier answers, count limits and search flags. Earlier
	 * answers are appended to both lists rather than replacing them.
	 */
	@Override
	void loadJson(JSONObject json) {
		super.loadJson(json);		
		boolean skipSearch = false;
		JSONObject orgn = json.optJSONObject("orgn");
		if(orgn != null) {				
			attribute = new ObjectReference();
			attribute.parseFromJson(orgn);
			attributeKey = attribute.getObjectDateFormID();
			// An empty date form ID is treated like a missing one and does not skip the search.
			if(attributeKey != null && !attributeKey.isEmpty()) {
				skipSearch = true;
			}
		}
		if(json.has("suggest")) {
			JSONArray elementArray = json.optJSONArray("suggest");
			List<Element2> suggestions = new ArrayList<Element2>();
			// Entries that are not JSON objects are skipped. The parsed list is stored together
			// with the raw array.
			for(int i = 0; i < elementArray.length(); i++) {
				JSONObject elementObject = elementArray.optJSONObject(i);
				if(elementObject != null) {
					ElementImpl e = new ElementImpl();
					e.parseJson(elementObject);
					suggestions.add(e);
				}
			}
			elementController.storeResponse(suggestions, elementArray);
		}
		if(json.has("ans")) {
			JSONObject answer = json.optJSONObject("ans");
			if(answer.has("elms")) {
				JSONArray elements = answer.optJSONArray("elms");
				for(int i = 0; i < elements.length(); i++) {
					JSONObject elementObject = elements.optJSONObject(i);
					ElementImpl element = new ElementImpl();
					element.parseJson(elementObject);
					this.elements.add(element);
				}
				// Earlier answers count as already committed, so isEditable reports no change
				// right after loading.
				this.selectedElements.addAll(this.elements);
			}
			elementController.setItems(this.elements);
			// This check must come after the "orgn" parse and after setItems, because
			// isCalendarWithKey reads attributeKey and getType consults the element controller's
			// items.
			if(isCalendarWithKey()) {
				List<String> dateItems = new ArrayList<String>();
				for(Element2 element : this.elements) {
					dateItems.add(element.getName());
				}
				listController = new StringValueController();
				listController.setItems(dateItems);
			}
		}
		// Missing limits mean at least 0 and no upper bound.
		minAnswers = json.optInt("min", 0);
        maxAnswers = json.optInt("max", Integer.MAX_VALUE);
		String searchBox = getPropertyValue("DisplaySearchBox");
		String searchReq = getPropertyValue("SearchRequired");
		String style = getPropertyValue("DisplayStyle");
		// Barcode collapses the list and forces the search box value to "-1", so search ends up
		// enabled below.
		if("Barcode".equals(style)) {
			elementController.setCollapsed(true);
			searchBox = "-1";
		} else if ("GeoLocation".equals(style)) {
			elementController.setGeoSearch(true);
		}
		// Search is enabled when DisplaySearchBox is absent or "-1". It is additionally marked
		// pending when SearchRequired is "-1" as well.
		elementController.setSearchEnabled(searchBox == null || searchBox.equals("-1"));
		if (searchBox == null || searchBox.equals("-1")) {
			if (searchReq != null && searchReq.equals("-1")) {
                elementController.setSearchPending(true);
            }
		}
		// A non-empty date form key gives both controllers the selected index 14. The raw ItemList
		// variable lets one reference serve both controllers.
		if(skipSearch) {
			ItemList controller = elementController;
			if(controller != null) {
				controller.setSelectedIndex(14);
			}
			controller = listController;
			if(controller != null) {
				controller.setSelectedIndex(14);
			}
		}
	}
	
	/**
	 * The position is passed on as the page size of both controllers, when they exist.
	 */
	@Override
	void setPosition(int position) {
		super.setPosition(position);		
		ItemList controller = elementController;
		if(controller != null) {
			controller.setPageSize(position);
		}
		controller = listController;
		if(controller != null) {
			controller.setPageSize(position);
		}
	}
	
	/**
	 * Returns the validation message for the current answers, or null when the count rules are
	 * met.
	 */
	@Override
	public String buildDisplayText(Context context) {
		String text;
		if(listController != null) {
			text = getInvalidAnswerMessage(context, listController.getItems());
		} else {
			text = getInvalidAnswerMessage(context, selectedElements);
		}
		return text;
	}
	
	/**
	 * Turns the string answers back into elements. With no listController it only sets `loaded`;
	 * with no strings it clears the committed list. Neither path runs the callback. Otherwise it
	 * starts an asynchronous search, and only a successful result runs the callback.
	 */
	private void fetchElements(final ActionCallback callback) {
		if(listController == null) {
			loaded = true;
			return;
		}
		List<String> items = listController.getItems();
		int count = items.size();
		if(count == 0) {
			setItems(null);
			loaded = true;
			return;
		}
		loaded = false;
		// For a calendar with a key, the operation target carries the date form ID and operation
		// code 14; otherwise the code is 8.
		ObjectIdentity operationTarget = new ObjectReference(21);
		int operationCode;
		if(isCalendarWithKey()) {
			operationTarget.setObjectID(attributeKey);
			operationCode = 14;
		} else {
			operationCode = 8;
		}
		String item = items.get(0);
		ExpressionModel expression = new ExpressionModel();
		NodeFactory nodeFactory = expression.getExpression();
		// The first string becomes the operation's operand and each later string is added as a
		// text child. For example, [x,y,z] gives an operation on x with children y and z.
		TreeNode operation = nodeFactory.createOperation(attribute, operationTarget, 22, operationCode, item);
		for(int i = 1, length = items.size(); i < length; i++) {
			item = items.get(i);
			operation.addChild(nodeFactory.createText(item));			
		}
		nodeFactory.addNode(operation);	
		SearchQuery query = new SearchQuery();
		Project project = getDocument();
		query.projectID = project != null ? project.getProjectId() : null;
		query.serverBaseUrl = project != null && project.getServer() != null ? project.getServer().getProjectBaseUrl(true) : null;
		query.IServerName = project != null ? project.getSessionName() : null;
		// getAttribute must be non-null here; it is only set when loadJson saw an "orgn" object.
		ObjectIdentity orgn = getAttribute();
		query.attributeID = orgn.getObjectID();
		query.shortFilterXML = expression.toJsonString();		
		// Requests one block sized to the number of strings, so every string can come back in
		// block 0.
		PagedItems block = new PagedItems(count, 1);
		block.setQuery(query);
		ResultCallback callbackInstance = new ResultCallback(){
			
			@Override
			public void onError(String errorMessage) {
				// On error the callback is not run and `loaded` stays false.
				loaded = false;				
			}
			
			@Override
			public void onBlockLoaded(PagedItems items) {
				// Block 0 replaces the committed selection before the callback runs, so the
				// callback sees the resolved elements.
				setItems(items.getBlock(0));	
				loaded = true;	
				callback.run();
			}
		};		
		block.loadFirstBlock(MstrApplication.getInstance(), callbackInstance);
	}

	/**
	 * When listController exists the answers are its strings; otherwise they are the committed
	 * elements.
	 */
	@Override
	public List<?> getAnswers() {
		List<?> answerList = selectedElements;
		ItemList<?> list = listController;
		if(list != null) {
			answerList = list.getItems();
		} 
		return answerList;
	}
	
	/**
	 * The return value reflects `loaded` at the moment fetchElements returns. It is true for the
	 * paths that finish at once and false while the search is still outstanding.
	 */
	@Override
	public boolean check(final ActionCallback callback) {
		loaded = false;
		fetchElements(callback);
		return loaded;
	}
	
	/**
	 * Sets `touched` on every call. A null list counts as zero answers.
	 */
	@Override
	public ValidationResult validate(List<?> answers) {
		touched = true;
		ValidationResult result = new ValidationResult(required, minAnswers, maxAnswers);
		int answerCount;
		if (answers == null) {
			answerCount = 0;
		} else {
			answerCount = answers.size();
		}
	
		// Required-but-empty is checked first, so with min 2 and 0 answers a required prompt
		// reports EnumNoAnswerInRequired rather than EnumAnswerTooFew. For example, with min 2,
		// max 5 and 1 answer, the result is TooFew; with 6 answers it is TooMany.
		if (required && answerCount == 0) {
			result.valid = false;
			result.error = AnswerCountError.EnumNoAnswerInRequired;
		} else if (answerCount < minAnswers ||
				answerCount > maxAnswers) {
			result.valid = false;
			if (answerCount < minAnswers) {
				result.error = AnswerCountError.EnumAnswerTooFew;
			} else {
				result.error = AnswerCountError.EnumAnswerTooMany;
			}
		}
		// When no rule fails, the result keeps the state set by the ValidationResult constructor.
		return result;
	}
	
	/**
	 * Uses the same rule order as validate and returns null when no rule fails.
	 */
	public String getInvalidAnswerMessage(Context context, List<?> answers) {
		if (context == null)
			throw new RuntimeException(
					"Null context when attempting to get invalid answer message");

		String s = null;
		int answerCount;
		if(answers == null) {
			answerCount = 0;
		} else {
			answerCount = answers.size();
		}
		if(required && answerCount == 0) {
			s = context.getString(StringResourceIds.ANSWER_REQUIRED);
		} else if (answerCount < minAnswers) {
			if (minAnswers == 1) {
				s = context.getString(StringResourceIds.SELECT_ONE_ELEMENT);
			} else {
				// The format argument is the shortfall; for example, with min 3 and 1 answer it
				// receives 2.
				s = String.format(
						context.getString(StringResourceIds.SELECT_MORE_ELEMENTS),
						minAnswers - answerCount);
			}
		} else if (answerCount > maxAnswers) {
			// Receives the maximum followed by the actual count.
			s = String.format(
					context.getString(StringResourceIds.ELEM_ANSWER_TOO_MANY),
					maxAnswers, answerCount);
		}
		return s;
	}
	
	/**
	 * MODE_TWO shows the working list and MODE_ONE the committed list; any other position leaves
	 * the controller unchanged.
	 */
	@Override
	public void setSelection(int position) {
		if(position == DossierFragment.MODE_TWO) {
			elementController.setItems(elements);
		} else if(position == DossierFragment.MODE_ONE) {
			elementController.setItems(selectedElements);
		}
	}
}
