/*
 * Shows one offer in detail. The offer arrives as a JSON string in the fragment arguments;
 * onCreate hands it to a FetchModulesDependFromTask, and the task's completion callback passes the
 * parsed item to setItem. setItem and onCreateView can run in either order, because each one calls
 * refreshContentWithNewSettings only when the other's part (the offer or the inflated view) is
 * already present. The refresh picks the offer text for the current app language, builds a list
 * header with the name, descriptions and contacts, and lists the offer images below it. If the
 * offer has no text in that language, it shows a placeholder hint instead.
 */
package com.callavio.hotelclient.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.callavio.hotelclient.adapter.ImageItemDetailAdapter;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.coredata.task.FetchModulesDependFromTask;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemOffer;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.widgets.DetailsShortDescriptionView;
import com.callavio.widgets.ExpandableTextView;

import java.util.ArrayList;
import java.util.List;

public class OffersDetailsFragment extends BaseItemDetailFragment {
	/**
	 * Null until the fetch task completes; the display, sharing and comparison methods all check
	 * it first.
	 */
	private ModuleItemOffer mOffer;
	private View mContent;
	/**
	 * Inflated once on the first successful refresh and reused; each later refresh detaches it
	 * from the list before binding new values.
	 */
	private View vHeader;
	
	private int mSmallIconMaxSize = 0;

	/**
	 * Unpacks a bundle into the typed factory. A null bundle yields an offers fragment with no
	 * offer JSON and module id -1, so onCreate starts no fetch.
	 */
	public static OffersDetailsFragment newInstance(Bundle args) {
		OffersDetailsFragment f;
		if (args != null){
			ArrayList<String> moduleLanguages= args.getStringArrayList("module_languages");
			String strJson = args.getString("offer");
			f = newInstance(strJson, args.getLong("module_type_id"), args.getLong("module_id"), moduleLanguages);
		}else{
			f = newInstance(null, HotelModule.TYPE_ID_OFFERS, -1L, new ArrayList<String>());
		}
		return f;
	}

	/**
	 * Only the offers module type is accepted; any other type id throws IllegalArgumentException
	 * before a fragment is returned. The JSON, module id and language list go into the arguments,
	 * which onCreate reads back.
	 */
	public static OffersDetailsFragment newInstance(String strJsonOffer, long moduleTypeId, long moduleId, ArrayList<String> languagesList){
		OffersDetailsFragment f = new OffersDetailsFragment();
		
		//store parameters in fragment's arguments:
		Bundle args = new Bundle();
		if (moduleTypeId == HotelModule.TYPE_ID_OFFERS){
			args.putString("offer", strJsonOffer);
		}else
			throw new IllegalArgumentException("Requested module typeId is not supported by detail fragment. Must be OFFER");
		
		args.putLong("moduleId", moduleId);
		args.putStringArrayList("module_languages", languagesList);		
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSmallIconMaxSize = mActivity.getResources().getDimensionPixelSize(R.dimen.details_small_icon_max_size);
        String strJson = getArguments().getString("offer");
        // Without offer JSON no task is started, so mOffer stays null and the content is never
        // filled.
        if (strJson != null){
        FetchModulesDependFromTask fetchTask = new FetchModulesDependFromTask(DataSource.getInstance(mActivity), strJson, new FetchModulesDependFromTask.OnFetchModulesDependFromListener() {
			@Override
			public void onComplete(ModuleItemBasic item, List<HotelModule> modulesDependFromList) {
				// Runs when the task finishes; setItem stores the parsed item and refreshes the
				// view if it already exists.
				OffersDetailsFragment.this.setItem(item, modulesDependFromList);
			}
			
			@Override
			public void onCancelled(ModuleItemBasic item, List<HotelModule> modulesDependFromList) {}

			@Override
			public void onPreExecute() {
			}
		});
        // Read under the same key that the typed factory writes.
        long moduleId = getArguments().getLong("moduleId");
        fetchTask.execute(moduleId, 7L);
        }
        
	}


	@Override
	protected void setItem(ModuleItemBasic item, List<HotelModule> modulesDependFromList) {
		super.setItem(item, modulesDependFromList);
		// The cast assumes the delivered item is a ModuleItemOffer; any other type raises
		// ClassCastException here.
		mOffer = (ModuleItemOffer) item;
		// If the view does not exist yet, onCreateView performs the refresh once it is created.
		if (mContent != null)
			refreshContentWithNewSettings();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation. It must be detached from any old
		// parent, because Android refuses to add a view that already has a parent.
		if (mContent == null)
			mContent = inflater.inflate(R.layout.fragment_room_detail, container, false);
		else if (mContent.getParent() != null)
			((ViewGroup)mContent.getParent()).removeView(mContent);
		// Covers the case where the fetch finished before the view was created or recreated.
		if (mOffer != null){
			refreshContentWithNewSettings();
		}
		return mContent;
	}



	public ModuleItemOffer getOffer() {
		return mOffer;
	}

