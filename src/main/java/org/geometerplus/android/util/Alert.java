/*
 * Gathers dialog, toast, progress and image-popup helpers for Android screens. Static methods
 * build AlertDialogs for confirmations, show Toasts, show a full-screen image popup, and run a
 * background task behind a ProgressDialog. That task passes its result back through a static
 * Handler to the caller's ICallback, and it shares static state (mProgress, mCallback, mMsg)
 * between calls. Instance use wraps one inflated layout in a PopupWindow: construct it with a
 * layout id, then call show or confirm, and dismiss it with close, closeConfirm or onClick.
 */
package org.geometerplus.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soltazo.android.main.R;

public class Alert extends Activity implements android.view.View.OnClickListener
{
    /**
     * Splits the work for dialogTask: execTack runs on a worker thread, and its return value, or
     * null if it throws an Exception, is handed to handUI through mHander.
     */
    public interface ICallback<Param>
    {
        void handUI(Param args);

        Param execTack();
    }

    /**
     * Receives the button choice from the static confirm dialogs.
     */
    public interface DialogCallback
    {
        void ok();

        void cancel();
    }

    private static final Alert alert = new Alert();

    private static int width = LayoutParams.MATCH_PARENT;
    private static int height = LayoutParams.MATCH_PARENT;

    static AlertDialog.Builder alertDialog = null;

    public static final String OK = "确认";
    public static final String CANCEL = "取消";

