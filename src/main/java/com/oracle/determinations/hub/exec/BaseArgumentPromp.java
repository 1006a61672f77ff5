/*
 * Default ArgumentPrompt implementation: subclasses pass name and prompt to the two-argument
 * constructor and override only what differs, since here validation accepts everything, there is
 * no default, and input is neither protected nor confirmed.
 */
package com.oracle.determinations.hub.exec;

public abstract class BaseArgumentPromp implements ArgumentPrompt {
    private ExecArgumentEnum name = null;
    private String prompt = null;

    /**
     * Leaves name and prompt null, so getName and getPrompt return null unless a subclass
     * overrides them.
     */
    public BaseArgumentPromp() {
    }

    public BaseArgumentPromp(ExecArgumentEnum name, String prompt) {
        this.name = name;
        this.prompt = prompt;
    }

    @Override
    public String getPrompt() {
        return prompt;
    }

    @Override
    public ExecArgumentEnum getName() {
        return name;
    }

    @Override
    public void validate(String string) throws Exception {
    }

    @Override
    public String getDefault() {
        return null;
    }

    @Override
    public boolean showDefault() {
        return true;
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public boolean isConfirm() {
        return false;
    }

    @Override
    public String getConfirmPrompt() {
        return null;
    }

}
