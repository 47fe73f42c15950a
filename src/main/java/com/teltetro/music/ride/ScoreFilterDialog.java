/*
 * The dialog builds its radio list from five layout buttons and tags each with its array position.
 * Each button gets its own change listener, and the index reported to FilterListener comes from
 * that tag, not from the view id. The starting check state comes from the selected field, which
 * this class reads but never assigns. It therefore keeps its default of 0, so the first button,
 * rbYourScore, starts checked.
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
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Radio list of five score filters. Picking one reports its index, 0 to 4, then calls dismiss().
 */
public class ScoreFilterDialog extends DialogFragment {
    public static interface FilterListener{
        void onFilterSelected(int idx);
    }
    /**
     * Only read in onCreateView; with no assignment in this class it stays 0.
     */
    private int selected;
    private Context context;
    private FilterListener listener;
    /**
     * Sized to match the five findViewById lookups below, which fill positions 0 to 4.
     */
    private RadioButton[] radioButtons = new RadioButton[5];

    public static ScoreFilterDialog newInstance(FilterListener listener, Context context)
    {
        ScoreFilterDialog dlg = new ScoreFilterDialog();
        dlg.listener = listener;
        dlg.context = context;
        // Back presses and outside touches are ignored, so only choosing a filter, or code, closes
        // it.
        dlg.setCancelable(false);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.filter_type_dlg, container, false);
        Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/ardestine.ttf");

        TextView titleTV = (TextView) ret.findViewById(R.id.tvFilterScore);
        titleTV.setTypeface(tf);

        radioButtons[0] = (RadioButton) ret.findViewById(R.id.rbYourScore);
        radioButtons[1] = (RadioButton) ret.findViewById(R.id.rbGlobalScore);
        radioButtons[2] = (RadioButton) ret.findViewById(R.id.rb24hScore);
        radioButtons[3] = (RadioButton) ret.findViewById(R.id.rbYourCountry);
        radioButtons[4] = (RadioButton) ret.findViewById(R.id.rbYourFriend);

        for(int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setTypeface(tf);
            // The tag boxes i as an Integer, so the rb24hScore button carries 2 and reports 2 when
            // picked.
            radioButtons[i].setTag(i);
            // Check states are set before the listener is attached below, so this initial check
            // does not fire a selection.
            if(i == selected)
                radioButtons[i].setChecked(true);
            else
                radioButtons[i].setChecked(false);
            // Tapping the button that is already checked does not change its state, so no callback
            // fires and the dialog stays open.
            radioButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Events where a button becomes unchecked are ignored, so only the newly
                    // checked button reports.
                    if(isChecked && listener != null) {
                        // The cast unboxes the Integer stored by setTag.
                        listener.onFilterSelected((int)buttonView.getTag());
                        dismiss();
                    }
                }
            });
        }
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

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WindowTitleBackground);
    }
}
