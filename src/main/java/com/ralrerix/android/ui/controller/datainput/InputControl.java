/*
 * Base for an input control that ties a TypedElement model to a DataInputHost. It builds its view
 * in the constructor and forwards most delegate queries to the host. A static factory maps a field
 * definition's type code to a concrete controller wrapped around a matching model adapter. The
 * view's life runs from createView at construction to releaseView, which detaches it and resets
 * it. setLocation and setBounds forward geometry only to views that are BaseTransactionView
 * instances.
 */
package com.ralrerix.android.ui.controller.datainput;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.data.validation.dictionary.IntegerField;
import com.ralrerix.android.data.validation.dictionary.PlainFieldAdapter;
import com.ralrerix.android.data.validation.dictionary.DecimalField;
import com.ralrerix.android.data.validation.dictionary.FieldDefinition;
import com.ralrerix.android.data.validation.dictionary.ListDefinition;
import com.ralrerix.android.data.validation.dictionary.MultiSelectFieldAdapter;
import com.ralrerix.android.data.validation.dictionary.NumericFieldAdapter;
import com.ralrerix.android.data.validation.dictionary.OptionRangeField;
import com.ralrerix.android.data.validation.dictionary.RangeElement;
import com.ralrerix.android.data.validation.dictionary.SliderField;
import com.ralrerix.android.data.validation.dictionary.StarRatingField;
import com.ralrerix.android.data.validation.dictionary.TextRangeField;
import com.ralrerix.android.data.validation.dictionary.TypedElement;
import com.ralrerix.android.data.validation.dictionary.ValidatedField;
import com.ralrerix.android.data.validation.dictionary.ValidatedFieldAdapter;
import com.ralrerix.android.data.validation.dictionary.ValidatedFieldBuilder;
import com.ralrerix.android.data.validation.dictionary.ValueListAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.ui.view.transaction.BaseTransactionView;
import com.ralrerix.android.ui.view.transaction.TransactionElementDelegate;

public abstract class InputControl implements TransactionElementDelegate {

    /**
     * Counts constructions across all subclasses; nothing shown decrements it.
     */
    private static int instanceCount = 0;
    private TypedElement model;
    private boolean active;
    protected DataInputHost inputData;
    protected View view;
    private String displayValue;

    /**
     * createView runs inside this constructor, before any subclass constructor body, so subclass
     * fields set there are not yet assigned. model and inputData are set first so createView can
     * use them.
     */
    public InputControl(TypedElement model, DataInputHost inputData) {

        instanceCount++;

        this.inputData = inputData;
        this.model = model;
        this.active = false;
        this.view = createView();
    }

    public abstract View createView();

    /**
     * True only when the host is a DataInputControl and the model index is one of the listed
     * codes. Index 4 also needs an inclusive RangeElement, and index 8 needs pattern matching
     * enabled; these casts assume the model class matches its index. For example, index 4 with a
     * non-inclusive range returns false, so refreshDisplay clears the host value.
     */
    private boolean hasInlineView() {
        boolean isInputControl = inputData instanceof DataInputControl;

        switch (getModel().getIndex()) {
            case 1:
            case 2:
            case 3:
                return isInputControl;
            case 4:
                return isInputControl && ((RangeElement) getModel()).isInclusive();
            case 8:
                return isInputControl && ((ValidatedField) getModel()).isPatternEnabled();
            case 10:
            case 12:
            case 13:
            case 14:
                return isInputControl;
            default:
                return false;
        }
    }

