/*
 * Counts a button's label down once per second on a background thread and then puts back its
 * prompt text. doInBackground publishes each remaining second, onProgressUpdate writes it onto the
 * button on the UI thread, and onPostExecute resets the label when the loop ends, whether the
 * count ran out or setEnable(false) stopped it early.
 */
package com.cyvavo.vipcard.account;

import android.os.AsyncTask;
import android.widget.Button;

/**
 * @description: 异步刷新UI
 */

public class TimeAsynTask extends AsyncTask <Integer, Integer, Integer> {

    private Button resend_bt;

    private boolean enable = true;

    private int maxCount = 120;

    public TimeAsynTask(Button resend_bt, int timeCount) {
        this.resend_bt = resend_bt;
        this.maxCount = timeCount;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        for (int i = maxCount; i > 0; i--) {
            /**
             * 将 i 值传给 onProgressUpdate() 更新按钮上的倒计时
             */
            publishProgress(i);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag is checked only after the sleep, so a stop request takes effect up to one
            // second late.
            if(!enable){
                break;
            }
        }
        return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int v = values[0];
        /**
         * 更新按钮上的时间
         */
        resend_bt.setText(String.format("%d秒", v));
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        /**
         * 发送定时任务结束后，更新按钮上的文字
         */
        resend_bt.setText("获取验证码");

    }

}
