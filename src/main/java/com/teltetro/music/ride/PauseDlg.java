/*
 * Non-cancelable pause menu with Resume and Quit buttons that call a PauseListener. Unlike the
 * other callbacks here, these methods receive no reference to the dialog, so whoever shows it must
 * keep its own reference in order to dismiss it. Each time the view is built, the font asset is
 * loaded through the stored context and applied to both buttons. Neither click closes the dialog
 * by itself.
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

public class PauseDlg extends DialogFragment {
    public static interface PauseListener{
        void onResumeGame();
        void onQuit();
    }
    private Context context;
    private PauseListener listener;

    /**
     * Context must be non-null for the font load in onCreateView. A null listener makes both
     * buttons do nothing and makes onAttach call dismiss().
     */
    public static PauseDlg newInstance(PauseListener listener, Context context){
        PauseDlg dlg = new PauseDlg();
        dlg.listener = listener;
        dlg.context = context;
        // Back presses and outside touches cannot close it, so leaving the pause screen depends on
        // the listener.
        dlg.setCancelable(false);
        return dlg;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.pause_dlg, container, false);
        // The font is read from assets on every onCreateView, using the context captured in
        // newInstance rather than the attached activity.
        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/ardestine.ttf");

        Button btn = (Button) ret.findViewById(R.id.btnResume);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onResumeGame();
            }
        });

        btn = (Button) ret.findViewById(R.id.btnQuit);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onQuit();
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

        // The second setStyle overwrites the first, so the frameless style and the
        // WindowTitleBackground theme are what take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WindowTitleBackground);
    }
}
