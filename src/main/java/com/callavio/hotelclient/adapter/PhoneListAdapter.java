/*
 * Lists phone entries with a name, number, optional short description and call icon. One shared
 * click listener serves every row's icon. It reads the PhoneNumber stored in the icon's tag and
 * forwards the number to the OnPhoneAdapterListener only when the number is valid and callable.
 * getView decides on each bind whether the icon is clickable and how it is drawn, so a recycled
 * row does not keep a previous row's call action. Entries lacking a number or a language entry
 * fall back to a placeholder row with no description and a disabled icon.
 */
package com.callavio.hotelclient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.ModuleItemPhone;
import com.callavio.hotelclient.model.PhoneNumber;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.List;

public class PhoneListAdapter extends ArrayAdapter<ModuleItemPhone> {
	
	public interface OnPhoneAdapterListener {
		
		/**
		 * Receives the raw number string of a valid, callable entry after its icon is tapped.
		 */
		void onCall(String phoneNumber);
	}

	private LayoutInflater inflater;
	private int layoutResId;
	private OnPhoneAdapterListener listener;
	
	public PhoneListAdapter(Context context, int itemLayoutResourceId, List<ModuleItemPhone> numbers, OnPhoneAdapterListener l) {
		super(context, itemLayoutResourceId, numbers);
		layoutResId = itemLayoutResourceId;
		inflater = LayoutInflater.from(context);
		listener = l;
	}
	
    /**
     * Shared by all rows; a row's own data reaches it only through the icon's tag, which getView
     * sets for each bound number.
     */
    private View.OnClickListener callIconClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps on icons whose tag is not a PhoneNumber.
				if(v.getTag() != null && v.getTag() instanceof PhoneNumber) {
					PhoneNumber number= (PhoneNumber) v.getTag();
					// Both conditions are required; an invalid or non-callable number is not
					// logged and triggers no call.
					if(number.isValid() && number.isCallable) {
						AppUtils.logInfo("call on number - " + number.number);
						if(listener != null)
							listener.onCall(number.number);
					}
				}
			}
	};
    
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder;
		if (row == null) {			
			row = inflater.inflate(layoutResId, parent, false);
			holder = new ItemHolder(row);			
			row.setTag(holder);
			// Attached on inflation, but the binding below sets or clears it again for each item.
			holder.getIcon().setOnClickListener(callIconClickListener);
		} else {
			holder = (ItemHolder) row.getTag();
		}

		PhoneNumber number = getItem(position).getPhoneNumber();
		LanguageItemDescription lng = getItem(position).getUsedLanguageable();
		
    	if (number != null && lng != null) {
    		holder.getName().setText(lng.getName());
    		holder.getNumber().setText(number.number);
    		
    		// set short description
    		holder.getDescription().setText(lng.getShortDescription());
    		// GONE removes the empty description line so the row collapses to name and number.
    		holder.getDescription().setVisibility(TextUtils.isEmpty(lng.getShortDescription()) ? View.GONE : View.VISIBLE);
    		
    		// Background level 1 draws the icon as callable and 0 as disabled; the listener is set
    		// or cleared to match.
    		holder.getIcon().getBackground().setLevel(number.isCallable ? 1 : 0);
    		holder.getIcon().setOnClickListener(number.isCallable ? callIconClickListener : null);
    		holder.getIcon().setTag(number);
    		
    	} else {
    		// default view
    		holder.getName().setText(lng != null ? lng.getName() : "Oops... [null]");
    		holder.getNumber().setText(number != null ? number.number : "Oops... [null]");
    		
    		holder.getDescription().setVisibility(View.GONE);
    		holder.getIcon().getBackground().setLevel(0);
    		// Clearing the listener matters because a recycled row may carry a callable number's
    		// listener and tag from its previous item.
    		holder.getIcon().setOnClickListener(null);
    	}
    	    	
		return row;
	}
	
	private class ItemHolder	 {
		private View base;
		private TextView name;
		private TextView number;
		private View icon;
		private TextView description;
		
		public ItemHolder(View view) {
			base = view;
		}
		
		public TextView getName() {
			if(name == null) {
				name = (TextView)base.findViewById(R.id.phones_name);
			}
			return name;
		}

		public TextView getNumber() {
			if(number == null) {
				number = (TextView)base.findViewById(R.id.phones_number);
			}
			return number;
		}
		
		public TextView getDescription() {
			if(description == null) {
				description = (TextView)base.findViewById(R.id.phones_description);
			}
			return description;
		}
		
		private View getIcon() {
			if(icon == null) {
				icon = base.findViewById(R.id.phones_icon);
			}
			return icon;
		}
	}
}
