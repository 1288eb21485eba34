/*
 * Base for dialog-driven handlers, each bound to one InputControl and its host. The factory picks
 * the subclass from the model index. apply detaches the control from its host when the host is an
 * InputControlProxy, unless skipNextUpdate is set, which suppresses exactly one apply.
 */
package com.ralrerix.android.ui.controller.datainput;

public abstract class InputHandler {

    private InputControl control;
    protected DataInputHost inputData;

    protected ControllerListener callback;

    /**
     * One-shot flag; DateTimeControl.onExit sets it, and apply clears it.
     */
    protected boolean skipNextUpdate = false;

    public InputHandler(InputControl control, DataInputHost inputData) {
        setControl(control);
        setInputData(inputData);
    }

    public void setControl(InputControl control) {
        this.control = control;
    }

    public void setInputData(DataInputHost inputData) {
        this.inputData = inputData;
    }

    public void setCallback(ControllerListener callback) {
        this.callback = callback;
    }

    public DataInputHost getInputData() {
        return this.inputData;
    }

    public InputControl getControl() {
        return this.control;
    }

    /**
     * Returns null for any index other than 1, 4, 5, 6 and 8; index 5 gets DateTimeControl.
     */
    public static InputHandler create(InputControl control, DataInputHost inputData) {

        InputHandler controller = null;

        switch (control.getModel().getIndex()) {
            case 1:
                controller = new TimeDialogController(control, inputData);
                break;
            case 8:
                controller = new DateDialogController(control, inputData);
                break;
            case 4:
                controller = new CalendarDialogController(control, inputData);
                break;
            case 5:
                controller = new DateTimeControl(control, inputData);
                break;
            case 6:
                controller = new TimePickerController(control, inputData);
                break;
            default:
                break;
        }

        return controller;
    }


    public void onEnter() {

    }

    public void onExit() {

    }

    public void apply() {
        if (!skipNextUpdate) {
            DataInputHost inputData = this.getInputData();
            if (inputData instanceof InputControlProxy) {
                this.inputData.detachController(control);
            }
        } else {
            // A suppressed apply only resets the flag, so the next apply detaches as usual.
            skipNextUpdate = false;
        }
    }

    public abstract void refresh();
}
