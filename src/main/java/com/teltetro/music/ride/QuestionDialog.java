/*
 * Non-cancelable yes/no dialog whose title and message come from setters and are shown in the
 * asset font. Each button hands the dialog to a YesNoListener. Call newInstance, then setTitle and
 * setMessage, then show it, because onCreateView copies both strings into the views only once. A
 * click does not close the dialog, so the listener must dismiss it.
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

public class QuestionDialog extends DialogFragment {
    public static interface YesNoListener {
        void onYes(QuestionDialog dialog);
        void onNo(QuestionDialog dialog);
    }
    private YesNoListener listener;
    private String title;
    private String message;
    private Context context;

    /**
     * Context must be non-null for the font load. A null listener makes the buttons do nothing and
     * makes onAttach call dismiss().
     */
    public static QuestionDialog newInstance(YesNoListener listener, Context context)
    {
        QuestionDialog dlg = new QuestionDialog();
        dlg.listener = listener;
        dlg.context = context;
        // Back presses and outside touches are ignored, so only code can close the dialog.
        dlg.setCancelable(false);
        return dlg;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.yesno_message_dialog, container, false);
        // The font is loaded through the stored context, not the attached activity, each time the
        // view is created.
        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/ardestine.ttf");

        TextView titleTV = (TextView) ret.findViewById(R.id.tvTitle);
        titleTV.setTypeface(tf);
        // An unset title is null and shows as empty text; the same holds for the message below.
        titleTV.setText(title);

        TextView msg = (TextView) ret.findViewById(R.id.tvMessage);
        msg.setTypeface(tf);
        msg.setText(message);

        Button btn = (Button) ret.findViewById(R.id.btnYes);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onYes(QuestionDialog.this);
            }
        });

        btn = (Button) ret.findViewById(R.id.btnNo);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onNo(QuestionDialog.this);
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
     * Must run before the view is created; afterwards the displayed message is not updated.
     */
    public void setMessage(String message) {
        this.message = message;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The second setStyle replaces both the style and theme from the first, so the result is
        // frameless with WindowTitleBackground.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WindowTitleBackground);
    }
    /**
     * Like setMessage, this only affects the view if called before onCreateView.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
