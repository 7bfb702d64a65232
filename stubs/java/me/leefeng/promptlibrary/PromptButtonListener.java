// Stand-in for the promptlibrary dialog library (not served by the registry): see README.md.
package me.leefeng.promptlibrary;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
