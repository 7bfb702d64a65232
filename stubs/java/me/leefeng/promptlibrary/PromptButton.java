// Stand-in for the promptlibrary dialog library (not served by the registry): see README.md.
package me.leefeng.promptlibrary;

public class PromptButton {
    private final String text;
    private final PromptButtonListener listener;

    public PromptButton(String text, PromptButtonListener listener) {
        this.text = text;
        this.listener = listener;
    }

    String getText() {
        return text;
    }

    PromptButtonListener getListener() {
        return listener;
    }
}
