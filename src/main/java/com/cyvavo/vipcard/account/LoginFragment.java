/*
 * Keeps one LoginView for the fragment's whole life and returns it each time the fragment's view
 * is created, so the form keeps what was typed.
 */
package com.cyvavo.vipcard.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvavo.vipcard.views.SwapableFragment;

/**
 * The member tab's login form when nobody is logged in.
 */
public class LoginFragment extends SwapableFragment {
    private LoginView loginView = null;
    private LoginView.OnLoginListener onLoginListener = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (loginView == null) {
            loginView = new LoginView(getActivity(), getActivity(), null);
            loginView.setOnLoginListener(onLoginListener);
        }
        // A reused view may still sit in an earlier parent, and a view can have only one parent,
        // so it is detached before being returned.
        ViewGroup parent = (ViewGroup) loginView.getParent();
        if (parent != null) {
            parent.removeView(loginView);
        }
        return loginView;
    }

    public void setOnLoginListener(LoginView.OnLoginListener listener) {
        // Stored so that a listener set before the view exists is applied when onCreateView makes
        // the view.
        onLoginListener = listener;
        if (loginView != null) {
            loginView.setOnLoginListener(listener);
        }
    }

    @Override
    public int getSwapCode() {
        return SWAP_CODE_LOGIN;
    }
}
