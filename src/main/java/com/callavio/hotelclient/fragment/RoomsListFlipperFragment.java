/*
 * Shows the rooms or facilities of one module in a two-page sliding flipper. Page 0 lists type
 * names, and page 1 lists the items of one type. onResume registers the fragment as a data-source
 * delegate and requests the module's items. Those items arrive in onItemSelected, which keeps
 * rooms and facilities and calls refreshContentWithNewSettings to group them by type name in the
 * current language. onLoadPackageSucceeded finishes the activity when the module is deleted,
 * reloads on relevant updates, and regroups when the language list changes. mLastSelectedType
 * keeps the opened group across refreshes.
 */
package com.callavio.hotelclient.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callavio.hotelclient.adapter.RoomsFacilitiesListAdapter;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.widgets.SlidingViewFlipper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoomsListFlipperFragment extends BaseItemListFragment {

	/**
	 * Shown in place of the flipper when no loaded item has a type name.
	 */
	private View mNoData;

	private SlidingViewFlipper mFlipper;
	private ListView mTypesListView;
	private ListView mRoomsListView;
	/**
	 * One group per distinct type name, rebuilt on every refresh that has typed items.
	 */
	private List<RoomsFacilitiesGroup> mItemGroups;
	/**
	 * Passed with every item selection; false when only one group exists, true when there are
	 * several.
	 */
	private boolean mDisplayTypeNameAllowed = true;
	/**
	 * Type name of the group open on page 1, so a refresh can reopen it; null when a single-item
	 * group was opened directly.
	 */
	private String mLastSelectedType;

	/**
	 * Rooms and facilities from the last onItemSelected, kept so a language change can regroup
	 * them without reloading.
	 */
	private List<ModuleItemBasic> mItems;

	
	/**
	 * Inner class that links stated names of room types and all items that belong to them.
	 *
	 */
	private class RoomsFacilitiesGroup {
		
		private String itemType;
		private List<ModuleItemBasic> items;
		
		public RoomsFacilitiesGroup(String itemType) {
			super();
			this.itemType = itemType;
			
			items = new ArrayList<>();
		}
		
		public String getItemType() {
			return itemType;
		}

		public List<ModuleItemBasic> getItems() {
			return items;
		}

		/**
		 * Adds the item only when its binning type name equals this group's name, and ignores
		 * items of other classes, so offering every item to every group sorts each item into its
		 * own group.
		 */
		public void addItemWithFiltering(ModuleItemBasic item) {
			if (item instanceof ModuleItemRoom) {
				if (itemType.equals(((ModuleItemRoom) item).getTypeNameForBinning())) {
					items.add(item);
				}
			} else  if (item instanceof ModuleItemFacility) {
				if (itemType.equals(((ModuleItemFacility) item).getTypeNameForBinning())) {
					items.add(item);
				}
			}
		}
	}
	
	/**
	 * Creates the fragment from the module ID and module type ID stored in the given bundle.
	 */
	public static RoomsListFlipperFragment newInstance(Bundle args) {
		// Missing keys default to -1, which is passed on unchanged and accepted or rejected by the
		// type check below.
		return newInstance(args.getLong("module_id", -1l), args.getLong("module_type_id", -1l));
	}
	/**
	 * Creates the fragment for a rooms (2) or facilities (3) module.
	 */
	public static RoomsListFlipperFragment newInstance(long moduleId, long moduleTypeId) {
		RoomsListFlipperFragment fragment = null;
		// Any other type ID throws, so this method does not return null.
		if (moduleTypeId == HotelModule.TYPE_ID_ROOMS || moduleTypeId == HotelModule.TYPE_ID_FACILITIES) {
			fragment = new RoomsListFlipperFragment();
			Bundle args = new Bundle();
			args.putLong("module_id", moduleId);
			args.putLong("module_type_id", moduleTypeId);
			fragment.setArguments(args);
		} else {
			throw new IllegalArgumentException("Requested module type ID not supported. Must be rooms or facilities.");
		}
		return fragment;
	}

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; on reuse it is detached from any old
        // parent first, because a view that still has a parent cannot be added to the new
        // container.
        if (mContent == null) {
            mContent = inflater.inflate(R.layout.fragment_rooms_list_flipper, container, false);
        } else if (mContent.getParent() != null) {
            ((ViewGroup) mContent.getParent()).removeView(mContent);
        }

        mNoData = mContent.findViewById(R.id.rooms_list_empty);
        mFlipper = (SlidingViewFlipper) mContent.findViewById(R.id.rooms_list_flipper);
     
        mTypesListView = (ListView) mContent.findViewById(R.id.room_types_list);
        // A group with exactly one item is opened directly, skipping page 1 and clearing
        // mLastSelectedType; larger groups are remembered and shown on page 1 with animation.
        mTypesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RoomsFacilitiesGroup rGroup = ((ItemTypesAdapter)parent.getAdapter()).getItem(position);
				if (rGroup.getItems().size() == 1) {
					mLastSelectedType = null;
					mCallbacks.onTypedItemSelected(rGroup.getItems().get(0), mDisplayTypeNameAllowed);
				} else {
					mLastSelectedType = rGroup.getItemType();
					showRoomsForGroup(rGroup);
				}
			}
        });
        
        mRoomsListView = (ListView) mContent.findViewById(R.id.rooms_list);
        mRoomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped item goes straight to the host callbacks together with the type-name
				// flag.
				mCallbacks.onTypedItemSelected(((RoomsFacilitiesListAdapter)parent.getAdapter()).getItem(position), mDisplayTypeNameAllowed);
			}
        });
		
        return mContent;
    }
    
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts on the type page without animation; a later refresh may move to page 1.
		showTypes(false);
		
		mCallbacks.onFragmentCreated(this);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Any pending database select is aborted before the fragment registers as delegate and
		// starts a fresh select of its module's items.
		mDataSource.abortSelectingDataFromDB();
		mDataSource.addDelegate(this);
		mDataSource.selectItemsAsync(mModuleId, true);
		mActivity.updateLoadProgressVisibility();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// Undoes the addDelegate of onResume; the next resume registers again.
		mDataSource.removeDelegate(this);
	}
	
	
	/**
	 * Groups the loaded items by their type name in the current language
	 * and shows either the list of types or, if there is only one type, its items.
	 */
	@Override
	public void refreshContentWithNewSettings() {

		// Without an activity or settings the views are left unchanged.
		if (mActivity == null || mActivity.getAppSettings() == null) {
			return;
		}
		if (mItems != null) {
			int langId = mActivity.getAppSettings().getLanguageId();
			setLanguageId(langId);
				
			List<ModuleItemBasic> filteredItems = new ArrayList<>();
			// The set removes duplicate names, and its iteration order becomes the order of the
			// type list, which is not sorted.
			Set<String> roomTypes = new HashSet<>();
			// The language is set before the binning name is read. Items with no name are dropped:
			// five rooms, one without a name and the rest named A or B, give four filtered items
			// and two types.
			for (ModuleItemBasic room : mItems) {
				if (room instanceof ModuleItemRoom) {
					((ModuleItemRoom)room).setLanguage(langId);
					if (((ModuleItemRoom)room).getTypeNameForBinning() != null) {
						filteredItems.add(room);
						roomTypes.add(((ModuleItemRoom)room).getTypeNameForBinning());
					}
				} else if (room instanceof ModuleItemFacility) {
					((ModuleItemFacility)room).setLanguage(langId);
					if (((ModuleItemFacility)room).getTypeNameForBinning() != null) {
						filteredItems.add(room);
						roomTypes.add(((ModuleItemFacility)room).getTypeNameForBinning());
					}
				}
			}
			
			if (filteredItems.size() > 0) {
				mFlipper.setVisibility(View.VISIBLE);
				mNoData.setVisibility(View.GONE);
	
				mItemGroups = new ArrayList<>(roomTypes.size());
				for (String rType : roomTypes) {
					mItemGroups.add(new RoomsFacilitiesGroup(rType));
				}
				// Each item is offered to every group, costing items times groups checks.
				for (ModuleItemBasic room : filteredItems) {
					for (int i = 0; i < mItemGroups.size(); i++) {
						mItemGroups.get(i).addItemWithFiltering(room);
					}
				}
				// With several groups, the type list is shown and item selections may show the
				// type name.
				if (mItemGroups.size() > 1) {
					mDisplayTypeNameAllowed = true;
					mTypesListView.setAdapter(new ItemTypesAdapter(mActivity, R.layout.rooms_list_item, mItemGroups));
					mTypesListView.setVisibility(View.VISIBLE);
					
					// The remembered group is refilled with the fresh items. If its name is gone
					// and page 1 is showing, the flipper jumps back to the type list without
					// animation.
					if (mLastSelectedType != null) {
						RoomsFacilitiesGroup rGroup = null;
						for (RoomsFacilitiesGroup g : mItemGroups) {
							if (mLastSelectedType.equals(g.getItemType())) {
								rGroup = g;
								break;
							}
						}
						if (rGroup != null) {
							mRoomsListView.setAdapter(new RoomsFacilitiesListAdapter(mActivity, R.layout.extended_list_item, rGroup.getItems(), false));
							mRoomsListView.setVisibility(View.VISIBLE);
							
						} else { // This means that the type has disappeared from room type list. We just can work: go back or stay the same
							if (mFlipper.indexOfChild(mFlipper.getCurrentView()) > 0) {
								showTypes(false);
							}
						}
					}
	
				} else { // no need to show types list, if there is only one room type
					// With one group, the type list is skipped and its items appear directly on
					// page 1 without the type name.
					mDisplayTypeNameAllowed = false;
					mRoomsListView.setAdapter(new RoomsFacilitiesListAdapter(mActivity, R.layout.extended_list_item, mItemGroups.get(0).getItems(), false));
					mRoomsListView.setVisibility(View.VISIBLE);
					
					showRooms(false);
				}
			} else { 
				// No item with a type name: the flipper is hidden and the empty view is shown.
				mFlipper.setVisibility(View.GONE);
				mNoData.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	private void showRoomsForGroup(RoomsFacilitiesGroup rGroup) {
		// An empty group hides the item list but the flipper still slides to page 1.
		if (rGroup.getItems().size() > 0) {
			mRoomsListView.setAdapter(new RoomsFacilitiesListAdapter(mActivity, R.layout.extended_list_item, rGroup.getItems(), false));
			mRoomsListView.setVisibility(View.VISIBLE);
		} else {
			mRoomsListView.setVisibility(View.GONE);
		}
		showRooms(true);
	}
	
	
	/**
	 * Returns true only when page 1 is showing and there are several groups, sliding back to the
	 * types. With one group, page 1 is the only page used, so it returns false.
	 */
	public boolean moveBack() {
		boolean moved = true;
		if (mFlipper.indexOfChild(mFlipper.getCurrentView()) > 0 && mItemGroups.size() > 1) {
			showTypes(true);
		} else {
			moved = false;
		}
		return moved;
	}

	
	/**
	 * Page 0 holds the type list; the animated variant slides backward.
	 */
	private void showTypes(boolean withAnimation) {
		if (withAnimation) {
			mFlipper.showSpecificPrevious(0);
		} else {
			mFlipper.gotoSpecific(0);
		}
	}
		
	
	/**
	 * Page 1 holds the item list; the animated variant slides forward.
	 */
	private void showRooms(boolean withAnimation) {
		if (withAnimation) {
			mFlipper.showSpecificNext(1);
		} else {
			mFlipper.gotoSpecific(1);
		}
	}
	

	// ******************************************** Callbacks for data cache ********************************************** // 

	
	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		// Starts from the superclass decision, then checks each change map by the first key it
		// contains.
		boolean flNeedUpdate = super.onLoadPackageSucceeded(idMapsList, languageListChanged);

		boolean flDeleted = false;
		// Module keys compare their first element with this module's ID. Item keys compare their
		// second element with the module type ID, so any item change of the same module type
		// triggers a reload. A missing or short array throws inside the try and that map is
		// skipped.
		for (Map<String, long[]> map : idMapsList) {
			if (map.containsKey("mod_del")) {
				try {
					if (map.get("mod_del")[0] == mModuleId) {
						AppUtils.logInfo("Callback for data load: this module was deleted - " + mModuleId);
						flDeleted = true;
					}
				} catch (Exception e) {}
			} else if (map.containsKey("mod_upd")) {
				try {
					if (map.get("mod_upd")[0] == mModuleId) {
						AppUtils.logInfo("Callback for data load: this module was updated - " + mModuleId);
						flNeedUpdate = true;
					}
				} catch (Exception e) {}
			} else if (map.containsKey("item_del") || map.containsKey("item_upd")) {
				try {
					long[] ids = map.containsKey("item_del") ? map.get("item_del") : map.get("item_upd");
					if (ids[1] == mModuleTypeId) {
						AppUtils.logInfo("Callback for data load: this item was deleted or updated - " 
								+ "typeId=" + ids[1] +  ";  itemId=" + ids[0]);
						flNeedUpdate = true;
					}
				} catch (Exception e) {}
			}
		}
		
		// Deletion wins over updates and finishes the activity. Otherwise a reload is requested,
		// or, for a language-list change alone, the loaded items are regrouped.
		if (flDeleted) {
			mActivity.finish();
		} else if (flNeedUpdate) {
			mDataSource.selectItemsAsync(mModuleId, true);
		} else if (languageListChanged) {
			AppUtils.logDebug(this.getClass().getSimpleName() + " - refresh content because contene language list was changed. New langId=" + mActivity.getAppSettings().getLanguageId());
			refreshContentWithNewSettings();
		}
		
		return flNeedUpdate;
	}
	

	@Override
	public void onItemSelected(List<ModuleItemBasic> items,
			List<HotelModule> modulesDependFrom) {
		super.onItemSelected(items, modulesDependFrom);
		// A null list leaves the previous items in place. Otherwise only rooms and facilities are
		// kept and regrouped.
		if (items != null) {
			mItems = new ArrayList<>();
			for (ModuleItemBasic item : items) {
				if (item instanceof ModuleItemRoom || item instanceof ModuleItemFacility) {
					mItems.add(item);
				}
			}
			refreshContentWithNewSettings();
		}
	}
	
	
	/**
	 * Lists groups by their type name, hiding the row's pointer view.
	 */
	private class ItemTypesAdapter extends ArrayAdapter<RoomsFacilitiesGroup> {
		private int layoutResId;
		private LayoutInflater inflater;
		public ItemTypesAdapter(Context context, int itemLayoutResourceId,
				List<RoomsFacilitiesGroup> objects) {
			super(context, itemLayoutResourceId, objects);
			
			layoutResId = itemLayoutResourceId;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
	        ItemHolder holder = null;

	        // New rows get a holder stored as their tag; reused rows take it back from the tag.
	        if(row == null)
	        {
	            row = inflater.inflate(layoutResId, parent, false);
	            holder = new ItemHolder(row);
	            row.setTag(holder);
	        }
	        else
	        {
	            holder = (ItemHolder)row.getTag();
	        }

	        RoomsFacilitiesGroup grp = getItem(position);
	        holder.getName().setText(grp.getItemType());
	        holder.getPointer().setVisibility(View.GONE);

	        return row;
		}

	    /**
	     * Looks up each row view on first use and then keeps it, so findViewById runs once per
	     * row.
	     */
	    private class ItemHolder {
	        private View base;
	        private TextView name;
	        private View pointer;

	        public ItemHolder(View v) {
	            base = v;
	        }

	        public TextView getName() {
	            if (name == null) {
	                name = (TextView) base.findViewById(android.R.id.text1);
	            }
	            return name;
	        }

	        public View getPointer() {
	            if (pointer == null) {
	                pointer = base.findViewById(R.id.list_item_pointer);
	            }
	            return pointer;
	        }
	    }
	}
}
