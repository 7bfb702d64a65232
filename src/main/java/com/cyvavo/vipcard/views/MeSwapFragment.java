/*
 * The container for the "me" tab. Based on DataManager's login state, it shows either a
 * LoginFragment or a PersonFragment in its empty_view. SwapFragment builds the matching child and
 * replaces it in. The child's login or logout callback calls SwapFragment again, and onResume
 * re-checks the login state in case it changed elsewhere. The root view is inflated once and
 * reused, and activity results are passed on to the current child.
 */
package com.cyvavo.vipcard.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.account.LoginFragment;
import com.cyvavo.vipcard.account.LoginView;
import com.cyvavo.vipcard.service.ApkHelper;
import com.cyvavo.vipcard.tabs.PersonFragment;

public class MeSwapFragment extends Fragment {
	private View rootView = null;
	/**
	 * The child currently shown; null only until the first onCreateView.
	 */
	private SwapableFragment swap = null;

	public MeSwapFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// On the first call this inflates and picks a child. Later calls reuse both, re-add the
		// existing child, and detach rootView from its old parent, since a view can have only one
		// parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_empty, null);
			SwapFragment(DataManager.Ins().isLogin());
		} else {
			if (swap != null) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.empty_view, swap);
				transaction.commitAllowingStateLoss();
			}
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	public void SwapFragment(boolean islogined) {
		// Each call creates a new child instance, even when the login state has not changed.
		if (!islogined) {
			swap = new LoginFragment();
			((LoginFragment) swap).setOnLoginListener(new LoginView.OnLoginListener() {
				@Override
				public void onLogined() {
					// After login, this starts the keep-alive server and then re-reads the login
					// state instead of assuming login succeeded.
					ApkHelper.StartKeepAliveServer(getActivity());
					MeSwapFragment.this.SwapFragment(DataManager.Ins().isLogin());
				}
			});
		} else {
			swap = new PersonFragment();
			((PersonFragment) swap).setOnLogoutListener(new PersonFragment.OnLogoutListener() {
				@Override
				public void onLogout() {
					MeSwapFragment.this.SwapFragment(DataManager.Ins().isLogin());
				}
			});
		}

		if (swap != null) {
			// commitAllowingStateLoss lets a swap run even after the fragment state has been
			// saved, at the cost of that change possibly not surviving a restore.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.empty_view, swap);
			transaction.commitAllowingStateLoss();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (swap != null) {
			// A swap happens only when the shown child disagrees with the login state. Any swap
			// code other than SWAP_CODE_LOGIN counts as the logged-in view.
			if (swap.getSwapCode() == SwapableFragment.SWAP_CODE_LOGIN) {
				if (DataManager.Ins().isLogin()) {//登陆
					SwapFragment(DataManager.Ins().isLogin());
				}
			} else {
				if (!DataManager.Ins().isLogin()) {
					SwapFragment(DataManager.Ins().isLogin());
				}
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are handed to whichever child is current, so login or profile screens started
		// for a result receive them.
		if (swap != null) {
			swap.onActivityResult(requestCode, resultCode, data);
		}
	}
}
