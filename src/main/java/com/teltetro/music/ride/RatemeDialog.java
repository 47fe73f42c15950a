/*
 * Non-cancelable dialog with a fixed message and three buttons, Yes, No and Later, each passing
 * the dialog to a RateListener. newInstance stores the listener and context. onCreate sets the
 * frameless style, and onCreateView inflates the layout and applies the asset font to the message
 * and all buttons. The message text comes from the layout, since only its font is set here. No
 * click closes the dialog, so the listener must dismiss it for every choice, including Later.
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

public class RatemeDialog extends DialogFragment {
    public static interface RateListener {
        void onYes(RatemeDialog dialog);
        void onNo(RatemeDialog dialog);
        void onLater(RatemeDialog dialog);
    }
    private RateListener listener;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stored context must already be set by newInstance, because the font load on the next
        // line dereferences it.
        View ret = inflater.inflate(R.layout.rateme_dlg, container, false);
        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/ardestine.ttf");

        TextView msg = (TextView) ret.findViewById(R.id.tvRatemeMessage);
        // No text is set, so whatever the layout defines is shown.
        msg.setTypeface(tf);

        Button btn = (Button) ret.findViewById(R.id.btnYes);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onYes(RatemeDialog.this);
            }
        });

        btn = (Button) ret.findViewById(R.id.btnNo);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onNo(RatemeDialog.this);
            }
        });

        // The third choice gets its own callback, so a listener can tell a deferral apart from a
        // refusal.
        btn = (Button) ret.findViewById(R.id.btnLater);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onLater(RatemeDialog.this);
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
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The second call overwrites the first, leaving the frameless style with the
        // WindowTitleBackground theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WindowTitleBackground);
    }
    /**
     * Context is needed later for the font. A null listener leaves all three buttons inert and
     * makes onAttach call dismiss().
     */
    public static RatemeDialog newInstance(RateListener listener, Context context)
    {
        RatemeDialog dlg = new RatemeDialog();
        dlg.listener = listener;
        dlg.context = context;

        // Back presses and outside touches cannot close it, so one of the three buttons or the
        // caller must.
        dlg.setCancelable(false);
        return dlg;
    }
}