    @Override
    public abstract void onValueSelected(String value, String raw);

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Only a BaseTransactionView is removed from its parent and reset, but view becomes null in
     * every case, so setLocation and setBounds do nothing afterwards.
     */
    public void releaseView() {
        if (view != null && view instanceof BaseTransactionView) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ((BaseTransactionView) view).onReset();
        }
        view = null;
    }

    public String getDisplayValue() {
        return this.displayValue;
    }

    public int getRenderStyle() {
        return this.inputData.getDataInputControlRenderStyle();
    }

    /**
     * The model maps the host's render style to its own type code.
     */
    public int getNativeRenderStyle() {
        return this.model.resolveType(getRenderStyle());
    }

    public View getView() {
        return view;
    }

    public DataInputHost getInputData() {
        return inputData;
    }

    public TypedElement getModel() {
        return model;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Requires an unreleased view that is a BaseTransactionView, because the cast and call fail on
     * null or on another view type.
     */
    public void finishEditing() {
        ((BaseTransactionView) view).initViews();
        refreshDisplay();
    }

    /**
     * Inline views redraw in place; any other case clears the host's value.
     */
    public void refreshDisplay() {
        if (hasInlineView()) {
            ((BaseTransactionView) view).updateScaleView();
        } else {
            inputData.clearValue();
        }
    }

    public void setInputData(DataInputHost inputControl) {
        this.inputData = inputControl;
    }

    public void setDisplayValue(String value) {
        this.displayValue = value;
    }

    public abstract boolean isValid();

    @Override
    public String getFormatString() {
        return inputData.getFormatString();
    }

    @Override
    public String getDefaultValue() {
        return inputData.getValue();
    }

    @Override
    public Rect getBounds() {
        // With no host, the bounds are an empty rectangle at the origin.
        if (inputData != null) {
            return this.inputData.getBoundsFor(this);
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    @Override
    public DataInputHost getController() {
        return this.inputData;
    }

    @Override
    public Commander getCommander() {
        return this.inputData.getCommander();
    }

    @Override
    public int getHorizontalAlignment() {
        return this.inputData.getHorizontalAlignment();
    }

    @Override
    public String getRawValue() {
        return this.inputData.getRawValue();
    }

    @Override
    public float getScaleRatio() {
        return this.inputData.getScaleRatio();
    }

    @Override
    public boolean isNullable() {
        return this.inputData.isEditing();
    }

    @Override
    public boolean isReadOnly() {
        return this.inputData.isModified();
    }

    /**
     * Returns null for codes not listed, such as 11, and for stacked lists in render style 1, so
     * callers must handle null. For example, type 3 gives a NumericController over an
     * IntegerField. Types 1 and 8 get InputFieldController, type 9 gets ToggleController, and the
     * rest get ValueController with different adapters.
     */
    public static InputControl create(FieldDefinition fieldDefinition, DataInputHost inputData) {

        InputControl control = null;

        switch (fieldDefinition.getType()) {

            case 1:
                control = new InputFieldController(new ValidatedFieldBuilder(fieldDefinition), inputData);
                break;

            case 2:
                // stacked lists get no control in list render style
                if (((ListDefinition) fieldDefinition).isStacked() && inputData.getDataInputControlRenderStyle() == 1) {
                    break;
                }
                control = new ValueController(new MultiSelectFieldAdapter(fieldDefinition), inputData);
                break;

            case 3:
                control = new NumericController(new IntegerField(fieldDefinition), inputData);
                break;

            case 4:
                control = new ValueController(new NumericFieldAdapter(fieldDefinition), inputData);
                break;

            case 5:
                control = new ValueController(new TextRangeField(fieldDefinition), inputData);
                break;

            case 6:
                control = new ValueController(new PlainFieldAdapter(fieldDefinition), inputData);
                break;

            case 7:
                control = new ValueController(new ValueListAdapter(fieldDefinition), inputData);
                break;

            case 8:
                control = new InputFieldController(new ValidatedFieldAdapter(fieldDefinition), inputData);
                break;

            case 9:
                control = new ToggleController(new ToggleDataModel(fieldDefinition), inputData);
                break;

            case 10:
                control = new ValueController(new StarRatingField(fieldDefinition), inputData);
                break;

            case 12:
                control = new ValueController(new SliderField(fieldDefinition), inputData);
                break;

            case 13:
                control = new ValueController(new DecimalField(fieldDefinition), inputData);
                break;

            case 14:
                control = new ValueController(new OptionRangeField(fieldDefinition), inputData);
                break;

            default:
                break;

        }

        return control;

    }

    public void setLocation(float left, float top) {
        // Passed on as onScaleChanged; nothing happens when there is no view or the view is not a
        // BaseTransactionView.
        View view = getView();
        if (view != null && view instanceof BaseTransactionView) {
            ((BaseTransactionView) view).onScaleChanged(left, top);
        }
    }

    public void setBounds(Rect viewport, float ratio) {
        // Passed on as onViewportChanged, under the same view conditions as setLocation.
        View view = getView();
        if (view != null && view instanceof BaseTransactionView) {
            ((BaseTransactionView) view).onViewportChanged(viewport, ratio);
        }
    }
}
