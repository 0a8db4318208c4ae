/*
 * Checks a remote endpoint for a newer Android version and, when the reported version exceeds 14,
 * offers a dialog that downloads the APK to external storage and then opens it with the package
 * installer. The steps run in order: checkVersion, then createUpdateVersionDialog on the UI
 * thread, then downloadApk, which builds the progress dialog through createDownloadDialog before
 * starting the request. The OkHttp download callback writes bytes and updates downSize, mFileSize
 * and mPercent on a background thread. A Handler reads those fields every 500 ms and receives
 * status codes. isStopDownloading, set when the download dialog is dismissed, ends both the copy
 * loop and the polling.
 */
package com.vellador.cdwzhc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 安卓版本更新
 */

public class UpdateVersion {

    /**
     * Prefix that downloadApk adds when the server returns a download path without an http or
     * https scheme.
     */
    public static String HOST = "http://m.app-update.example";

    /**
     * Set only by the download dialog's dismiss listener and never reset in this class; the copy
     * loop and the progress poller both stop once it is true.
     */
    private boolean isStopDownloading = false;

    private Context context;
    /**
     * Bytes written so far; compared against mFileSize, which comes from contentLength and is -1
     * when the server sends no length.
     */
    private long downSize;
    private long mFileSize;
    private String mFilePath;
    private File mFile;
    private int mPercent;

    /**
     * These views are assigned in createDownloadDialog, and the handler writes to them, so that
     * dialog must exist before any message is sent.
     */
    private Dialog dialog_download;
    private TextView tv_size;
    private TextView tv_tip;
    private TextView tv_button;

    private final int MSG_HANDLER_REQUEST_FAILED = 10;
    private final int MSG_HANDLER_DOWNLOAD_START = 11;
    private final int MSG_HANDLER_DOWNLOAD_FAILED = 12;
    private final int MSG_HANDLER_DOWNLOAD_SUCCESS = 14;

    /**
     * context is cast to Activity in checkVersion to reach the UI thread, and both dialogs are
     * inflated from it.
     */
    public UpdateVersion(Context context) {
        this.context = context;
    }

