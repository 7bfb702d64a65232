/*
 * The base for fragments that MeSwapFragment swaps in. getSwapCode tells it which kind is shown,
 * so onResume can compare that with the login state.
 */
package com.cyvavo.vipcard.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public abstract class SwapableFragment extends Fragment {
    public static final int SWAP_CODE_LOGIN = 1;
    public static final int SWAP_CODE_ME = 2;

    public abstract int getSwapCode();

    public SwapableFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
