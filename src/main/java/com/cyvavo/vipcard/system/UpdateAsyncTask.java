/*
 * Downloads an APK named from appName and the given version from the DataManager host, shows its
 * progress in a horizontal dialog, then opens the package installer on success or an alert on
 * failure. onPreExecute builds psDlg on the UI thread. doInBackground streams the bytes to disk
 * and publishes percentages, which onProgressUpdate applies to psDlg. onPostExecute rebuilds the
 * same file from path, which doInBackground sets. A result of 0 means success and -1 means any
 * exception. compareVersion is a separate static helper.
 */
package com.cyvavo.vipcard.system;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.cyvavo.vipcard.DataManager;
import com.cyvavo.vipcard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UpdateAsyncTask extends AsyncTask<Integer, Integer, Integer> {

    /**
     * Forms both the remote name "VipCard.<version>.apk" and the local name "VipCard.apk".
     */
    private String appName = "VipCard";
    private String appVersion = "";
    private Context context;
    private ProgressDialog psDlg;
    /**
     * Set in doInBackground before any bytes are written. onPostExecute reads it only on result 0,
     * which is returned only after path has been assigned.
     */
    private File path = null;

    public UpdateAsyncTask(String version, Context ctx) {
        appVersion = version;
        context = ctx;
    }

    /**
     * Runs on the UI thread before doInBackground. psDlg must exist here because onProgressUpdate
     * and onPostExecute use it without a null check.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        psDlg = new ProgressDialog(context);
        psDlg.setTitle(context.getString(R.string.down_load_title));
        psDlg.setCanceledOnTouchOutside(false);
        psDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        psDlg.setMessage(context.getString(R.string.down_loading));
        psDlg.show();
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        FileOutputStream fileOutput = null;
        try {
            // 编码下载地址，保留协议与路径分隔符
            String url = String.format("%sandroid/client/%s", DataManager.Ins().getHost(), appName + "." + appVersion + ".apk");
            // URLEncoder does form encoding, turning spaces into "+". A literal "+" has already
            // become "%2B", so the first replace only turns spaces into "%20".
            StringBuffer urlbuf = new StringBuffer(URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20").replaceAll("%3A", ":").replaceAll("%2F", "/"));

            URL downUrl = new URL(urlbuf.toString());
            connection = (HttpURLConnection) downUrl.openConnection();
            connection.setRequestProperty("User-Agent", "PacificHttpClient");
            // A connect or read timeout throws, and the catch turns it into result -1.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(20 * 1000);

            // Used only as the denominator of the progress percentage.
            long limitLength = connection.getContentLength();

            inputStream = connection.getInputStream();

            long curLength = 0;
            if (inputStream == null)
                throw new Exception("Net work fail");

            // Writes to the external storage root when it is mounted, and to the app's private
            // files directory otherwise.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                path = Environment.getExternalStorageDirectory();
            }
            else
            {
                path = context.getFilesDir();
            }

            File out = new File(path, appName +  ".apk");

            if (out.exists())
            {
                out.delete();
            }

            fileOutput = new FileOutputStream(out);

            byte[] bytes = new byte[4096];
            int charRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((charRead = inputStream.read(bytes)) > 0) {
                curLength += charRead;
                fileOutput.write(bytes, 0, charRead);

                // The float cast keeps the fraction. For example, 1048576 of 4194304 bytes gives
                // 0.25 * 100 = 25, where integer division would give 0.
                int progress = (int) ((curLength / (float) limitLength) * 100);
                publishProgress(progress);
            }
        } catch (Exception e) {
            // Any failure, whether network, storage or an unmounted path, ends here. The finally
            // block still releases the connection and both streams.
            return -1;
        } finally {
            if (connection != null)
                connection.disconnect();
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (fileOutput != null)
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return 0;
    }

    /**
     * Compares only the first two dot-separated numbers and returns 1, -1 or 0. "2.10" against
     * "2.9" compares 10 with 9 and returns 1. "1.2.5" against "1.2.0" returns 0 because the third
     * part is ignored. A string with fewer than two parts, or a non-numeric part, also returns 0.
     */
    public static int compareVersion(String Version1, String Version2) {
        try {
            String[] array1 = Version1.split("\\.");
            String[] array2 = Version2.split("\\.");

            if (array1.length < 2 || array2.length < 2) {
                return 0;
            }

            if (Integer.parseInt(array1[0]) > Integer.parseInt(array2[0])) {
                return 1;
            } else if (Integer.parseInt(array1[0]) < Integer.parseInt(array2[0])) {
                return -1;
            } else {
                if (Integer.parseInt(array1[1]) > Integer.parseInt(array2[1])) {
                    return 1;
                } else if (Integer.parseInt(array1[1]) < Integer.parseInt(array2[1])) {
                    return -1;
                } else {
                    return 0;
                }
            }
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        psDlg.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Closes the progress dialog before either the failure alert or the installer is shown.
        psDlg.cancel();
        if (integer < 0) {
            String err = context.getString(R.string.down_load_fail);
            Dialog dlg = new AlertDialog.Builder(context).setTitle(context.getString(R.string.down_load_title)).setMessage(err).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create();
            dlg.show();
        } else {
            Intent it = new Intent(Intent.ACTION_VIEW);
            Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = UpdateFileProvider.getUriForFile(context.getApplicationContext(), "com.cyvavo.vipcard.updatefileprovider", new File(path, appName +  ".apk"));
            }
            else {
                uri = Uri.fromFile(new File(path, appName +  ".apk"));
            }

            it.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(it);
        }
    }
}
