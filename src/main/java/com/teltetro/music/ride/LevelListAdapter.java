/*
 * Backs a list of level names where only rows up to maxUnlocked can be picked. getView inflates or
 * recycles a row, binds text, colour and the check image, and on first inflation attaches a click
 * handler that records selectedIndex, shows the check image on the tapped row alone and notifies
 * the ItemSelectListener. Each ListItem remembers the last view bound to it, which clearSelection
 * uses to hide check marks.
 */
package com.teltetro.music.ride;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LevelListAdapter extends BaseAdapter {

	public interface ItemSelectListener {
		public void onItemSelected(LevelListAdapter listAdapter, int index);
	}
	
	private class ListItem {
		public View view;
		public String text;
		public boolean checked;
		
		public ListItem(String msg) {
			text = msg;
		}
	}
	
	private ArrayList<ListItem> items;
    private Context context;
    private int selectedIndex;
    private ItemSelectListener listener;
    private Typeface typeface;
    /**
     * Starts at 0, so until setMaxUnlocked is called only the first row responds to taps and every
     * other row is drawn grey.
     */
    private int maxUnlocked;
    
    /**
     * Only items that have been bound to a view get their image hidden and checked flag cleared;
     * because rows are recycled, such a view may now be showing another position.
     */
    public void clearSelection() {
    	selectedIndex = -1;
    	for( ListItem item : items ) {
    		if( item.view != null ) {
    			ImageView view = (ImageView)item.view.findViewById(R.id.imgChecked);
    			view.setVisibility(View.INVISIBLE);
    			item.checked = false;
    		}
    	}
    }
    
    public void setMaxUnlocked(int max) {
    	this.maxUnlocked = max; 
    }
    
    public void setItemSelectListener(ItemSelectListener listener) {
    	this.listener = listener;
    }
    
    public void addItem(String name) {
	    items.add(new ListItem(name));
    }
    
    public int getSelectedIndex() {
    	return this.selectedIndex;
    }
    
    /**
     * Changes the index without touching any row image; the check mark appears on the next getView
     * for that row.
     */
    public void setSelectedIndex(int i) {
    	this.selectedIndex = i;
    }
    
    public int getCount() {
        return items.size();
    }
    
    public Object getItem(int position) {
        return items.get(position);
     }
    
    public long getItemId(int position) {
        return position;
     }


    public View getView(final int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
        	convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem, parent, false);
            // Attached once per inflated view; the handler reads the row from the view's tag,
            // which getView rewrites on each bind, so a recycled view reports the row it currently
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					int itemPos = (Integer)view.getTag();
					// Taps on locked rows change nothing and fire no callback.
					if( itemPos > maxUnlocked ) {
						return;
					}
					selectedIndex = itemPos;
					for( ListItem listItem : items ) {
						listItem.checked = false;
					}
					items.get(selectedIndex).checked = true;
					// hide the selector images of all visible rows
					ViewGroup parent = (ViewGroup)view.getParent();
					int count = parent.getChildCount();
					for( int i = 0; i < count;i++ ) {
						View child = parent.getChildAt(i);
						ImageView img = (ImageView)child.findViewById(R.id.imgChecked);
						img.setVisibility(View.INVISIBLE);
					}
					// The tapped view is the one on screen, so it replaces whatever view the item
					// stored before; tapping the selected row again still notifies the listener.
					ListItem item = items.get(itemPos);
					item.view = view;
					ImageView img = (ImageView)view.findViewById(R.id.imgChecked);
					img.setVisibility(View.VISIBLE);
					if( LevelListAdapter.this.listener != null ) {
						listener.onItemSelected(LevelListAdapter.this, itemPos);
					}
				}
			});
        
        } else {
        	//if recycled hide the selection image
        	ImageView img = (ImageView)convertView.findViewById(R.id.imgChecked);
        	img.setVisibility(View.INVISIBLE);
        }
    	
        ListItem item = items.get(position);
        item.view = convertView;
        TextView itemView = (TextView)convertView.findViewById(R.id.itemText);
        itemView.setTypeface(this.typeface);
        itemView.setTextSize(22.0f);
        itemView.setText(item.text);
        convertView.setTag(position);
        // The colour is set on every bind, grey 0xFF999999 past maxUnlocked and green otherwise,
        // because a recycled view keeps the colour of its previous row.
        if( position > maxUnlocked ) 
        	itemView.setTextColor(0xFF999999);
        else
        	itemView.setTextColor(0xFF00FF00);
        ImageView img = (ImageView)convertView.findViewById(R.id.imgChecked);
    	// The check image is rebuilt from selectedIndex on each bind, so the selection survives
    	// scrolling even though views are reused.
    	if( position == selectedIndex ) {
    		img.setImageResource(R.drawable.level_selector);
    		img.setVisibility(View.VISIBLE);
    	} else {
    		img.setVisibility(View.INVISIBLE);
    	}
        return convertView;
    }
    
    public LevelListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<ListItem>();
        selectedIndex = -1;
        // Loaded once here and applied to every row in getView.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/ardestine.ttf");
    }
}
