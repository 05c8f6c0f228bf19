/*
 * Binds module items to recycled list rows. Subclasses fill in each row's name, description and
 * icon through populateItemData. Each row keeps an ItemHolder in its tag, which looks up child
 * views on first use and caches them. getView then adds the selection marker and background level
 * that highlight the selected row in multi-pane mode.
 */
package com.callavio.hotelclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.Size;

import java.util.List;

/**
 * allows populate list view item with given item data
 */
public abstract class BaseItemListAdapter extends ArrayAdapter<ModuleItemBasic> {

	private int layoutResId = 0;
	private LayoutInflater inflater;
	/**
	 * Position highlighted in multi-pane mode; -1 means no row is selected.
	 */
	private int mSelection = -1;
	private Size mIconSize;

	private boolean isMultiPane = false;

	/**
	 * Caches a row's child views: each getter calls findViewById once and reuses the result when
	 * the recycled row is bound again.
	 */
	public class ItemHolder
	{
		private View base;

		private TextView name;
		private TextView descr;
		private View pointer;
		private ImageView icon;
		private ProgressBar iconProgress;

		public ItemHolder(View v) {
			base = v;
		}

		public ImageView getIcon() {
			if (icon==null) {
				icon=(ImageView)base.findViewById(R.id.list_item_icon);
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
			if (name==null) {
				name=(TextView)base.findViewById(android.R.id.text1);
			}
			return name;
		}
		public TextView getDescription() {
			if (descr==null) {
				descr=(TextView)base.findViewById(android.R.id.text2);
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

	/**
	 * allows populate list view item with given item data
	 * @param context
	 * @param layoutResId
	 * @param items
	 */
	public BaseItemListAdapter(Context context, int layoutResId, List<ModuleItemBasic> items, boolean isMultiPane) {
		super(context, layoutResId, items);
		this.layoutResId = layoutResId;

		this.inflater = LayoutInflater.from(context);

		this.isMultiPane = isMultiPane;

		mIconSize = new Size(context.getResources().getDimensionPixelSize(R.dimen.list_small_icon_size));
	}

	public void setSelection(int selectedPosition) {
		mSelection = selectedPosition;
		// Redraws the rows so the marker moves to the new position.
		notifyDataSetChanged();
	}

	public Size getListIconSize() { return mIconSize; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row=convertView;
		ItemHolder holder=null;

		// A new row gets a holder stored as its tag. A recycled row reuses the holder it already
		// carries, so recycled rows must come from this adapter.
		if (row == null) {
			row = inflater.inflate(layoutResId, parent, false);
			holder=new ItemHolder(row);
			row.setTag(holder);
		}
		else {
			holder=(ItemHolder)row.getTag();
		}

		ModuleItemBasic item = getItem(position);
		populateItemData(holder, item);

		// In multi-pane mode, unselected rows keep the marker's space (INVISIBLE); single pane
		// removes it entirely.
		if(isMultiPane) {
			holder.getPointer().setVisibility(mSelection == position ? View.VISIBLE : View.INVISIBLE);
		}
		else {
			holder.getPointer().setVisibility(View.GONE);
		}

		// The row layout needs a background drawable, since its level is set on every bind: 1 for
		// the selected row in multi-pane mode, 0 otherwise.
		row.getBackground().setLevel(isMultiPane && mSelection == position ? 1 : 0);

		return row;
	}

	protected abstract void populateItemData(ItemHolder holder, ModuleItemBasic item);
}