	/**
	 * Returns true only when a translated offer was bound. It returns false when the view, the
	 * settings or the offer is missing, or when the offer has no text in the current language.
	 */
	@Override
	public boolean refreshContentWithNewSettings() {
		boolean result = false;
		if (mContent != null){
		ListView list = ((ListView)mContent.findViewById(android.R.id.list));
		TextView noData = (TextView)mContent.findViewById(R.id.room_not_selected);
		if (mActivity != null && mActivity.getAppSettings() != null && mOffer != null){
		int langId = mActivity.getAppSettings().getLanguageId();
		// setLanguage chooses which translation getUsedLanguageable returns; a null result means
		// the offer has no text for this language.
		mOffer.setLanguage(langId);
		LanguageItemDescription tLang = (LanguageItemDescription)mOffer.getUsedLanguageable();
		if (tLang == null){
			noData.setHint(R.string.offers_room_not_selected);
			noData.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			setBlank(true);
		}else{
		// The adapter is cleared before the header is removed and re-added, because ListView on
		// older platform versions accepts addHeaderView only while no adapter is set.
		list.setAdapter(null);
		if (vHeader != null)
			list.removeHeaderView(vHeader);
		if (vHeader == null)
		vHeader = LayoutInflater.from(mActivity).inflate(R.layout.offer_detail_header, list, false);
			DetailsShortDescriptionView vShortDescr = (DetailsShortDescriptionView)vHeader.findViewById(R.id.offer_short_description);
			ExpandableTextView txtDescr = (ExpandableTextView)vHeader.findViewById(R.id.offer_description);
			View vWebContainer = vHeader.findViewById(R.id.offer_web_container);
			TextView txtWeb = (TextView)vHeader.findViewById(R.id.item_detail_web);
			View vMailContainer = vHeader.findViewById(R.id.offer_email_container);
			TextView txtMail = (TextView)vHeader.findViewById(R.id.item_detail_email);
			View vPhoneContainer = vHeader.findViewById(R.id.offer_phone_container);
			View vPhoneBadge = vHeader.findViewById(R.id.item_detail_phone_badge);
			TextView txtPhone = (TextView)vHeader.findViewById(R.id.item_detail_phone);
			
			// All phone, email and web badges share mContactsClickListener.
			vPhoneBadge.setOnClickListener(mContactsClickListener);
			txtPhone.setOnClickListener(mContactsClickListener);
			vHeader.findViewById(R.id.item_detail_email_badge).setOnClickListener(mContactsClickListener);
			vHeader.findViewById(R.id.item_detail_web_badge).setOnClickListener(mContactsClickListener);
			
			
			
			((TextView)vHeader.findViewById(R.id.offer_name)).setText(tLang.getName());
			vShortDescr.setText(tLang.getShortDescription());
			vShortDescr.loadIcon(DataSource.getInstance(mActivity).getImageLoader(), mOffer.getIconSmall());
			txtDescr.setText(tLang.getDescription());
			// A null or empty full description hides the expandable text entirely.
			txtDescr.setVisibility(TextUtils.isEmpty(tLang.getDescription())?View.GONE:View.VISIBLE);
			
			txtWeb.setText(mOffer.getWebsite());
			vWebContainer.setVisibility(TextUtils.isEmpty(mOffer.getWebsite())?View.GONE:View.VISIBLE);
			txtMail.setText(mOffer.getEmail());
			vMailContainer.setVisibility(TextUtils.isEmpty(mOffer.getEmail())?View.GONE:View.VISIBLE);
			
			// The phone row shows only for a non-null, valid number. The call badge is then made
			// INVISIBLE rather than GONE when the number is not callable, so the row keeps its
			// layout.
			vPhoneContainer.setVisibility(mOffer.getPhoneNumber() != null && mOffer.getPhoneNumber().isValid()?View.VISIBLE:View.GONE);
			if (vPhoneContainer.getVisibility() == View.VISIBLE){
				vPhoneBadge.setVisibility(mOffer.getPhoneNumber().isCallable?View.VISIBLE:View.INVISIBLE);
				txtPhone.setText(mOffer.getPhoneNumber().number);
			}
			
			list.setAdapter(null);
			list.addHeaderView(vHeader);
			// Images become list rows below the header, each loaded through the shared image
			// loader.
			list.setAdapter(new ImageItemDetailAdapter(mActivity, R.layout.room_image_item, mOffer.getImages(), DataSource.getInstance(mActivity).getImageLoader()));
			noData.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			setBlank(false);
			result = true;
		}
		}else{
			// Same placeholder as the untranslated case, used when the settings or the offer are
			// not available yet.
			noData.setHint(R.string.offers_room_not_selected);
			noData.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			setBlank(true);
		}
		}
		return result;
	}
	
	@Override
	protected long getModuleTypeId() {
		return HotelModule.TYPE_ID_OFFERS;
	}

	@Override
	protected String getItemToShareAsJSON() {
		return mOffer != null?mOffer.toJson():null;
	}

	/**
	 * Two nulls count as the same offer, and one null as different. Otherwise both the offer ids
	 * and the ids of their selected translations must match. A missing translation makes
	 * getUsedLanguageable().getId() throw; the exception is caught and treated as different.
	 * Example: offer 12 with translation 3 against offer 12 with translation 4 gives false.
	 */
	public boolean isSameOffer(ModuleItemOffer moduleItemOffer) {
		boolean same = moduleItemOffer == null && mOffer == null;
		if (!same && (moduleItemOffer == null || mOffer == null))
			same = false;
		else if (!same){
			try{ same = moduleItemOffer.getId() == mOffer.getId() && moduleItemOffer.getUsedLanguageable().getId() == mOffer.getUsedLanguageable().getId();
			}catch(NullPointerException e){
				same = false;
			}
		}
		return same;
	}
	


}