    public void checkVersion() {

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("http://m.app-update.example/api/App/CheckAndroidVersion").build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so it can be logged; string() consumes
                // it, so it cannot be read a second time.
                final String body = response.body().string();
                Log.e("body", body);
                if (!response.isSuccessful())
                    return;

                final VersionBean bean = new Gson().fromJson(body, VersionBean.class);

                // The version string is parsed as a double, e.g. "15" becomes 15.0 and passes the
                // check below; a non-numeric string throws inside the callback.
                double serviceVersion = Double.parseDouble(bean.getAndroidVersion().getVersion());

                // onResponse runs on an OkHttp background thread, so the dialog is posted to the
                // UI thread.
                if (serviceVersion > 14) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createUpdateVersionDialog(bean.getAndroidVersion().getUrl(), bean.getAndroidVersion().getTitle());
                        }
                    });
                }
            }
        });
    }

    /**
     * The title is shown as the message and also passed on, where it becomes the APK file name.
     */
    private void createUpdateVersionDialog(final String url, final String title) {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_new_version, null);
        TextView tv_update = view.findViewById(R.id.tv_update);
        tv_update.setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("版本更新");
        builder.setView(view);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadApk(url, title);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog version_dialog = builder.create();
        version_dialog.setCanceledOnTouchOutside(false);
        version_dialog.show();
    }

    /**
     * Runs on the thread that constructed this object; background callbacks send message codes
     * here instead of touching views themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case MSG_HANDLER_DOWNLOAD_START:
                    // Shows the total size in megabytes, e.g. 5,242,880 bytes / 1024 / 1024 =
                    // 5.00m.
                    tv_size.setText("总大小：" + String.format("%.2f", mFileSize / 1024.0 / 1024.0) + "m");
                    break;
                case MSG_HANDLER_DOWNLOAD_FAILED:
                    tv_tip.setTextColor(0xfff22b2b);
                    tv_tip.setText("下载失败");
                    break;
                case MSG_HANDLER_DOWNLOAD_SUCCESS:
                    tv_tip.setTextColor(0xff272727);
                    tv_tip.setText("下载完成");
                    // The button label acts as state: once it reads the install text, the click
                    // and dismiss listeners take their install branches.
                    tv_button.setText("立即安装");
                    break;
                case MSG_HANDLER_REQUEST_FAILED:
                    tv_tip.setTextColor(0xffec780c);
                    tv_tip.setText("请求失败");
                    break;
                default:
                    break;
            }
        }
    };

    private void downloadApk(String url, String title) {
        // A path without a scheme is joined to HOST, e.g. "/f/a.apk" becomes HOST + "/f/a.apk".
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = HOST + url;

        Log.e("下载url", url);

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard + "/download/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The same title always maps to the same path, so any earlier file with that name is
        // deleted and the download starts from an empty file.
        mFilePath = Environment.getExternalStorageDirectory() + "/download/" + title + ".apk";
        mFile = new File(mFilePath);

        if (mFile.exists()) {
            mFile.delete();
        }

        // The dialog is created before the request so the view fields exist when the handler
        // receives its first message.
        createDownloadDialog();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(MSG_HANDLER_REQUEST_FAILED);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();

                InputStream is;
                FileOutputStream fos = null;
                try {
                    byte[] buffer = new byte[8 * 1024];
                    mFileSize = body.contentLength();
                    downSize = 0;

                    is = body.byteStream();
                    fos = new FileOutputStream(mFile);

                    handler.sendEmptyMessage(MSG_HANDLER_DOWNLOAD_START);

                    while (true) {
                        int len = is.read(buffer);

                        if (len == -1) {// 读完
                            break;
                        }

                        fos.write(buffer, 0, len);
                        downSize = downSize + len;

                        // Percent of bytes written, e.g. 4,194,304 of 8,388,608 gives 50.
                        mPercent = (int) (downSize * 100.0 / mFileSize);

                        // The flag is checked after each write, so a dismissal stops the copy
                        // after at most one more 8 KB buffer.
                        if (isStopDownloading)
                            break;
                    }
                    fos.flush();

                    fos.close();
                    is.close();

                } catch (Exception e) {
                    // Any exception during the copy shows the failed tip, and the finally block
                    // still closes the body.
                    handler.sendEmptyMessage(MSG_HANDLER_DOWNLOAD_FAILED);
                } finally {
                    body.close();
                    if (fos != null)
                        fos.close();
                }
            }
        });

    }

    /**
     * Builds the progress dialog, binds the shared view fields and starts a poller that runs every
     * 500 ms on the handler.
     */
    private void createDownloadDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);

        final TextView tv_progress = view.findViewById(R.id.tv_progress);
        tv_size = view.findViewById(R.id.tv_size);
        tv_tip = view.findViewById(R.id.tv_tip);
        tv_button = view.findViewById(R.id.tv_button);
        tv_size.setText("");
        tv_tip.setText("");
        tv_button.setText("取消");
        tv_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel label dismisses the dialog, and its dismiss listener then stops the
                // download; the install label opens the saved file with the APK MIME type.
                if (tv_button.getText().toString().equals("取消")) {
                    dialog_download.dismiss();
                } else if (tv_button.getText().toString().equals("立即安装")) {
                    File temp = new File(mFilePath);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(temp),
                            "application/vnd.android.package-archive");
                    context.startActivity(i);
                }
            }
        });
        final ProgressBar pb_progress = view.findViewById(R.id.pb_progress);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_progress.setText(mPercent + "%");
                pb_progress.setProgress(mPercent);

                // Completion is detected here rather than in the copy loop: either the percent
                // reaches 100, or the length is known and the bytes written equal it.
                if (mPercent >= 100 || (mFileSize > 0 && downSize == mFileSize))// 下载完成
                    handler.sendEmptyMessage(MSG_HANDLER_DOWNLOAD_SUCCESS);

                // The poller reschedules itself until the download completes or is stopped, so on
                // the tick that reaches 100 it sends the success message and then ends.
                if (mPercent < 100 && !isStopDownloading)
                    handler.postDelayed(this, 500);
            }
        }, 500);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("下载");
        builder.setView(view);
        dialog_download = builder.create();
        dialog_download.setCanceledOnTouchOutside(false);
        // Any dismissal, whether from the cancel button or the back key, sets the stop flag; the
        // toast text depends on whether the button had switched to install.
        dialog_download.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isStopDownloading = true;
                if (tv_button.getText().toString().equals("取消")) {
                    Toast.makeText(context, "取消下载", Toast.LENGTH_SHORT).show();
                } else if (tv_button.getText().toString().equals("立即安装")) {
                    Toast.makeText(context, "取消安装", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog_download.show();
    }
}
