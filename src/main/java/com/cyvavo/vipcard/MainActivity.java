/*
 * Builds the main screen from parallel arrays: one page, title and checked icon per index, with
 * one tab icon made for each in onCreate. A click on an icon calls showTab, which hides the page
 * now showing and shows or adds the chosen one in a single transaction, then moves the checked
 * mark to that icon. The back key asks the current page first, and Logout clears the saved token,
 * stops the keep-alive service and swaps the member tab to its login form.
 */
package com.cyvavo.vipcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvavo.vipcard.model.TAccount;
import com.cyvavo.vipcard.service.ApkHelper;
import com.cyvavo.vipcard.tabs.CouponFragment;
import com.cyvavo.vipcard.tabs.HomeFragment;
import com.cyvavo.vipcard.tabs.ITabPage;
import com.cyvavo.vipcard.tabs.MallFragment;
import com.cyvavo.vipcard.tabs.MeFragment;
import com.cyvavo.vipcard.tabs.PanicbuyingFragment;
import com.cyvavo.vipcard.tabs.RecreationFragment;
import com.cyvavo.vipcard.views.MeSwapFragment;
import com.cyvavo.vipcard.views.TabIcon;

/**
 * The main screen: the tab pages above a bar of tab icons. Each page is created once, added on its
 * first show and hidden while another tab shows, so its web view and its page live on.
 */
public class MainActivity extends VipCardActivity {

    /**
     * Held in its own field as well as in fragments, so Logout can reach the member tab directly.
     */
    private final MeSwapFragment meSwapFragment = new MeSwapFragment();
    /**
     * fragments, titles and checkedIcons are matched by index, so a tab is added or moved by
     * changing all three at the same place.
     */
    private final Fragment[] fragments = {new MallFragment(), new HomeFragment(), new PanicbuyingFragment(),
            new RecreationFragment(), new CouponFragment(), new MeFragment(), meSwapFragment};
    private final String[] titles = {"商城", "首页", "抢购", "娱乐", "优惠券", "我的", "会员"};
    private final int[] checkedIcons = {R.drawable.tab_mall_checked, R.drawable.tab_home_checked,
            R.drawable.tab_panicbuying_checked, R.drawable.tab_recreation_checked, R.drawable.tab_coupon_checked,
            R.drawable.tab_me_checked, R.drawable.tab_member_checked};
    private final TabIcon[] tabIcons = new TabIcon[fragments.length];
    /**
     * added[i] turns true when page i is first added and never turns back; showTab reads it to
     * choose between add and show.
     */
    private final boolean[] added = new boolean[fragments.length];
    /**
     * Starts at -1, so the first showTab hides nothing.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LinearLayout tabBar = (LinearLayout) findViewById(R.id.tab_bar);
        for (int i = 0; i < fragments.length; i++) {
            final int index = i;
            // Every icon starts from the same unchecked drawable and switches to its own checked
            // one.
            tabIcons[i] = new TabIcon(this, titles[i], R.drawable.tab_unchecked, checkedIcons[i]);
            tabIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
            // Width 0 with weight 1 gives each icon an equal share of the bar's width.
            tabBar.addView(tabIcons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        showTab(0);
        ApkHelper.StartKeepAliveServer(this);
    }

    private void showTab(int index) {
        // A click on the tab already showing does nothing.
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            transaction.hide(fragments[current]);
        }
        if (added[index]) {
            transaction.show(fragments[index]);
        } else {
            transaction.add(R.id.main_content, fragments[index]);
            added[index] = true;
        }
        // Unlike commit, this does not throw when the activity has already saved its state, but
        // such a change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
        current = index;
        // Every icon is set, so exactly one is checked afterwards.
        for (int i = 0; i < tabIcons.length; i++) {
            tabIcons[i].setIconChecked(i == index);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // current is at least 0 here, because onCreate has already shown tab 0.
            Fragment page = fragments[current];
            // A page that is not an ITabPage always lets back send the task to the background; an
            // ITabPage that answers false keeps the app in front.
            if (!(page instanceof ITabPage) || ((ITabPage) page).CanAtivityGoBack()) {
                moveTaskToBack(true);
            }
            // Back is consumed in both cases, so the key never finishes this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forgets the saved token, stops the keep-alive service and turns the member tab to its login
     * form.
     */
    public void Logout() {
        // Only the token is emptied; type and user stay saved, and canSetLogined turns false.
        TAccount account = DataManager.Ins().loadAccount();
        account.setToken("");
        DataManager.Ins().saveAccount(account);
        DataManager.Ins().setUserToken("");
        DataManager.Ins().setLogin(false);
        ApkHelper.StopKeepAliveServer(this);
        // A member tab not shown yet builds its login form when it is first shown.
        if (meSwapFragment.isAdded()) {
            meSwapFragment.SwapFragment(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 105 coming back with result 886 logs out; any other result is ignored here.
        if (requestCode == 105 && resultCode == 886) {
            Logout();
        }
    }
}
