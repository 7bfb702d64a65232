/*
 * Builds the login form from R.layout.login_view and runs three login paths that all end in one
 * POST to v1/login: SMS code (login_type 0), password (1) and a Wechat account through ShareSDK
 * (2). For the code path, the code button first calls v1/get_auth_code and keeps the returned
 * batch id for the later login. Wechat results arrive on the ShareSDK listener methods, which post
 * messages to handleMessage on the main looper, and that then logs in with the union id. A
 * successful login saves the account and token through DataManager, then calls the OnLoginListener
 * after 1500 ms. Other buttons open web pages in NextPageActivity with request code 102.
 */
package com.cyvavo.vipcard.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;
import com.cyvavo.vipcard.entity.EAuthCode;
import com.cyvavo.vipcard.entity.ELogin;
import com.cyvavo.vipcard.entity.Entity;
import com.cyvavo.vipcard.model.TAccount;
import com.cyvavo.vipcard.model.ThirdLoginInfo;
import com.cyvavo.vipcard.tabs.page.JsInterface;
import com.cyvavo.vipcard.tabs.page.NextPageActivity;

import java.util.HashMap;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginView extends RelativeLayout implements Handler.Callback, PlatformActionListener {
    /**
     * Message codes that the ShareSDK callbacks post to handler; they only need to be distinct
     * from each other.
     */
    private static final int MSG_AUTH_ERROR = 2;
    private static final int MSG_AUTH_CANCEL = 1;
    private static final int MSG_AUTH_COMPLETE = 3;
    /**
     * Batch id from the last successful v1/get_auth_code reply, null until then. It is sent as
     * batch_id on every login, including password and Wechat logins.
     */
    private String _batchId;
    /**
     * Bound to the main looper with this view as its callback, so handleMessage and the dialog
     * calls in it run on the UI thread whatever thread the ShareSDK callbacks use.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private PromptDialog promptDialog = null;
    /**
     * The listener handed to the Wechat platform. Since it is this view, onComplete, onError and
     * onCancel below receive the results.
     */
    private PlatformActionListener mActionListener = this;
    private Activity _ParentActivity = null;
    /**
     * Filled by onComplete and read by handleMessage. A single instance is reused across attempts,
     * so each sign-in overwrites the previous values.
     */
    private ThirdLoginInfo thirdLoginInfo = new ThirdLoginInfo();
    private OnLoginListener onLoginListener = null;

    public interface OnLoginListener {
        void onLogined();
    }

    /**
     * pa is used to start pages, check installed apps and build the dialog, while context inflates
     * the layout; LoginActivity passes itself as both.
     */
    public LoginView(Activity pa, Context context, AttributeSet attrs) {
        super(context, attrs);
        _ParentActivity = pa;
        initView(context, attrs);
    }

    /**
     * Does not set _ParentActivity, so getParentActivity() returns null for views built this way.
     */
    protected LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public Activity getParentActivity() {
        return _ParentActivity;
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.login_view, this, true);
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View middle_bar = findViewById(R.id.middle_bar);
        // Touching the middle bar hides the soft keyboard. Returning false lets the touch continue
        // to the bar's normal handling.
        middle_bar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });
        ImageButton back_bt = (ImageButton) findViewById(R.id.back_bt);
        // Hidden by default. LoginActivity shows or hides it after construction, and its
        // visibility decides how Back works there.
        back_bt.setVisibility(View.GONE);
        final View code_box = findViewById(R.id.code_box);
        final View pwd_box = findViewById(R.id.pwd_box);
        final Button forget_bt = (Button) findViewById(R.id.forget_bt);
        forget_bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getParentActivity(), NextPageActivity.class);
                intent.putExtra("url", String.format("%s#/%s", DataManager.Ins().getHost(), JsInterface.AddT2Uri("findpwd")));
                getParentActivity().startActivityForResult(intent, 102);
            }
        });
        final RadioButton code_login_rb = (RadioButton) findViewById(R.id.code_login_rb);
        // The two radio buttons only toggle which input box and whether the forgot-password button
        // are shown. login_bt reads the checked id of login_type_box to pick the type.
        code_login_rb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                code_box.setVisibility(View.VISIBLE);
                pwd_box.setVisibility(View.GONE);
                forget_bt.setVisibility(View.GONE);
            }
        });
        final RadioButton pwd_login_rb = (RadioButton) findViewById(R.id.pwd_login_rb);
        pwd_login_rb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                code_box.setVisibility(View.GONE);
                pwd_box.setVisibility(View.VISIBLE);
                forget_bt.setVisibility(View.VISIBLE);
            }
        });
        final EditText phone_et = (EditText) findViewById(R.id.phone_et);
        final Button code_bt = (Button) findViewById(R.id.code_bt);
        code_bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label doubles as state: until it shows the idle text again, a new
                // code request is refused with a warning.
                if (!"获取验证码".contentEquals(code_bt.getText())) {
                    promptDialog.showWarn("计时完成后才可以重新获取");
                    return;
                }
                String phone_num = phone_et.getText().toString();
                // The phone pattern comes from the string resource phone_number_rula; login_bt
                // applies the same check.
                if (phone_num == null || phone_num.isEmpty() || !phone_num.matches(LoginView.this.getParentActivity().getString(R.string.phone_number_rula))) {
                    promptDialog.showWarn("请输入正确的手机号码");
                    return;
                }
                // The code request and TimeAsynTask start together without waiting for the reply,
                // and nothing in the reply handling touches the task. Running on
                // THREAD_POOL_EXECUTOR keeps it from queuing behind other AsyncTasks on the
                // default serial executor.
                getAuthCode(phone_num);
                TimeAsynTask timeAsynTask = new TimeAsynTask(code_bt, 60);
                timeAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Created after the code button handler is set but before any click can run, so every
        // handler sees a non-null dialog.
        promptDialog = new PromptDialog(getParentActivity());
        final EditText code_et = (EditText) findViewById(R.id.code_et);
        final EditText pwd_et = (EditText) findViewById(R.id.pwd_et);
        final RadioGroup login_type_box = (RadioGroup) findViewById(R.id.login_type_box);
        Button login_bt = (Button) findViewById(R.id.login_bt);
        login_bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone_num = phone_et.getText().toString();
                String code = code_et.getText().toString();
                String pwd = pwd_et.getText().toString();
                if (phone_num == null || phone_num.isEmpty() || !phone_num.matches(LoginView.this.getParentActivity().getString(R.string.phone_number_rula))) {
                    promptDialog.showWarn("请输入正确的手机号码");
                    return;
                }
                int login_type = 0;
                // The checked radio button picks the type. Code login requires the code box. Any
                // other choice is type 1 and moves the password into code, so both types travel in
                // the same pwd and security_code fields. For example, password "abc" gives
                // login_type 1 with pwd "abc" and security_code "abc".
                if (login_type_box.getCheckedRadioButtonId() == R.id.code_login_rb) {
                    login_type = 0;
                    if (code == null || code.isEmpty()) {
                        promptDialog.showWarn("验证码不能为空");
                        return;
                    }
                } else {
                    login_type = 1;
                    if (pwd == null || pwd.isEmpty()) {
                        promptDialog.showWarn("密码不能为空");
                        return;
                    }
                    code = pwd;
                }
                promptDialog.showLoading("正在登陆...");
                login(phone_num, code, login_type, "");
            }
        });
        View wx_login_bt = findViewById(R.id.wx_login_bt);
        wx_login_bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks that the package is installed before calling ShareSDK; if it is missing,
                // only a warning is shown.
                if (!isWechatEnable(LoginView.this.getParentActivity())) {
                    promptDialog.showWarn("请先安装微信APP！");
                    return;
                }
                promptDialog.showLoading("正在微信登陆中...");
                Platform plat = ShareSDK.getPlatform(Wechat.NAME);
                // Removing a still-valid authorisation forces a fresh one instead of reusing the
                // stored one. showUser(null) then asks for the user's info, which comes back to
                // onComplete with ACTION_USER_INFOR.
                if (plat.isAuthValid()) {
                    plat.removeAccount(true);
                }
                plat.setPlatformActionListener(mActionListener);
                plat.SSOSetting(false);
                ShareSDK.setActivity(LoginView.this.getParentActivity());
                plat.showUser(null);
            }
        });
        Button btRegister = (Button) findViewById(R.id.bt_register);
        btRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getParentActivity(), NextPageActivity.class);
                // Unlike the other pages, this route is a fixed fragment and is not passed through
                // JsInterface.AddT2Uri.
                intent.putExtra("url", String.format("%s#/abc", DataManager.Ins().getHost()));
                getParentActivity().startActivityForResult(intent, 102);
            }
        });
        Button bt_handle = (Button) findViewById(R.id.bt_handle);
        bt_handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getParentActivity(), NextPageActivity.class);
                intent.putExtra("url", String.format("%s#/%s", DataManager.Ins().getHost(), JsInterface.AddT2Uri("apply")));
                getParentActivity().startActivityForResult(intent, 102);
            }
        });
        Button bt_activate = (Button) findViewById(R.id.bt_activate);
        bt_activate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getParentActivity(), NextPageActivity.class);
                intent.putExtra("url", String.format("%s#/%s", DataManager.Ins().getHost(), JsInterface.AddT2Uri("active")));
                getParentActivity().startActivityForResult(intent, 102);
            }
        });
        // Prefills the form from the saved account. Type 0 selects code login with the saved
        // phone, type 1 selects password login with the phone, and any other type (such as 2 after
        // a Wechat login) selects code login with an empty phone. loadAccount must return an
        // account here, since it is used without a null check.
        TAccount account = DataManager.Ins().loadAccount();
        if (account.getType() == 0) {
            code_login_rb.setChecked(true);
            pwd_login_rb.setChecked(false);
            phone_et.setText(account.getUser());
            code_box.setVisibility(View.VISIBLE);
            code_et.setText("");
            pwd_box.setVisibility(View.GONE);
            pwd_et.setText("");
            forget_bt.setVisibility(View.GONE);
        } else if (account.getType() == 1) {
            code_login_rb.setChecked(false);
            pwd_login_rb.setChecked(true);
            phone_et.setText(account.getUser());
            code_box.setVisibility(View.GONE);
            code_et.setText("");
            pwd_box.setVisibility(View.VISIBLE);
            forget_bt.setVisibility(View.VISIBLE);
        } else {
            code_login_rb.setChecked(true);
            pwd_login_rb.setChecked(false);
            phone_et.setText("");
            code_box.setVisibility(View.VISIBLE);
            code_et.setText("");
            pwd_box.setVisibility(View.GONE);
            pwd_et.setText("");
            forget_bt.setVisibility(View.GONE);
        }
    }

    public void setOnLoginListener(OnLoginListener listener) {
        onLoginListener = listener;
    }

    /**
     * Only ACTION_USER_INFOR results are used. The union id, user id, name and icon come from the
     * platform's stored data rather than hashMap, and the message carries only the action code.
     */
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        if (i == Platform.ACTION_USER_INFOR) {
            thirdLoginInfo.setUnionid((String) platform.getDb().get("unionid"));
            thirdLoginInfo.setThirdId(platform.getDb().getUserId());
            thirdLoginInfo.setName(platform.getDb().getUserName());
            thirdLoginInfo.setFaceurl(platform.getDb().getUserIcon());
            Message msg = new Message();
            msg.what = MSG_AUTH_COMPLETE;
            msg.arg2 = i;
            handler.sendMessage(msg);
        }
    }

    /**
     * Error and cancel post their own codes, but both end in the same failure dialog in
     * handleMessage.
     */
    public void onError(Platform platform, int i, Throwable throwable) {
        Message msg = new Message();
        msg.what = MSG_AUTH_ERROR;
        msg.arg2 = i;
        msg.obj = throwable;
        handler.sendMessage(msg);
        throwable.printStackTrace();
    }

    public void onCancel(Platform platform, int i) {
        Message msg = new Message();
        msg.what = MSG_AUTH_CANCEL;
        msg.arg2 = i;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the main looper. A completed Wechat sign-in logs in with empty phone and code, type
     * 2, and the union id as wx_union_id. Returning false passes the message on to the Handler's
     * own handleMessage, which does nothing for a plain Handler.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUTH_CANCEL: {
                promptDialog.showError("登陆失败！");
            }
            break;
            case MSG_AUTH_ERROR: {
                promptDialog.showError("登陆失败！");
            }
            break;
            case MSG_AUTH_COMPLETE: {
                promptDialog.showLoading("正在登陆系统...");
                login("", "", 2, thirdLoginInfo.getUnionid());
            }
            break;
        }
        return false;
    }

    /**
     * Looked up on each call rather than cached. LoginActivity uses it both to set and to read the
     * visibility.
     */
    public ImageButton getBackButton() {
        return (ImageButton) findViewById(R.id.back_bt);
    }

    /**
     * Same installed-package check as isWechatEnable, for another app's package.
     */
    private boolean isQQEnable(Context context) {
        String packageName = "com.tencent.mobileqq";
        return DataManager.isApkAvilible(context, packageName);
    }

    private boolean isWechatEnable(Context context) {
        String packageName = "com.tencent.mm";
        return DataManager.isApkAvilible(context, packageName);
    }

    private boolean isWeiboEnable(Context context) {
        String packageName = "com.sina.weibo";
        return DataManager.isApkAvilible(context, packageName);
    }

    private void login(String phone_num, String code, int login_type, String openid) {
        // The path is appended directly, so the API base must end in "/". The body is JSON; pwd
        // and security_code both carry code, and wx_union_id is empty except for type 2.
        String url = String.format("%sv1/login", DataManager.Ins().getApi());
        RequestParams params = new RequestParams(url);
        params.setAsJsonContent(true);
        params.setReadTimeout(5000);
        params.addParameter("login_type", login_type);
        params.addParameter("phone_num", phone_num);
        params.addParameter("pwd", code);
        params.addParameter("batch_id", _batchId);
        params.addParameter("security_code", code);
        params.addParameter("wx_union_id", openid);
        x.http().post(params, new Callback.CommonCallback<ELogin>() {

            @Override
            public void onSuccess(ELogin eLogin) {
                // A non-zero code is a refusal: the server message is shown and the token and
                // login flag are cleared, while the saved account is left unchanged.
                if (eLogin.getCode() != 0) {
                    promptDialog.showWarnAlert(
                            eLogin.getMsg(),
                            new PromptButton("确定", new PromptButtonListener() {
                                @Override
                                public void onClick(PromptButton promptButton) {
                                    promptDialog.dismiss();
                                }
                            }));
                    DataManager.Ins().setUserToken("");
                    DataManager.Ins().setLogin(false);
                    return;
                }
                promptDialog.showSuccess("登陆成功");
                DataManager.Ins().setLogin(true);
                // The saved account records auto 1, the phone, the code or password used, the type
                // and the token from data, and the same token goes to DataManager. After a Wechat
                // login the saved phone and password are empty strings and the type is 2.
                TAccount account = DataManager.Ins().loadAccount();
                account.setAuto(1);
                account.setUser(phone_num);
                account.setPassword(code);
                account.setType(login_type);
                account.setToken(eLogin.getData());
                DataManager.Ins().setUserToken(eLogin.getData());
                DataManager.Ins().setLogin(true);
                DataManager.Ins().saveAccount(account);
                // The listener runs 1500 ms later, after the success message has been shown. It is
                // read when the delay ends, so setting it any time before then is enough.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (onLoginListener != null)
                            onLoginListener.onLogined();
                    }
                }, 1500);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                promptDialog.showWarnAlert(
                        "网络异常",
                        new PromptButton("确定", new PromptButtonListener() {
                            @Override
                            public void onClick(PromptButton promptButton) {
                                promptDialog.dismiss();
                            }
                        }));
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                // onFinished does nothing, so each outcome callback must replace the loading
                // dialog itself, as this showError does.
                promptDialog.showError("登陆被取消");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void getAuthCode(String phone_num) {
        // Sent as a GET with the phone as a parameter. Only a reply with code 0 and non-null data
        // updates _batchId, so a failed request keeps any earlier batch id.
        String url = String.format("%sv1/get_auth_code", DataManager.Ins().getApi());
        RequestParams params = new RequestParams(url);
        params.setReadTimeout(5000);
        params.addParameter("phone", phone_num);
        x.http().get(params, new Callback.CommonCallback<Entity<EAuthCode>>() {
            @Override
            public void onSuccess(Entity<EAuthCode> eGetAuthCode) {
                if (eGetAuthCode.getCode() != 0) {
                    promptDialog.showWarn(eGetAuthCode.getMsg());
                    return;
                }
                if (eGetAuthCode.getData() == null)
                    return;
                _batchId = eGetAuthCode.getData().getBatchId();
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Only warns; _batchId keeps its previous value.
                promptDialog.showWarn("网络异常");
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