    private static boolean isProgressShow = false;
    static View progressView = null;
    static PopupWindow progressPopup = null;
    private static ProgressDialog mProgress = null;
    static ICallback mCallback = null;
    static Message mMsg = null;
    /**
     * Created when the class initialises, so it delivers messages on the looper of the thread that
     * first touched Alert. It closes the progress dialog first, then passes the worker's result to
     * the stored callback.
     */
    private static Handler mHander = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (mProgress != null)
            {
                mProgress.dismiss();
                mProgress = null;
            }
            mCallback.handUI(mMsg.obj);
        }
    };
    private static PopupWindow imgPopup = null;
    private static View viewDialog = null;
    static ImageView imageView = null;
    private static LayoutInflater in = null;

    PopupWindow popup = null;
    LayoutInflater inFlater = null;
    Button btnClose = null;
    TextView lblTitle = null;
    RadioButton rdoYes = null;
    RadioButton rdoNo = null;
    ImageView imageLine3 = null;
    View dialogView = null;

    int m_width = LayoutParams.WRAP_CONTENT;
    int m_height = LayoutParams.WRAP_CONTENT;

    boolean m_isShow = false;

    DialogInterface.OnClickListener alertHander = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {

        }
    };

    public Alert(Activity instance, int w, int h, int id)
    {
        inFlater = instance.getLayoutInflater();
        dialogView = inFlater.inflate(id, null, true);
        popup = new PopupWindow(dialogView, w, h, true);
    }

    /**
     * A negative w or h makes both dimensions fall back to WRAP_CONTENT. MATCH_PARENT is -1 and
     * WRAP_CONTENT is -2, so passing either constant also takes this branch: w = MATCH_PARENT with
     * h = 300 gives a wrap-content popup. Focus is set after construction here, while the other
     * constructor passes it to the PopupWindow.
     */
    public Alert(LayoutInflater instance, int id, int styleid, int w, int h)
    {
        inFlater = instance;
        dialogView = inFlater.inflate(id, null, false);
        if (w < 0 || h < 0)
        {
            popup = new PopupWindow(dialogView, m_width, m_height);
        } else
        {
            popup = new PopupWindow(dialogView, w, h);
        }
        popup.setAnimationStyle(styleid);
        popup.setFocusable(true);
        popup.update();

    }

    public View getDialogView()
    {
        return dialogView;
    }

    public Alert(String msg, String ok)
    {

    }

    public Alert()
    {

    }

    public static boolean isProgressShow()
    {
        return isProgressShow;
    }

    /**
     * Resets only the progressPopup path; it does not touch mProgress from dialogTask.
     */
    public static void progressClose()
    {
        if (progressPopup != null)
        {
            progressPopup.dismiss();
            progressPopup = null;
        }
        isProgressShow = false;
    }

    public void show()
    {
        popup.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
        m_isShow = true;
    }

    public void close()
    {
        closeConfirm();
    }

    /**
     * The neutral button carries the confirm label and calls ok(); the positive button carries the
     * cancel label and calls cancel(). Any other button value falls through the switch with no
     * callback.
     */
    public static void confirm(Context context, String msg, String title, final DialogCallback dialogCallback)
    {
        Alert.alertDialog = new AlertDialog.Builder(context);
        Alert.alertDialog.setTitle(title);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case AlertDialog.BUTTON_POSITIVE:
                    dialogCallback.cancel();
                    break;
                case AlertDialog.BUTTON_NEUTRAL: // Yes button clicked
                    dialogCallback.ok();
                    break;
                }
            }
        };
        Alert.alertDialog.setMessage(msg).setNeutralButton("确认", dialogClickListener).setPositiveButton("取消",
                dialogClickListener).show();
    }

    /**
     * Uses the same labels as OK and CANCEL, and shows no title.
     */
    public static void confirm(Context context, String msg, DialogCallback dialogCallback)
    {
        confirm(context, msg, "确认", "取消", dialogCallback);
    }

    public static void confirm(Context context, String msg, String okTipMsg, String cancelTipMsg,
            final DialogCallback dialogCallback)
    {
        Alert.alertDialog = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case AlertDialog.BUTTON_POSITIVE:
                    dialogCallback.cancel();
                    break;
                case AlertDialog.BUTTON_NEUTRAL: // Yes button clicked
                    dialogCallback.ok();
                    break;
                }
            }
        };
        Alert.alertDialog.setMessage(msg).setNeutralButton(okTipMsg, dialogClickListener).setPositiveButton(cancelTipMsg,
                dialogClickListener).show();
    }

    /**
     * Needs lblTitle, rdoYes and rdoNo to be assigned before the call. An empty cancelTip hides
     * the no button with GONE, and this overload never makes it visible again. The animation style
     * is set before showAtLocation so that it applies to this showing.
     */
    public void confirm(String msg, String okTip, String cancelTip, int aniId)
    {
        lblTitle.setText(msg);
        rdoYes.setText(okTip);
        if (cancelTip.equals(""))
        {
            rdoNo.setVisibility(View.GONE);
        } else
        {
            rdoNo.setText(cancelTip);
        }
        popup.setAnimationStyle(aniId);
        popup.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
        m_isShow = true;
    }

    /**
     * Unlike the four-argument form, this clears the no button's checked state each time, so a
     * previous choice does not show.
     */
    public void confirm(String msg, String okTip, String cancelTip)
    {
        lblTitle.setText(msg);
        rdoYes.setText(okTip);
        rdoNo.setText(cancelTip);
        rdoNo.setChecked(false);

        popup.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
        m_isShow = true;
    }

    public static void dialog(Context context, String msg, android.content.DialogInterface.OnClickListener onClick)
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setMessage(msg).setNeutralButton("确认", onClick).show();
    }

    public View getView()
    {
        return dialogView;
    }

    /**
     * Dismisses only after show or a confirm overload has set m_isShow.
     */
    public void closeConfirm()
    {
        if (popup != null && m_isShow == true)
        {
            popup.dismiss();
        }
    }

    @Override
    public void onClick(View v)
    {
        closeConfirm();
    }

    public static void popup(Context args, String msg)
    {
        Toast.makeText(args, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * style is passed as the Toast duration, such as Toast.LENGTH_LONG.
     */
    public static void popup(Context args, String msg, int style)
    {
        Toast.makeText(args, msg, style).show();
    }

    public static void dialogTask(Context context, ICallback args)
    {
        dialogTask(context, "正在加载请稍候...", args);
    }

    /**
     * Keeps only one progress dialog: an earlier one is dismissed before the new, non-cancelable
     * one is shown. The callback is stored statically so the handler can reach it after the worker
     * thread finishes.
     */
    public static void dialogTask(Context context, String msg, ICallback args)
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
        }
        mProgress = ProgressDialog.show(context, null, msg, true, false);
        mCallback = args;
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The message is obtained from mHander, so sendToTarget posts it back to the
                    // handler's thread.
                    mMsg = mHander.obtainMessage();
                    mMsg.obj = mCallback.execTack();
                } catch (Exception e)
                {
                    // A failing task still sends the message, so the progress dialog closes and
                    // handUI receives null.
                    mMsg.obj = null;
                }
                mMsg.sendToTarget();
            }
        }.start();
    }

    /**
     * The inflater, layout, image view and popup are created on the first call and reused
     * afterwards. Later calls only swap the bitmap and show the same popup, sized MATCH_PARENT in
     * both directions.
     */
    public static void showImgBox(Activity v, Bitmap imgSrc)
    {
        try
        {

            if (in == null)
            {
                in = v.getLayoutInflater();
            }
            if (viewDialog == null)
            {
                viewDialog = in.inflate(R.drawable.img_box, null, false);
            }
            if (imageView == null)
            {
                imageView = (ImageView) viewDialog.findViewById(R.id.img_popup);
            }
            imageView.setImageBitmap(imgSrc);
            if (imgPopup == null)
            {
                imgPopup = new PopupWindow(viewDialog, Alert.width, Alert.height);
                imgPopup.setAnimationStyle(R.style.PopupAnimation);
                imgPopup.setFocusable(true);
                imgPopup.setBackgroundDrawable(new BitmapDrawable());
                imgPopup.update();
            }
            imgPopup.showAtLocation(viewDialog, Gravity.CENTER, 0, 0);
            // Tapping anywhere on the layout dismisses the popup; the listener is set again on
            // each call.
            viewDialog.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    imgPopup.dismiss();
                }
            });
        } catch (OutOfMemoryError e)
        {

            // If any step runs out of memory, the user gets a long toast and the error is logged
            // instead of being thrown on.
            Toast.makeText(v, "图片过大，未能加载图片详细信息...", Toast.LENGTH_LONG).show();
            Log.e("HistoryActivity", "showImgBox");
        }
    }

}
