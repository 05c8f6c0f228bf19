/*
 * Shows a module's room and facility items either as one flat list, when every kept item has the
 * same binning type name, or as an expandable list with one group per type name, and reports the
 * chosen item to the host through mCallbacks.onTypedItemSelected. Items reach the fragment through
 * onItemSelected, and refreshContentWithNewSettings sets their language, drops untyped items and
 * picks the list form. The selection lives in shared fields: one position for the flat list, and a
 * group and child pair for the expandable list. The click and expand listeners write these fields,
 * and the populate methods restore them, falling back to selectedRoomId. Load callbacks either
 * re-query, finish the activity or re-render, depending on which ids changed.
 */
package com.callavio.hotelclient.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callavio.hotelclient.adapter.RoomsFacilitiesListAdapter;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoomsListExpanderFragment extends BaseItemListFragment {
	/**
	 * One listener object serves both lists; on group or child clicks it also caches the
	 * expandable adapter it acts on.
	 */
	private ListListenersHelper mListListeners = new ListListenersHelper();
	/**
	 * Holds only ModuleItemRoom and ModuleItemFacility instances, as filtered in onItemSelected;
	 * while null, refreshContentWithNewSettings returns early.
	 */
	private List<ModuleItemBasic>	mRoomsOrFacils;
	private ListView	mSimpleList;
	private ExpandableListView	mExpandableList;
	/**
	 * True while the expandable list is the visible one; resetSelection uses it to pick which
	 * adapter to clear.
	 */
	private boolean		expandListUsed = false;
	/**
	 * Id used to locate the initial selection only when no position is stored; -1 until
	 * selectRoomById is called.
	 */
	private long		selectedRoomId = -1;
	/**
	 * -1 means no selection; the first indexes the flat list, the pair indexes group and child of
	 * the expandable list.
	 */
	private int			mCurrentSinglePosition = -1, mCurrentGroupPosition = -1, mCurrentChildPosition = -1;
	/**
	 * False for the flat list and true for the grouped list; passed along with every selection
	 * callback.
	 */
	private boolean mDisplayTypeNameAllowed = true;
	
	/**
	 * A key missing from the bundle becomes -1; the fragment gets a new arguments bundle rather
	 * than this one.
	 */
	public static RoomsListExpanderFragment newInstance(Bundle args){
		return newInstance(args.getLong("module_id", -1), args.getLong("module_type_id", -1));
	}
	
	public static RoomsListExpanderFragment newInstance(long moduleId, long moduleTypeId){
		RoomsListExpanderFragment newFrag = new RoomsListExpanderFragment();
		
		Bundle newArgs = new Bundle();
		newArgs.putLong("module_id", moduleId);
		newArgs.putLong("module_type_id", moduleTypeId);
		newFrag.setArguments(newArgs);
		
		return newFrag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept across onCreateView calls. It must leave any old parent first, because
		// a View with a parent cannot be added to another.
		if (mContent == null){
			mContent = inflater.inflate(R.layout.fragment_rooms_list, container, false);
		}else if (mContent.getParent() != null){
			((ViewGroup) mContent.getParent()).removeView(mContent);
		}
		
		mSimpleList = (ListView) mContent.findViewById(R.id.rooms_list);
		mSimpleList.setEmptyView(mContent.findViewById(R.id.rooms_list_empty));
		mExpandableList = (ExpandableListView) mContent.findViewById(R.id.rooms_list_expandable);
		// Both lists share one empty view, so whichever list is visible shows it when it has no
		// rows.
		mExpandableList.setEmptyView(mSimpleList.getEmptyView());
		// No default arrow: group rows draw their own indicator state in getGroupView.
		mExpandableList.setGroupIndicator(null);
		
		return mContent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both lists get empty adapters up front, so resetSelection's adapter casts work before
		// any data arrives.
		mSimpleList.setAdapter(new RoomsFacilitiesListAdapter(mActivity, R.layout.extended_list_item, new ArrayList<ModuleItemBasic>(), false));
		mSimpleList.setBackgroundResource(mActivity.isMultiPane()? R.drawable.pane_divider : 0);
		
		mExpandableList.setAdapter(new ItemsExpandableListAdapter(mActivity, new SparseArray<ItemsGroup>(), false));
		mExpandableList.setVisibility(View.GONE);
		
		// Only the flat position comes back, and onSaveInstanceState stores it only in single-pane
		// mode, so in multi-pane this reads -1.
		if (savedInstanceState != null){
			mCurrentSinglePosition = savedInstanceState.getInt("curChoice", -1);
		}
		
		mCallbacks.onFragmentCreated(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mDataSource.abortSelectingDataFromDB(); // cancel current select execution
		// Paired with removeDelegate in onPause, so the fragment is registered only while resumed.
		mDataSource.addDelegate(this);
		mDataSource.selectItemsAsync(mModuleId, true);
		
		mActivity.updateLoadProgressVisibility();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mDataSource.removeDelegate(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mActivity != null && !mActivity.isMultiPane()){
			outState.putInt("curChoice", mCurrentSinglePosition);
		}
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * The id takes effect only where the stored position for the current list form is negative; an
	 * existing selection is kept over it.
	 */
	public void selectRoomById(long roomId){
		selectedRoomId = roomId;
		refreshContentWithNewSettings();
	}
	
	/**
	 * Clears all three positions and pushes -1 into the adapter in use; the host is not notified
	 * here.
	 */
	public void resetSelection(){
		mCurrentSinglePosition = mCurrentGroupPosition = mCurrentChildPosition = -1;
		if (expandListUsed && mExpandableList != null){
			((ItemsExpandableListAdapter) mExpandableList.getExpandableListAdapter()).setSelection(mCurrentGroupPosition, mCurrentChildPosition);
		}else if (!expandListUsed && mSimpleList != null){
			((RoomsFacilitiesListAdapter) mSimpleList.getAdapter()).setSelection(mCurrentSinglePosition);
		}
	}
	
	@Override
	public void refreshContentWithNewSettings() {
		// Nothing can be rendered until the activity, its settings and the item list all exist.
		if (mActivity == null || mActivity.getAppSettings() == null || mRoomsOrFacils == null){
			return;
		}
		
		int langId = mActivity.getAppSettings().getLanguageId();
		setLanguageId(langId); // saving current language
		// Items whose binning type name is null are left out; itemTypes collects each distinct
		// name once.
		List<ModuleItemBasic> filteredItems = new ArrayList<ModuleItemBasic>();
		Set<String> itemTypes = new HashSet<String>();
		ModuleItemRoom roomItem;
		ModuleItemFacility facilItem;
		for (ModuleItemBasic item : mRoomsOrFacils){
			if (item instanceof ModuleItemRoom){
				roomItem = (ModuleItemRoom) item;
				roomItem.setLanguage(langId);
				if (roomItem.getTypeNameForBinning() != null){
					filteredItems.add(roomItem);
					itemTypes.add(roomItem.getTypeNameForBinning());
				}
			}else if (item instanceof ModuleItemFacility){
				facilItem = (ModuleItemFacility) item;
				facilItem.setLanguage(langId);
				if (facilItem.getTypeNameForBinning() != null){
					filteredItems.add(facilItem);
					itemTypes.add(facilItem.getTypeNameForBinning());
				}
			}
		}
		
		// Exactly one distinct type gives the flat list; several types, or none when no item has a
		// type, go to the expandable list, which with zero groups shows the shared empty view.
		if (itemTypes.size() == 1){
			populateRoomsIntoSingleList(filteredItems);
		}else {
			populateRoomsIntoExpandableList(itemTypes, filteredItems);
		}
	}
	
	private void populateRoomsIntoSingleList(List<ModuleItemBasic> items){
		mDisplayTypeNameAllowed = false;
		expandListUsed = false;
		// The search runs only when no position is stored, and the position stays -1 if no id
		// matches; with ids [5, 8, 9] and selectedRoomId 8, it becomes 1.
		int i = 0; 
		if (mCurrentSinglePosition < 0){
			for (ModuleItemBasic item : items){
				if (item.getId() == selectedRoomId){
					mCurrentSinglePosition = i;
					break;
				}
				i++;
			}
		}
		
		mSimpleList.setAdapter(null);
		mSimpleList.setVisibility(View.VISIBLE);
		mExpandableList.setVisibility(View.GONE);

		mSimpleList.setOnItemClickListener(mListListeners);
		RoomsFacilitiesListAdapter adapter = new RoomsFacilitiesListAdapter(mActivity, R.layout.extended_list_item, items, mActivity.isMultiPane());
		// The selection is set before setAdapter so the first drawing already marks the row.
		adapter.setSelection(mCurrentSinglePosition);
		mSimpleList.setAdapter(adapter);
		
		((RoomsFacilitiesListAdapter)mSimpleList.getAdapter()).notifyDataSetChanged();
		
		// In multi-pane the detail pane is filled at once with the restored item; single-pane
		// waits for a click.
		if (mCurrentSinglePosition >= 0 && mActivity.isMultiPane()){
			mCallbacks.onTypedItemSelected(items.get(mCurrentSinglePosition), mDisplayTypeNameAllowed);
		}
	}
	
	private void populateRoomsIntoExpandableList(Set<String> itemTypes, List<ModuleItemBasic> items){
		mDisplayTypeNameAllowed = true;
		expandListUsed = true;
		// Keys 0..n-1 follow the HashSet's iteration order, so group order is not the order of the
		// items; because keys equal indices, get(i) below reads the i-th group.
		SparseArray<ItemsGroup> rtCollection = new SparseArray<ItemsGroup>();
		int key = 0;
		for (String type : itemTypes){
			rtCollection.append(key++, new ItemsGroup(type));
		}
		
		// Every item is offered to every group and kept only where the type name matches; since
		// each kept item's name is in itemTypes, it lands in exactly one group.
		for (ModuleItemBasic item : items){
			for (int i = 0; i < rtCollection.size(); i++){
				rtCollection.get(i).addItemWithFiltering(item);
			}
		}
		
		// The break leaves only the inner loop, so when the same id appears in several groups the
		// last match is kept.
		if (mCurrentGroupPosition < 0 || mCurrentChildPosition < 0){
			ItemsGroup group;
			List <ModuleItemBasic> groupItems;
			for (int i = 0; i < rtCollection.size(); i++){
				group = rtCollection.get(i);
				groupItems = group.getItems();
				for (int j = 0; j < groupItems.size(); j++){
					if (groupItems.get(j).getId() == selectedRoomId){
						mCurrentGroupPosition = i;
						mCurrentChildPosition = j;
						break;
					}
				}
			}
		}
		
		// The cast picks the ExpandableListAdapter overload of setAdapter rather than the
		// inherited ListAdapter one.
		mExpandableList.setAdapter((ExpandableListAdapter)null);
		mExpandableList.setVisibility(View.VISIBLE);
		mSimpleList.setVisibility(View.GONE);
		
		ItemsExpandableListAdapter adapter = new ItemsExpandableListAdapter(mActivity, rtCollection, mActivity.isMultiPane());
		
		if (mCurrentGroupPosition >= 0 && mCurrentChildPosition >= 0){
			adapter.setSelection(mCurrentGroupPosition, mCurrentChildPosition);
		}
		mExpandableList.setAdapter(adapter);
		// Only groups with more than one item are auto-expanded; a single-item group is selected
		// through its own row in onGroupClick.
		if (mCurrentGroupPosition >= 0 && rtCollection.get(mCurrentGroupPosition).getItems().size() > 1){
			mExpandableList.setOnGroupExpandListener(null);
			mExpandableList.expandGroup(mCurrentGroupPosition);
		}
		
		// Listeners are attached only after expandGroup above, and an expand listener left from an
		// earlier call is cleared before it, so the programmatic expand does not run onGroupExpand
		// and overwrite the restored child position with 0.
		mExpandableList.setOnChildClickListener(mListListeners);
		mExpandableList.setOnGroupClickListener(mListListeners);
		mExpandableList.setOnGroupExpandListener(mListListeners);
		mExpandableList.setOnGroupCollapseListener(mListListeners);
		
		// Reports the restored child to the detail pane in multi-pane only, as in the flat case.
		if (mCurrentGroupPosition >= 0 && mCurrentChildPosition >= 0 && mActivity.isMultiPane()){
			mCallbacks.onTypedItemSelected(rtCollection.get(mCurrentGroupPosition).getItems().get(mCurrentChildPosition), mDisplayTypeNameAllowed);
		}
	}
	
	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		boolean flNeedUpdate = super.onLoadPackageSucceeded(idMapsList, languageListChanged);
		
		long[] ids;
		boolean flDeleted = false;
		for (Map<String, long[]> map : idMapsList){
			if (map.containsKey("mod_del")){
				// A null or empty array throws inside the try, and that map is then skipped.
				try{
					if (map.get("mod_del")[0] == mModuleId){
						AppUtils.logInfo("Callback for data load: this module was deleted - " + mModuleId);
						flDeleted = true;
					}
				}catch (Exception ex){/* To prevent crush */}
			}else if (map.containsKey("mod_upd")){
				try{
					if (map.get("mod_upd")[0] == mModuleId){
						AppUtils.logInfo("Callback for data load: this module was updated - " + mModuleId);
						flNeedUpdate = true;
					}
				}catch (Exception ex){/* To prevent crush */}
			}else if (map.containsKey("item_del") || map.containsKey("item_upd")){
				try{
					ids = map.containsKey("item_del") ? map.get("item_del") : map.get("item_upd");
					if (ids[1] == mModuleTypeId){
						AppUtils.logInfo("Callback for data load: this item was deleted or updated - typeId=" + ids[1] + ";  itemId=" + ids[0]);
						flNeedUpdate = true;
					}
				}catch (Exception ex){/* To prevent crush */}
			}
		}
		
		// Deletion takes precedence over update, and update over a language change; the return
		// value reports only the update flag.
		if (flDeleted){
			mActivity.finish();
		}else if (flNeedUpdate){
			mDataSource.selectItemsAsync(mModuleId, true);
			mCallbacks.onResetSelection();
		}else if (languageListChanged){
			// other language selected
			AppUtils.logDebug(getClass().getSimpleName() + " - refresh content because contene language list was changed. New langId=" + mActivity.getAppSettings().getLanguageId());
			refreshContentWithNewSettings();
		}
		
		return flNeedUpdate;
	}

	@Override
	public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> modulesDependFrom) {
		super.onItemSelected(items, modulesDependFrom);
		if (items != null){
			// expecting ModuleItemRoom or  ModuleItemFacility
			mRoomsOrFacils = new ArrayList<ModuleItemBasic>();
			for (ModuleItemBasic item : items){
				if (item instanceof ModuleItemRoom || item instanceof ModuleItemFacility){
					mRoomsOrFacils.add(item);
				}
			}
			
			refreshContentWithNewSettings();
		}
	}

	private class ListListenersHelper implements AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
		/**
		 * Taken from the list on group or child clicks; while null, onGroupExpand skips both the
		 * adapter update and the callback.
		 */
		private ItemsExpandableListAdapter mExpAdapter;
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListAdapter adapter = (ListAdapter) parent.getAdapter();
			// Guards against the list holding another adapter type; nothing happens then.
			if (adapter instanceof RoomsFacilitiesListAdapter){
				mCurrentSinglePosition = position;
				((RoomsFacilitiesListAdapter) adapter).setSelection(position);
				mCallbacks.onTypedItemSelected(adapter.getItem(position), mDisplayTypeNameAllowed);
			}
		}

		@Override
		public void onGroupCollapse(int groupPosition) {
			AppUtils.logDebug("group collapse - groupPosition = " + groupPosition);
			// Collapsing the group that holds the selection clears it and tells the host;
			// collapsing any other group keeps it.
			if (mCurrentGroupPosition == groupPosition){
				mCurrentGroupPosition = mCurrentChildPosition = -1;
				mCallbacks.onResetSelection();
			}
		}

		@Override
		public void onGroupExpand(int groupPosition) {
			AppUtils.logDebug("group expand - groupPosition = " + groupPosition);
			// In multi-pane, expanding a group selects its first child; each group has at least
			// one item, so index 0 exists.
			if (mActivity.isMultiPane()){
				mCurrentGroupPosition = groupPosition;
				mCurrentChildPosition = 0;
				if (mExpAdapter != null){
					mExpAdapter.setSelection(mCurrentGroupPosition, mCurrentChildPosition);
					mCallbacks.onTypedItemSelected(((ItemsGroup) mExpAdapter.getGroup(groupPosition)).getItems().get(0), mDisplayTypeNameAllowed);
				}
			}
		}

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			AppUtils.logDebug("group click - groupPosition = " + groupPosition);
			boolean handled = false;
			mExpAdapter = (ItemsExpandableListAdapter) parent.getExpandableListAdapter();
			ItemsGroup group = (ItemsGroup) mExpAdapter.getGroup(groupPosition);
			// For a single-item group the click selects that item and returns true, which consumes
			// it so the group does not expand; larger groups return false and expand or collapse
			// as usual.
			if (group.getItems().size() == 1){
				mCurrentGroupPosition = groupPosition;
				mCurrentChildPosition = 0;
				mExpAdapter.setSelection(mCurrentGroupPosition, mCurrentChildPosition);
				mCallbacks.onTypedItemSelected(group.getItems().get(0), mDisplayTypeNameAllowed);
				handled = true;
			}
			
			return handled;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			AppUtils.logDebug("child click - groupPosition = " + groupPosition + ";  childPosition = " + childPosition);
			mCurrentGroupPosition = groupPosition;
			mCurrentChildPosition = childPosition;
			mExpAdapter = (ItemsExpandableListAdapter) parent.getExpandableListAdapter();
			mExpAdapter.setSelection(mCurrentGroupPosition, mCurrentChildPosition);
			mCallbacks.onTypedItemSelected(mExpAdapter.getChild(groupPosition, childPosition), mDisplayTypeNameAllowed);
			// Returning false leaves the list's default child click handling in place.
			return false;
		}
		
	}
	
	/**
	 * Items sharing one binning type name, which is also the group's header text.
	 */
	private class ItemsGroup {
		private List<ModuleItemBasic> items;
		private String itemType;
		
		public ItemsGroup(String itemType) {
			this.itemType = itemType;
			this.items = new ArrayList<ModuleItemBasic>();
		}
		
		public String getItemType() {
			return itemType;
		}

		public List<ModuleItemBasic> getItems() {
			return items;
		}
		
		/**
		 * Items of other types are ignored; itemType comes from non-null names, so equals here
		 * does not meet null.
		 */
		public void addItemWithFiltering(ModuleItemBasic item){
			if (item instanceof ModuleItemRoom){
				if (itemType.equals(((ModuleItemRoom) item).getTypeNameForBinning()))
					items.add(item);
			}else if (item instanceof ModuleItemFacility){
				if (itemType.equals(((ModuleItemFacility) item).getTypeNameForBinning()))
					items.add(item);
			}
		}
	}
	
	private class ItemsExpandableListAdapter extends BaseExpandableListAdapter{
	    private LayoutInflater inflater;
		/**
		 * Positions are used as keys in get, so keys must run 0..n-1 as built in
		 * populateRoomsIntoExpandableList.
		 */
		private final SparseArray<ItemsGroup> roomsGroup;
		/**
		 * Drawing state only; it is separate from the fragment's fields, so callers set both.
		 */
		private int mGroupSelection = -1, mItemSelection = -1;
		private boolean isMultiPane = false;
	     
	    public ItemsExpandableListAdapter(Context context, SparseArray<ItemsGroup> roomsGroups, boolean multipane) {
	      inflater = LayoutInflater.from(context);
	      roomsGroup = roomsGroups;
	      isMultiPane = multipane;
	    }
	    
	    /**
	     * Notifying rebinds visible rows so the marker moves at once.
	     */
	    public void setSelection(int groupIndex, int itemIndex){
	    	mGroupSelection = groupIndex;
	    	mItemSelection = itemIndex;
	    	this.notifyDataSetChanged();
	    }
	    
	    @Override
		public Object getChild(int groupPosition, int childPosition) {
			return roomsGroup.get(groupPosition).getItems().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// With hasStableIds false, child and group ids are all returned as 0.
			return 0;
		}
		
		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	        View row = convertView;
	        ItemHolder holder;
	        if (row == null) {
	            row = inflater.inflate(R.layout.extended_list_item, parent, false);
	            holder = new ItemHolder(row);
	            row.setTag(holder);
	        } else {
	            holder = (ItemHolder) row.getTag();
	        }
	        
	        ModuleItemBasic item = (ModuleItemBasic) getChild(groupPosition, childPosition);
	        ModuleItemRoom itemRoom;
	        ModuleItemFacility itemFacil;
	        if (item instanceof ModuleItemRoom){
	        	itemRoom = (ModuleItemRoom) item;
	        	holder.getText().setText(itemRoom.getUsedLanguageable().getName());
	        }else if (item instanceof ModuleItemFacility){
	        	itemFacil = (ModuleItemFacility) item;
	        	holder.getText().setText(itemFacil.getUsedLanguageable().getName());
	        }
	        
	        if (isMultiPane){
	        	// INVISIBLE keeps the pointer's space in multi-pane rows; single-pane removes it
	        	// with GONE.
	        	holder.getPointer().setVisibility(groupPosition == mGroupSelection && childPosition == mItemSelection?
	        			View.VISIBLE : View.INVISIBLE);
	        }else {
	        	holder.getPointer().setVisibility(View.GONE);
	        }
	        
	        // Background drawable level 1 marks the selected child, 0 all others.
	        row.getBackground().setLevel(mGroupSelection == groupPosition && mItemSelection == childPosition ? 1 : 0);
	        return row;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return roomsGroup.get(groupPosition).getItems().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return roomsGroup.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return roomsGroup.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View row = convertView;
	        GroupHolder holder;
	        if (row == null) {
	            row = inflater.inflate(R.layout.group_rooms_list_item, parent, false);
	            holder = new GroupHolder(row);
	            row.setTag(holder);
	        } else {
	            holder = (GroupHolder) row.getTag();
	        }
	        
	        ItemsGroup group = (ItemsGroup) getGroup(groupPosition);
	        // A single-item group is drawn as a selectable row: pointer and levels 3 selected or 2
	        // otherwise. A larger group is drawn as a header: indicator level 1 expanded or 2
	        // collapsed, background 0 expanded or 1 collapsed.
	        if (getChildrenCount(groupPosition) == 1){
	        	holder.getLargeText().setText(group.getItemType());
	        	holder.getSmallText().setText(group.getItemType());
	        	holder.getSmallText().setVisibility(View.GONE);
	        	holder.getPointer().setVisibility(isMultiPane? 
	        			(mGroupSelection == groupPosition? View.VISIBLE : View.INVISIBLE ) : View.GONE);
	        	holder.getRowIndicator().getBackground().setLevel(0);
	        	row.getBackground().setLevel(isMultiPane? 
	        			(mGroupSelection == groupPosition? 3 : 2 ) : 2);
	        }else{
		        holder.getLargeText().setText(group.getItemType());
		        holder.getSmallText().setVisibility(View.GONE);
		        holder.getPointer().setVisibility(isMultiPane? View.INVISIBLE : View.GONE);
		        holder.getRowIndicator().getBackground().setLevel(isExpanded? 1 : 2);
		        row.getBackground().setLevel(isExpanded? 0 : 1);
	        }
	        
	       return row;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition) {
			 super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}
		
		/*** GROUP HOLDER	************************/
 
	    private class GroupHolder {
	    	private View base;
	    	private TextView largeText, smallText;
	    	private View rowIndicator, pointer;
	    	
	     
	      public GroupHolder(View v) {
	        base = v;
	      }
	      
	    	public TextView getLargeText() {
	    		if (largeText == null){
	    			largeText = (TextView) base.findViewById(android.R.id.text1);
	    		}
	    		return largeText;
	    	}
	    	
	    	public TextView getSmallText() {
	    		if (smallText == null){
	    			smallText = (TextView) base.findViewById(android.R.id.text2);
	    		}
	    		return smallText;
	    	}
	     
	    	public View getRowIndicator() {
	    		if (rowIndicator == null){
	    			rowIndicator = base.findViewById(R.id.list_item_indicator);
	    		}
	    		return rowIndicator;
	    	}
	    	
	    	public View getPointer() {
	    		if (pointer == null){
	    			pointer = base.findViewById(R.id.list_item_pointer);
	    		}
	    		return pointer;
	    	}
	    }
	     
	    /*** CHILD HOLDER ****************/
	    private class ItemHolder {
	    	private View base;
	    	private TextView text;
	    	private View pointer;
	    	
	      public ItemHolder(View v) {
	        base = v;
	      }
	      
	    	public TextView getText() {
	    		if (text == null){
	    			text = (TextView) base.findViewById(android.R.id.text1);
	    		}
	    		return text;
	    	}
	    	
	    	public View getPointer() {
	    		if (pointer == null){
	    			pointer = base.findViewById(R.id.list_item_pointer);
	    		}
	    		return pointer;
	    	}
	    }
	    
	}
	
}
