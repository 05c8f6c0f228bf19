/*
 * Shows the details of one hotel room or facility as a list of images under a header with its
 * name, type name, descriptions, icon and, for facilities, phone numbers. The factory methods put
 * the item's JSON into the fragment arguments under a "room" or "facility" key. onCreate hands
 * that JSON to FetchModulesDependFromTask, whose completion calls setItem. The screen is filled by
 * refreshContentWithNewSettings, which runs from setItem or onCreateView, whichever happens once
 * both the content view and the item exist.
 */
package com.callavio.hotelclient.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.callavio.hotelclient.adapter.ImageItemDetailAdapter;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.coredata.task.FetchModulesDependFromTask;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemTyped;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.widgets.DetailsShortDescriptionView;
import com.callavio.widgets.ExpandableTextView;

import java.util.ArrayList;
import java.util.List;

public class RoomsDetailsFragment extends BaseItemDetailFragment {


	private View mContent;
	private boolean mTypeNameAllowed;
	private int mSmallIconMaxSize = 0;
	private View vHeader;
	private boolean isThisFacility;


	/**
	 * Reads the module type from the bundle to decide whether the JSON comes from the "room" or
	 * the "facility" key, and any other type throws. A null bundle gives a room-type instance with
	 * null JSON, module id -1, type name disallowed and an empty language list.
	 */
	public static RoomsDetailsFragment newInstance(Bundle args) {
		RoomsDetailsFragment f;
		if (args != null) {
			int moduleTypeId = args.getInt("moduleTypeId");
			boolean typeNameAllowed = args.getBoolean("type_name_allowed", true);
			ArrayList<String> langs = args.getStringArrayList("module_languages");
			String strJson;
			switch (moduleTypeId) {
			case HotelModule.TYPE_ID_ROOMS: // room
				strJson = args.getString("room");
				break;

			case HotelModule.TYPE_ID_FACILITIES: // facility
				strJson = args.getString("facility");
				break;

			default:
				throw new IllegalArgumentException("Requested module typeId is not supported by detail fragment. Must be room or facility");
			}

			f = newInstance(strJson, moduleTypeId, args.getLong("module_id"), typeNameAllowed, langs);
		} else {
			f = newInstance(null, HotelModule.TYPE_ID_ROOMS, -1L, false, new ArrayList<String>());
		}
		return f;
	}

