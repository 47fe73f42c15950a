/*
 * Non-cancelable dialog that shows a final score and asks a yes/no question, sending each button
 * click to a ResultListener along with the dialog itself. newInstance fixes the listener, context
 * and score up front. onCreate picks the frameless style, then onCreateView loads the asset font,
 * applies it to every label and button, and writes the score as text. Neither button closes the
 * dialog, so the listener has to dismiss it.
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

public class FinalScoreDlg extends DialogFragment {
    private ResultListener listener;
    private int score;
    private Context context;

    public static interface ResultListener{
        void onYes(FinalScoreDlg dlg);
        void onNo(FinalScoreDlg dlg);
    };

    /**
     * Context must be non-null because onCreateView loads the font through it; a null listener
     * leaves both buttons inert and makes onAttach call dismiss().
     */
    public static FinalScoreDlg newInstance(ResultListener listener, Context context, int score)
    {
        FinalScoreDlg dlg = new FinalScoreDlg();
        dlg.listener = listener;
        dlg.context = context;
        dlg.score = score;
        // Without cancel, back presses and outside touches leave the dialog open.
        dlg.setCancelable(false);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.final_score_dialog, container, false);
        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/ardestine.ttf");

        TextView tv = (TextView) v.findViewById(R.id.tvGz);
        tv.setTypeface(tf);
        // One TextView variable is reused for each label in turn; only the score label also gets
        // text.
        tv = (TextView) v.findViewById(R.id.tvYourScoreIs);
        tv.setTypeface(tf);
        tv = (TextView) v.findViewById(R.id.tvYourScore);
        tv.setTypeface(tf);
        // Integer.toString gives plain decimal digits, with a leading minus for negatives, so a
        // score of 1250 shows as "1250".
        tv.setText(Integer.toString(score));
        tv = (TextView) v.findViewById(R.id.tvAskSubmit);
        tv.setTypeface(tf);

        Button btn = (Button) v.findViewById(R.id.btnYes);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onYes(FinalScoreDlg.this);
            }
        });
        btn = (Button) v.findViewById(R.id.btnNo);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onNo(FinalScoreDlg.this);
            }
        });
        return v;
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

        // The second setStyle replaces the first, leaving the frameless style with the
        // WindowTitleBackground theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WindowTitleBackground);
    }
}
