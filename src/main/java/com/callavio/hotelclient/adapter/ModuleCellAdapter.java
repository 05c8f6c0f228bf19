/*
 * Binds hotel modules to ModuleItemViewEx cells of one fixed size, as used for one homescreen
 * page. Each bind sets the module on the cell and starts loading its small icon through the data
 * source's image loader. It then fills the caption from the module's language entry, choosing one
 * when none is already attached. The icon-size limit and text margin come from dimension
 * resources, rounded to whole pixels once at construction.
 */
package com.callavio.hotelclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemBasic;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.Size;
import com.callavio.widgets.ModuleItemViewEx;

import java.util.List;

public class ModuleCellAdapter extends ArrayAdapter<HotelModule> {

	private LayoutInflater mInflater = null;
	private DataSource mDataSource = null;
	private Size mItemSize;
	private int maxIconSize;
	private int textTopMargin;
	private int langId;
	
	public ModuleCellAdapter(Context context, DataSource dataSource, Size itemSize, int langId, List<HotelModule> data) {
		super(context, R.layout.cell_module, data);
		mInflater = LayoutInflater.from(context);
		mDataSource = dataSource;
		mItemSize = itemSize;
		this.langId = langId;
		
		maxIconSize = Math.round( context.getResources().getDimension(
				R.dimen.module_item_max_icon_size));
		textTopMargin = Math.round( context.getResources().getDimension(
				R.dimen.module_item_text_top_margin));
	}

	@Override
	public long getItemId(int position) {
		// Item ids are module ids, so click listeners receive the module's id instead of its
		// position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are cast straight to ModuleItemViewEx, so this adapter must only be given
		// views it created itself.
		ModuleItemViewEx row = (ModuleItemViewEx) convertView;
		if (row == null) {
			// create new item view
			row = new ModuleItemViewEx(getContext(), mItemSize.width, mItemSize.height, maxIconSize, textTopMargin);
		}

		HotelModule item = getItem(position);
		row.setModule(item);
		
		mDataSource.getImageLoader().loadImage(item.getIconSmall(), row
				.getIcon(), row.getIconSize(), row.getProgress(), true);

		// A language entry already attached to the module wins; only otherwise is one picked by
		// the preferred language id.
		LanguageItemBasic languageable =  item.getUsedLanguageable();
    	if(languageable == null)
    		languageable = selectLanguageable(item.getLanguages(), langId);

    	if (languageable != null) {
    		row.getText().setVisibility(View.VISIBLE);
    		row.getText().setText(languageable.getName());
    		row.setModuleName(languageable.getName());
    	} else {
    		// INVISIBLE, not GONE, keeps the caption's space so the cell layout doesn't shift.
    		row.getText().setVisibility(View.INVISIBLE);
    		row.setModuleName("");
    	}

		return row;
	}

	/**
	 * Looks for the requested id, then id 1, then takes the first entry. Since the loops don't
	 * stop on a match, the last entry with a matching id is used. Example: ids 2 and 3 with langId
	 * 5 find neither 5 nor 1, so the entry with id 2 is returned.
	 */
	private LanguageItemBasic selectLanguageable(List<LanguageItemBasic> langItems, int langId) {
    	LanguageItemBasic languageable = null;
		for(LanguageItemBasic l : langItems)
    		if(l.getId() == langId)
    			languageable = l;
    	if(languageable == null)
    		for(LanguageItemBasic l : langItems)
    			if(l.getId() == 1) //fallback language id
    				languageable = l;
    	if(languageable == null) //otherwise take the first one
    		languageable = langItems.get(0);
		return languageable;
	}
}
