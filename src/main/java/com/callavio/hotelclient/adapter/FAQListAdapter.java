/*
 * Shows FAQ items in an expandable list where each question is a group with exactly one child, the
 * answer from the same item. A group row shows a 1-based number, the question name and an expanded
 * or collapsed indicator. The answer row shows the description text. When the item has images, it
 * also shows the first image, scaled to the list width and loaded through the optional
 * ImageFetcher. Both row kinds cache their child views in holders stored as view tags.
 */
package com.callavio.hotelclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.ModuleItemFAQ;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageFetcher;
import com.callavio.imgloader.Size;

import java.util.List;

/**
 * allows populate expandable list view with FAQ items
 */
public class FAQListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private ImageFetcher mImageFetcher;
	/**
	 * The caller's list is kept by reference, and positions index it directly, so groups follow
	 * its current order and size.
	 */
	private final List<ModuleItemFAQ> mQuestions;
	private int groupResId;
	private int childResId;

	/**
	 * Caches the answer row's views, looking each one up on first use.
	 */
	private class ItemHolder
	{
		private View base;

		private ViewGroup imageContainer;
		private ImageView image;
		private TextView text;
		private View progress;

		public ItemHolder(View v) {
			base = v;
		}

		public TextView getText() {
			if (text==null) {
				text=(TextView)base.findViewById(R.id.faq_answer_text);
			}
			return text;
		}
		public ImageView getImage() {
			if (image==null) {
				image=(ImageView)base.findViewById(R.id.faq_answer_image);
			}
			return image;
		}
		public View getProgress() {
			if (progress == null) {
				progress = base.findViewById(R.id.faq_answer_progress);
			}
			return progress;
		}

		public ViewGroup getImageContainer() {
			if (imageContainer == null) {
				imageContainer = (ViewGroup)base.findViewById(R.id.faq_answer_img_container);
			}
			return imageContainer;
		}
	}

	/**
	 * Same lookup-once caching for the question row.
	 */
	private class GroupHolder
	{
		private View base;

		private TextView number;
		private TextView question;
		private View rowIndicator;

		public GroupHolder(View v) {
			base = v;
		}

		public TextView getNumber() {
			if (number==null) {
				number=(TextView)base.findViewById(R.id.faq_question_number);
			}
			return number;
		}
		public TextView getQuestion() {
			if (question==null) {
				question=(TextView)base.findViewById(R.id.faq_question_text);
			}
			return question;
		}
		public View getRowIndicator() {
			if (rowIndicator==null) {
				rowIndicator = base.findViewById(R.id.faq_question_indicator);
			}
			return rowIndicator;
		}
	}

	public FAQListAdapter(Context context, int parentLayoutResId, int childLayoutResId, List<ModuleItemFAQ> faqs, ImageFetcher imgLoader) {
		this.inflater = LayoutInflater.from(context);
		this.mImageFetcher = imgLoader;
		this.mQuestions = faqs;
		groupResId = parentLayoutResId;
		childResId = childLayoutResId;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Only child 0 exists, and it returns the same FAQ object as the group.
		if(childPosition > 0) throw new IllegalArgumentException("child item index must be 0");
		return mQuestions.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every id is 0 and hasStableIds returns false, so rows cannot be tracked by id.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View row=convertView;
		ItemHolder holder;

		if (row == null) {
			row = inflater.inflate(childResId, parent, false);
			holder = new ItemHolder(row);
			row.setTag(holder);
		}
		else {
			holder = (ItemHolder)row.getTag();
		}

		ModuleItemFAQ faq = (ModuleItemFAQ)getChild(groupPosition, childPosition);

		ImageAsset asset = null;
		// Only the first image is shown; an item without images hides the image container.
		if(faq.getImages().size() > 0) {
			asset = faq.getImages().get(0);
		}

		if(asset != null) {
			holder.getImageContainer().setVisibility(View.VISIBLE);

			// set dimensions
			int Wiv = parent.getWidth() - (parent.getPaddingLeft() + parent.getPaddingRight());
			int Hiv = Math.round((float)(asset.getMetaHeight() * Wiv) / asset.getMetaWidth());

			holder.getImageContainer().getLayoutParams().width = Wiv;
			holder.getImageContainer().getLayoutParams().height = Hiv;
			row.invalidate();

			// Without a fetcher, the container keeps its computed size but no image is requested.
			if(mImageFetcher != null) {
				mImageFetcher.loadImage(
						asset, 
						holder.getImage(), 
						new Size(Wiv, Hiv), 
						holder.getProgress(), 
						false);
			}
		}
		else {
			holder.getImageContainer().setVisibility(View.GONE);
		}


		// The used languageable must be a LanguageItemDescription; any other type fails with a
		// ClassCastException.
		holder.getText().setText(((LanguageItemDescription)faq.getUsedLanguageable()).getDescription());
		return row;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mQuestions.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mQuestions.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View row=convertView;
		GroupHolder holder;

		if (row == null) {
			row = inflater.inflate(groupResId, parent, false);
			holder=new GroupHolder(row);
			row.setTag(holder);
		}
		else {
			holder=(GroupHolder)row.getTag();
		}

		ModuleItemFAQ faq = (ModuleItemFAQ)getGroup(groupPosition);

		// Positions are shown counting from 1.
		holder.getNumber().setText(Integer.toString(groupPosition + 1));
		holder.getQuestion().setText(faq.getUsedLanguageable().getName());
		// The indicator uses drawable level 1 when expanded and 2 when collapsed, and the row
		// background uses 1 and 0. Both drawables must exist in the group layout.
		holder.getRowIndicator().getBackground().setLevel(isExpanded ? 1 : 2);

		row.getBackground().setLevel(isExpanded ? 1 : 0);

		return row;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answers only expand and collapse through their group; they cannot be selected.
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}
}
