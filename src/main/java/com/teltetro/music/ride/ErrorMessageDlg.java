/*
 * Non-cancelable dialog fragment that shows a message under a title, all in a font from the app
 * assets, with one OK button. newInstance stores the listener and context, and setMessage must be
 * called before the view is built. onCreateView copies the message into the layout once, so later
 * changes do not reach the screen. A click only forwards the dialog to onOk and does not close it,
 * so the listener decides when to dismiss.
 */
package com.teltetro.music.ride;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ErrorMessageDlg extends DialogFragment {
    private OkListener listener;
    private String message;
    private Context context;
    public interface OkListener{
        public void onOk(ErrorMessageDlg dialog);
    };

    /**
     * Context must be non-null because onCreateView loads the font asset through it. With a null
     * listener OK does nothing and onAttach calls dismiss().
     */
    public static ErrorMessageDlg newInstance(OkListener listener, Context context)
    {
        ErrorMessageDlg dlg = new ErrorMessageDlg();
        dlg.listener = listener;
        dlg.context = context;
        // Back presses and outside touches do not close it, so the dialog stays up until code
        // dismisses it.
        dlg.setCancelable(false);
        return dlg;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.error_message_dialog, container, false);
        // The font file is read again each time the view is created.
        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/ardestine.ttf");

        TextView title = (TextView) ret.findViewById(R.id.tvError);
        title.setTypeface(tf);

        TextView errorMsg = (TextView) ret.findViewById(R.id.tvErrorMessage);
        errorMsg.setTypeface(tf);
        // A message that was never set is null here, and the TextView then shows empty text.
        errorMsg.setText(getMessage());

        Button btn = (Button) ret.findViewById(R.id.btnOk);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onOk(ErrorMessageDlg.this);
            }
        });

        return ret;
    }
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Without a listener, dismiss() is called as soon as the dialog attaches.
        if(this.listener == null)
            dismiss();
    }
    /**
     * Only has an effect when called before onCreateView; a later call leaves the visible text
     * unchanged.
     */
    public void setMessage(String message) {
        this.message = message;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The second setStyle call overwrites the style and theme set by the first, so the dialog
        // ends up frameless and uses the WindowTitleBackground theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WindowTitleBackground);
    }
}
