/*
 * Shows the member's profile: a pull-to-refresh scroll view and entries that open other screens.
 * Each refresh fetches user info over HTTP and fills in the card number, score, amount and coin
 * fields. The root view is built once. The first onResume schedules that refresh and also a
 * version check, which sets or clears the badge text. Each user-info callback stops the refresh
 * indicator itself; onFinished does nothing. This tab keeps no page history, so back presses
 * always go to the activity and GetWebView returns null.
 */
package com.cyvavo.vipcard.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.MainActivity;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.entity.EUserInfo;
import com.cyvavo.vipcard.entity.Entity;
import com.cyvavo.vipcard.system.UpdateAsyncTask;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;
import com.cyvavo.vipcard.tabs.page.PersonInfoActivity;
import com.cyvavo.vipcard.tabs.page.SetActivity;
import com.cyvavo.vipcard.views.BadgeTextView;
import com.cyvavo.vipcard.views.SwapableFragment;
import com.tencent.smtt.sdk.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PersonFragment extends SwapableFragment implements ITabPage {
    /**
     * Built once and reused, so the filled-in user fields persist when the view is recreated.
     */
    private View rootView = null;
    /**
     * Set to one space by check_new_version when compareVersion reports a positive result, and to
     * an empty string otherwise.
     */
    private BadgeTextView badgeTextView = null;
    private PullToRefreshScrollView scrollView = null;
    /**
     * Set on the first onResume and never cleared in this class, so the automatic refresh and
     * version check run once per fragment instance.
     */
    private boolean focused = false;
    private OnLogoutListener onLogoutListener = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_person, null);
            initView(inflater, rootView);
        }
        // A reused root may still belong to the old container. Detaching it avoids the exception
        // Android throws when a view that has a parent is added again.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }

        return rootView;
    }

    private void initView(LayoutInflater inflater, View root) {
        //注销
        Button button = (Button) root.findViewById(R.id.logout_bt);
        // The cast requires the hosting activity to be MainActivity; any other host throws
        // ClassCastException on click.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).Logout();
            }
        });

        //红色提醒
        badgeTextView = (BadgeTextView) root.findViewById(R.id.badge);
        // Starts empty until check_new_version reports a result.
        badgeTextView.setText("");

        //刷新控件
        scrollView = (PullToRefreshScrollView) root.findViewById(R.id.scrollView);
        // Only the header (pull-from-start) labels are set.
        final ILoadingLayout headLabels = scrollView.getLoadingLayoutProxy(true, false);
        headLabels.setPullLabel("下拉刷新");
        headLabels.setRefreshingLabel("加载中...");
        headLabels.setReleaseLabel("松开刷新");
        headLabels.setLastUpdatedLabel("刚刚");

        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                //更新刷新时间
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                // The label shows the time as HH:mm:ss, e.g. 14:05:09, taken when the refresh
                // starts rather than when the data arrives.
                headLabels.setLastUpdatedLabel("最后刷新时间：" + format.format(new Date()));

                //更新用户信息
                RequestParams params = new RequestParams(String.format("%sv1/user_info", DataManager.Ins().getApi()));
                // The request is authorised by the user token in the auth header. Reading gives up
                // after 5000 ms, which ends in onError.
                params.addHeader("auth", DataManager.Ins().getUserToken());
                params.setReadTimeout(5000);
                x.http().get(params, new Callback.CommonCallback<Entity<EUserInfo>>() {
                    @Override
                    public void onSuccess(Entity<EUserInfo> info) {
                        // The indicator stops on every outcome. Fields are updated only when the
                        // response is non-null, its code is 0 and it carries data; otherwise the
                        // previous values stay on screen.
                        scrollView.onRefreshComplete();
                        if (info != null && info.getCode() == 0 && info.getData() != null) {
                            showUserInfo(info.getData());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Failures and cancellations only stop the indicator and leave the shown
                        // values as they were.
                        scrollView.onRefreshComplete();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                        scrollView.onRefreshComplete();
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        });

        //我的关注
        View pannel = root.findViewById(R.id.collect_box);
        // The collect and money panels are hidden at setup, and nothing in this class shows them
        // again.
        pannel.setVisibility(View.GONE);

        //我的资产
        pannel = root.findViewById(R.id.money_box);
        pannel.setVisibility(View.GONE);

        //个人信息
        pannel = root.findViewById(R.id.info_box);
        // Opens the profile web page, with the URL passed as the "url" extra and the route built
        // by AddT2Uri from "userinfo". It is started through the activity with request code 107,
        // so the result reaches the activity's onActivityResult, not this fragment's.
        pannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
                String url = String.format("%s#/%s", DataManager.Ins().getHost(), JsInterface.AddT2Uri("userinfo"));
                intent.putExtra("url", url);
                getActivity().startActivityForResult(intent, 107);
            }
        });

        //我的订单
        pannel = root.findViewById(R.id.order_box);
        // The order list and help entries open NextPageActivity pages without expecting a result,
        // so the fragment's own startActivity is used.
        pannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NextPageActivity.class);
                intent.putExtra("url", String.format("%s#/orderlist", DataManager.Ins().getHost()));
                startActivity(intent);
            }
        });

        //设置
        pannel = root.findViewById(R.id.set_box);
        // Settings is started through the activity with request code 105, so the activity handles
        // whatever SetActivity returns.
        pannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetActivity.class);
                getActivity().startActivityForResult(intent, 105);
            }
        });

        //帮助
        pannel = root.findViewById(R.id.help_box);
        pannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NextPageActivity.class);
                intent.putExtra("url", String.format("%s#/help", DataManager.Ins().getHost()));
                startActivity(intent);
            }
        });
    }

    /**
     * Looks up each field from rootView on every call and writes only the values that are present.
     * A null score, amount or coin leaves that field's previous text, while the card number is
     * always written as given.
     */
    private void showUserInfo(EUserInfo info) {
        final TextView card_num = (TextView) rootView.findViewById(R.id.card_num);
        card_num.setText(info.getCard());

        final TextView card_score = (TextView) rootView.findViewById(R.id.card_score);
        if (info.getScore() != null) {
            // Zero-padded to eight digits, e.g. 1234 becomes "00001234"; longer values print in
            // full.
            card_score.setText(String.format("%08d", info.getScore().intValue()));
        }

        final TextView amount_tv = (TextView) rootView.findViewById(R.id.amount_tv);
        if (info.getAmount() != null) {
            // One decimal place in the default locale, e.g. 12.34 becomes "12.3".
            amount_tv.setText(String.format("%.1f", info.getAmount().floatValue()));
        }

        final TextView coin_tv = (TextView) rootView.findViewById(R.id.coin_tv);
        if (info.getCoin() != null) {
            // Printed as a whole number without padding.
            coin_tv.setText(String.format("%d", info.getCoin().intValue()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After 400 ms this starts both the programmatic refresh and the version check;
        // setRefreshing triggers the onRefresh listener above, which fetches user info.
        if (!focused && scrollView != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.setRefreshing();
                    check_new_version();
                }
            }, 400);
            focused = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void check_new_version() {
        // The version text is fetched from the host's android/version.js with a 5000 ms connect
        // timeout. Errors and cancellations are ignored and leave the badge unchanged.
        String url = DataManager.Ins().getHost() + "android/version.js";
        RequestParams params = new RequestParams(url);
        params.setConnectTimeout(5000);
        x.http().get(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            // compareVersion compares the fetched text with the installed app
                            // version. A positive result gives the badge one space of text; any
                            // other result clears it. An exception during the comparison is
                            // swallowed, and the badge keeps its previous text.
                            int tag = UpdateAsyncTask.compareVersion(result, DataManager.getAppVersion(getActivity()));
                            if (tag > 0) {
                                badgeTextView.setText(" ");
                            } else {
                                badgeTextView.setText("");
                            }
                        } catch (Exception e) {
                        }
                    }
                }
        );
    }

    public void setOnLogoutListener(OnLogoutListener listener) {
        this.onLogoutListener = listener;
    }

    @Override
    public boolean CanAtivityGoBack() {
        // This tab has no internal navigation, so back presses always pass to the activity.
        return true;
    }

    @Override
    public int getSwapCode() {
        // Returns the inherited SWAP_CODE_ME constant as this page's swap code.
        return SWAP_CODE_ME;
    }

    @Override
    public WebView GetWebView() {
        // This tab holds no web view, so callers receive null and must check for it.
        return null;
    }

    /**
     * Callback type accepted by setOnLogoutListener.
     */
    public interface OnLogoutListener {
        void onLogout();
    }
}
