// Stand-in for the host platform: a wizard's step bar.
package kd.bos.form.container;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class Wizard extends Control {
    private Map<String, Object> currentStep = new HashMap<>();

    public void setWizardCurrentStep(Map<String, Object> step) {
        this.currentStep = step;
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }
}