	/**
	 * Stores the JSON under a key chosen by module type; onCreate later tells room from facility
	 * only by which key holds a non-null string.
	 */
	public static RoomsDetailsFragment newInstance(String strJson, int moduleTypeId, long moduleId, boolean typeNameAllowed, ArrayList<String> languages) {
		RoomsDetailsFragment f = new RoomsDetailsFragment();

		Bundle args = new Bundle();
		args.putBoolean("type_name_allowed", typeNameAllowed);
		args.putLong("module_id", moduleId);
		args.putStringArrayList("module_languages", languages);

		switch (moduleTypeId) {
		case HotelModule.TYPE_ID_ROOMS: // room
			args.putString("room", strJson);
			break;

		case HotelModule.TYPE_ID_FACILITIES: // facility
			args.putString("facility", strJson);
			break;

		default:
			throw new IllegalArgumentException("Requested module typeId is not supported by detail fragment. Must be room or facility");
		}

		f.setArguments(args);
		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSmallIconMaxSize = mActivity.getResources().getDimensionPixelSize(R.dimen.details_small_icon_max_size);

		mTypeNameAllowed = getArguments().getBoolean("type_name_allowed");

		// A missing room string makes this a facility, so the facility key is checked second.
		String strJson = getArguments().getString("room");
		isThisFacility = false;
		if (strJson == null) {
			strJson = getArguments().getString("facility");
			isThisFacility = true;
		}

		// With no JSON no task starts and the item stays null, so refreshing shows the "not
		// selected" hint instead of the list.
		if (strJson != null) {
			new FetchModulesDependFromTask(DataSource.getInstance(mActivity), strJson, new FetchModulesDependFromTask.OnFetchModulesDependFromListener() {
				@Override
				public void onPreExecute() {

				}

				@Override
				public void onComplete(ModuleItemBasic baseItem, List<HotelModule> result) {
					// Stores the loaded item and redraws only if the view already exists;
					// otherwise onCreateView draws it later.
					setItem(baseItem, result);
				}

				@Override
				public void onCancelled(ModuleItemBasic baseItem, List<HotelModule> result) {

				}
			}).execute(getArguments().getLong("module_id"), isThisFacility ? 3L : 2L);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The content view is inflated once and kept. When the view is recreated, it must first be
		// detached from any old parent, because a view cannot be added to a second parent.
		if (mContent == null) {
			mContent = inflater.inflate(R.layout.fragment_room_detail, container, false);
		} else if (mContent.getParent() != null) {
			ViewGroup vg = (ViewGroup) mContent.getParent();
			vg.removeView(mContent);
		}

		// The item may still be loading here; in that case setItem draws the content when the task
		// completes.
		if (getBaseItem() != null) {
			refreshContentWithNewSettings();
		}

		return mContent;
	}

	@Override
	protected void setItem(ModuleItemBasic baseItem, List<HotelModule> result) {
		super.setItem(baseItem, result);
		if (mContent != null) {
			refreshContentWithNewSettings();
		}
	}

	public ModuleItemBasic getRoomOrFacility() {
		return getBaseItem();
	}

	/**
	 * Two items match when both are null or when both exist and have equal ids.
	 */
	public boolean isSameRoomOrFacility(ModuleItemBasic item) {
		if ((item == null && getBaseItem() == null) || (item != null && getBaseItem() != null && item.getId() == getBaseItem().getId())) return true;
		return false;
	}

	/**
	 *
	 * @return true if content is now on screen
	 */
	@Override
	public boolean refreshContentWithNewSettings() {
		// Nothing can be drawn before onCreateView has inflated the content, so false is returned
		// in that case.
		if (mContent != null) {
			ListView list = (ListView) mContent.findViewById(android.R.id.list);
			TextView noData = (TextView) mContent.findViewById(R.id.room_not_selected);

			if (mActivity != null && mActivity.getAppSettings() != null && getBaseItem() != null) {
				int langId = mActivity.getAppSettings().getLanguageId();
				// The language has to be set before the translated fields are read below.
				getBaseItem().setLanguage(langId);

				// The adapter is removed before the header is swapped, since older ListView
				// versions accept addHeaderView only while no adapter is set.
				list.setAdapter(null);
				if (vHeader != null) {
					list.removeHeaderView(vHeader);
				}

				// The header is inflated once and reused across refreshes, unless it was reset to
				// null for an unsupported item type.
				if (vHeader == null) {
					vHeader = LayoutInflater.from(mActivity).inflate(R.layout.room_detail_header, list, false);
				}

				TextView txtName = (TextView) vHeader.findViewById(R.id.room_name);
				TextView txtRTN = (TextView) vHeader.findViewById(R.id.room_type_name);
				DetailsShortDescriptionView vShortDescr = (DetailsShortDescriptionView) vHeader.findViewById(R.id.room_short_description);
				ExpandableTextView txtDescr = (ExpandableTextView) vHeader.findViewById(R.id.room_description);
				// external phone
				View extPhoneContainer = vHeader.findViewById(R.id.room_phone_ext_container);
				// internal phone
				View intPhoneContainer = vHeader.findViewById(R.id.room_phone_int_container);

				if (getBaseItem() instanceof ModuleItemRoom) {
					ModuleItemRoom room = (ModuleItemRoom) getBaseItem();
					room.setLanguage(mActivity.getAppSettings().getLanguageId());
					LanguageItemTyped translatedLang = ((LanguageItemTyped)room.getUsedLanguageable());
					// With no translation for the chosen language, the hint replaces the list and
					// the header stays detached.
					if (translatedLang == null) {
						noData.setHint(R.string.rooms_room_not_selected);
						noData.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						setBlank(true);
						return false;
					}
					txtName.setText(translatedLang.getName());
					txtRTN.setText(translatedLang.getTypeName());
					// The type name is shown only when allowed and non-empty and when it differs
					// from the name, ignoring case; for example, name "Suite" with type "suite"
					// hides it.
					txtRTN.setVisibility(mTypeNameAllowed ?
							(!TextUtils.isEmpty(translatedLang.getTypeName()) && !translatedLang.getName().equalsIgnoreCase(translatedLang.getTypeName())
								? View.VISIBLE : View.GONE) : View.GONE);
					vShortDescr.setText(translatedLang.getShortDescription());
					vShortDescr.loadIcon(DataSource.getInstance(mActivity).getImageLoader(), room.getIconSmall());
					txtDescr.setText(translatedLang.getDescription());
					// Only a null description hides the view, so an empty string still leaves it
					// visible.
					txtDescr.setVisibility(translatedLang.getDescription() != null ? View.VISIBLE : View.GONE);

					// hide phone numbers
					extPhoneContainer.setVisibility(View.GONE);
					intPhoneContainer.setVisibility(View.GONE);
				} else if (getBaseItem() instanceof ModuleItemFacility) {
					ModuleItemFacility facility = (ModuleItemFacility) getBaseItem();
					facility.setLanguage(mActivity.getAppSettings().getLanguageId());
					LanguageItemTyped translatedLang = ((LanguageItemTyped)facility.getUsedLanguageable());
					if (translatedLang == null) {
						noData.setHint(R.string.facility_room_not_selected);
						noData.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						setBlank(true);
						return false;
					}
					txtName.setText(translatedLang.getName());
					txtRTN.setText(translatedLang.getTypeName());
					txtRTN.setVisibility(mTypeNameAllowed ?
							(!TextUtils.isEmpty(translatedLang.getTypeName()) && !translatedLang.getName().equalsIgnoreCase(translatedLang.getTypeName())
								? View.VISIBLE : View.GONE) : View.GONE);
					vShortDescr.setText(translatedLang.getShortDescription());
					vShortDescr.loadIcon(DataSource.getInstance(mActivity).getImageLoader(), facility.getIconSmall());
					txtDescr.setText(translatedLang.getDescription());
					txtDescr.setVisibility(translatedLang.getDescription() != null ? View.VISIBLE : View.GONE);
					// external number
					if (facility.getPhoneNumber() != null && facility.getPhoneNumber().isValid()) {
						TextView txtPhone = (TextView) extPhoneContainer.findViewById(R.id.item_detail_phone);
						View badge = extPhoneContainer.findViewById(R.id.item_detail_phone_badge);
						txtPhone.setText(facility.getPhoneNumber().number);
						txtPhone.setOnClickListener(mContactsClickListener);
						badge.setVisibility(facility.getPhoneNumber().isCallable ? View.VISIBLE : View.INVISIBLE);
						badge.setOnClickListener(mContactsClickListener);
					} else {
						extPhoneContainer.setVisibility(View.GONE);
					}
					// internal number
					((TextView) intPhoneContainer.findViewById(R.id.room_phone_int)).setText(facility.getPhoneNumberInternal());
					// The internal number row is hidden when the number is null or empty.
					intPhoneContainer.setVisibility(TextUtils.isEmpty(facility.getPhoneNumberInternal()) ? View.GONE : View.VISIBLE);

					// entire phone container
					if (extPhoneContainer.getVisibility() == View.GONE && intPhoneContainer.getVisibility() == View.GONE) {
						((TableLayout) extPhoneContainer.getParent()).setVisibility(View.GONE);
					}
				} else {
					// An item that is neither room nor facility gets no header.
					vHeader = null;
				}

				list.setAdapter(null);
				list.addHeaderView(vHeader);

				// Images stay null for an item that is neither room nor facility, and the adapter
				// receives them as they are.
				List<ImageAsset> images = null;
				if (getBaseItem() instanceof ModuleItemRoom) {
					images = ((ModuleItemRoom) getBaseItem()).getImages();
				} else if (getBaseItem() instanceof ModuleItemFacility) {
					images = ((ModuleItemFacility) getBaseItem()).getImages();
				}

				list.setAdapter(new ImageItemDetailAdapter(mActivity, R.layout.room_image_item, images, DataSource.getInstance(mActivity).getImageLoader()));

				// Reaching this point means the header and images are in place, so the list
				// replaces the hint.
				noData.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				setBlank(false);
				return true;
			} else {
				// This branch runs when the activity, its settings or the item is missing. A null
				// item fails the instanceof check, so it gets the facility hint.
				noData.setHint(getBaseItem() instanceof ModuleItemRoom ? R.string.rooms_room_not_selected : R.string.facility_room_not_selected);
				noData.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
				setBlank(true);
			}
		}
		return false;
	}

	@Override
	protected String getItemToShareAsJSON() {
		if (getBaseItem() != null) {
			if (getBaseItem() instanceof ModuleItemRoom) {
				return ((ModuleItemRoom) getBaseItem()).toJson();
			} else if (getBaseItem() instanceof ModuleItemFacility) {
				return ((ModuleItemFacility) getBaseItem()).toJson();
			}
		}

		return null;
	}

	@Override
	protected long getModuleTypeId() {
		// The type follows the flag set in onCreate, so it reads as rooms until onCreate has run.
		return isThisFacility ? HotelModule.TYPE_ID_FACILITIES : HotelModule.TYPE_ID_ROOMS;
	}
}
