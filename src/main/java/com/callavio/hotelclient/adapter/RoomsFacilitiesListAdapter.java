/*
 * Lists rooms and facilities with a name, short description and small icon per row. In multi-pane
 * mode it marks the selected row with a pointer view and a highlighted background. Both item types
 * are handled the same way: their icon and attached language entry are read, and a missing entry
 * switches the row to a "not translated" state with no icon loaded. Icons are loaded through the
 * DataSource instance's image loader at a size given by a dimension resource. The selection index
 * is drawn only in multi-pane mode, and setSelection redraws the list at once.
 */
package com.callavio.hotelclient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.LanguageItemTyped;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.Size;

import java.util.List;

public class RoomsFacilitiesListAdapter extends ArrayAdapter<ModuleItemBasic> {

	private LayoutInflater inflater;
	private int layoutResId;
	private Size mIconSize;
	
	/**
	 * -1 means no row is selected.
	 */
	private int mSelection = -1;
	private boolean isMultiPane = false;

	public RoomsFacilitiesListAdapter(Context context, int itemLayoutResourceId, List<ModuleItemBasic> objects, boolean multiPane) {
		super(context, itemLayoutResourceId, objects);
		layoutResId = itemLayoutResourceId;
		inflater = LayoutInflater.from(context);
		isMultiPane = multiPane;
		
		// The icon size in pixels is read once from resources and reused for every load.
		mIconSize = new Size(context.getResources().getDimensionPixelSize(R.dimen.list_small_icon_size));
	}
	
	/**
	 * Has a visible effect only when the adapter was built in multi-pane mode.
	 */
	public void setSelection(int index) {
		mSelection = index;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder;
		if (row == null) {			
			row = inflater.inflate(layoutResId, parent, false);
			holder = new ItemHolder(row);			
			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}
		
		ImageAsset icon;
		
		ModuleItemBasic item = getItem(position);
		boolean notTranslated = false;
		// Items must be one of the two types below; any other ModuleItemBasic throws, so a mixed
		// list fails while rendering rather than when the adapter is built.
		if(item instanceof ModuleItemRoom) {
			ModuleItemRoom itemRoom = (ModuleItemRoom) item;
			icon = itemRoom.getIconSmall();
			// The cast assumes the attached language entry is a LanguageItemTyped; only its name
			// and short description are used.
			LanguageItemTyped translatedLang = (LanguageItemTyped) itemRoom.getUsedLanguageable();
			if(translatedLang != null) {
				holder.getName().setText(translatedLang.getName());
	    		holder.getDescription().setText(translatedLang.getShortDescription());
	    		holder.getDescription().setVisibility(TextUtils.isEmpty(translatedLang.getShortDescription()) ? View.GONE : View.VISIBLE);
			} else {
				notTranslated = true;
			}
		} else if(item instanceof ModuleItemFacility) {
			ModuleItemFacility itemFacil = (ModuleItemFacility) item;
			icon = itemFacil.getIconSmall();
			LanguageItemTyped translatedLang = (LanguageItemTyped) itemFacil.getUsedLanguageable();
			if(translatedLang != null) {
				holder.getName().setText(translatedLang.getName());
	    		holder.getDescription().setText(translatedLang.getShortDescription());
	    		holder.getDescription().setVisibility(TextUtils.isEmpty(translatedLang.getShortDescription()) ? View.GONE : View.VISIBLE);
			} else {
				notTranslated = true;
			}
		} else {
			throw new IllegalArgumentException("This adapter can accept only ModuleItemRoom of ModuleItemFacility items");
		}
		
		// Untranslated rows hide the description and make the icon INVISIBLE, and the icon is not
		// loaded. Because of the VISIBLE reset in the other branch, a recycled untranslated row
		// does not keep its hidden icon.
		if (notTranslated) {
    		holder.getName().setText("not translated");
    		holder.getDescription().setVisibility(View.GONE);
    		holder.getIcon().setVisibility(View.INVISIBLE);
    	} else {
    		holder.getIcon().setVisibility(View.VISIBLE);
    		DataSource.getInstance(inflater.getContext()).getImageLoader().loadImage(icon, holder.getIcon(), new Size(mIconSize), holder.getIconProgress(), false);
    	}
		
    	if(isMultiPane) {
			// INVISIBLE keeps the pointer's space in multi-pane rows so unselected rows line up
			// with the selected one; single-pane mode uses GONE and frees that space.
			holder.getPointer().setVisibility( mSelection == position ? View.VISIBLE : View.INVISIBLE);
		} else {
			holder.getPointer().setVisibility(View.GONE);
		}
    	
    	// Level 1 highlights only the selected row in multi-pane mode; every other case resets to
    	// 0, which also clears a highlight left on a recycled row.
    	row.getBackground().setLevel( (isMultiPane && mSelection == position ) ? 1 : 0 );
    	
		return row;
	}
	
	/**
	 * Caches child views on first lookup; the name and description use the platform's text1 and
	 * text2 ids.
	 */
	private class ItemHolder	 {
		private View base;
		private TextView name;
		private TextView descr;
		private ImageView icon;
		private View pointer;
		private ProgressBar iconProgress;
		
		public ItemHolder(View view) {
			base = view;
		}
		
		public ImageView getIcon() {
			if(icon == null) {
				icon = (ImageView)base.findViewById(R.id.list_item_icon);
			}
			return icon;
		}
		
		
		public ProgressBar getIconProgress() {
			if(iconProgress == null) {
				iconProgress = (ProgressBar)base.findViewById(R.id.icon_loading_progress);
			}
			return iconProgress;
		}

		public TextView getName() {
			if(name == null) {
				name = (TextView)base.findViewById(android.R.id.text1);
			}
			return name;
		}
		
		public TextView getDescription() {
			if(descr == null) {
				descr = (TextView)base.findViewById(android.R.id.text2);
			}
			return descr;
		}
		
		public View getPointer() {
			if(pointer == null) {
				pointer = base.findViewById(R.id.list_item_pointer);
			}
			return pointer;
		}
		
	}
}
