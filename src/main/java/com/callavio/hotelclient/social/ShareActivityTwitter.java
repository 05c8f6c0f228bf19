/*
 * Builds a Twitter share screen on top of ShareActivity. onCreate creates an MSTwitter client
 * whose callback sends each lifecycle event to handleTweetMessage, which drives the base-class
 * hooks onLoggedIn, onStartSharing and onSharingComplete. buildContentToShare picks a
 * type-specific extractor that fills a ShareContentTwitter under a 140-symbol budget and copies
 * its message and picture path into a ShareContent. populateUI then shows that message in a
 * disabled editor beside the image. startShare passes the message, and the first image path if it
 * is ticked, to MSTwitter.
 */
package com.callavio.hotelclient.social;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.LanguageItemAddressable;
import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.LanguageItemTyped;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFAQ;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.hotelclient.model.ModuleItemInfo;
import com.callavio.hotelclient.model.ModuleItemOffer;
import com.callavio.hotelclient.model.ModuleItemPhone;
import com.callavio.hotelclient.model.ModuleItemPlace;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelclient.model.ModuleItemWeb;
import com.callavio.hotelclient.social.mstwitter.MSTwitter;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;

public class ShareActivityTwitter extends ShareActivity {
	
	private MSTwitter mMSTwitter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created once per onCreate, and later used without a null check in onActivityResult and
		// startShare, so those calls depend on onCreate having run first.
		mMSTwitter = new MSTwitter(this,
				AppUtils.getTwitterConsumerKey(),
				AppUtils.getTwitterConsumerSecret(),
				new MSTwitter.MSTwitterResultReceiver() {		
					@Override
					public void onReceive(int tweetLifeCycleEvent, String tweetMessage) {
						handleTweetMessage(tweetLifeCycleEvent, tweetMessage);
					}
				});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Every activity result goes to MSTwitter; the request code is not checked here.
		mMSTwitter.onCallingActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitle() {
		String ac_name = getSocialAccountName();
		// With a known screen name the title includes it, for example "@hotel"; with none it uses
		// the undefined-account string.
		return !TextUtils.isEmpty(ac_name) ? getString(R.string.share_twitter_fefault_title_def, ac_name) :
			getString(R.string.share_twitter_fefault_title_undef);
	}

	@Override
	protected boolean isImageSharingSupported() { return true; }

	/**
	 * The same 140 that ShareContentTwitter starts its symbol budget with.
	 */
	@Override
	protected int getMaxContentTextLength() { return 140; }

	@Override
	protected String getSocialAccountForInfo(ModuleItemInfo info) {
		String link = null;
		if (info!=null) {
			link = info.getTwitterAccount();
		}
		return link;
	}

	@Override
	protected boolean isLoggedInSocial() {
		return MSTwitter.authorized(this);
	}

	@Override
	protected boolean isSharingInProgress() {
		// Returns false if onCreate has not created the client yet.
		return mMSTwitter!=null ? mMSTwitter.isDoingATweet() : false;
	}

	@Override
	protected String getSocialAccountName() {
		String scrName = MSTwitter.getScreenName(this);
		// Turns "hotel" into "@hotel", leaves "@hotel" as it is, and returns a null or empty name
		// unchanged.
		if (!TextUtils.isEmpty(scrName) && !scrName.startsWith("@")) {
			scrName = "@"+scrName;
		}
		return scrName;
	}

	@Override
	protected void logoutFromSocialNetwork() {
		onStartLogout();
		MSTwitter.logout(this);
		// onLoggedOut is posted to run 500 ms later on the UI thread rather than being called
		// straight after logout.
		getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {	onLoggedOut(); }
		}, 500);
	}

	@Override
	protected void startShare() {
		// Does nothing without content or with an empty message. The image path is sent only when
		// at least one image exists and imgToShare is checked. onStartSharing is called here and
		// can be called again on EVENT_SENDING.
		if (getContentToShare()!=null && !TextUtils.isEmpty(getContentToShare().getMessage())) {
			mMSTwitter.startTweet(getContentToShare().getMessage(), 
					getContentToShare().getImages().size()>0 && imgToShare.isChecked() ? 
							getContentToShare().getImages().get(0).getAbsolutePath() : null);
			onStartSharing();
		}
	}

	// Tweet life cycle events: 1 started authorizing, 2 authorized, 3 data send started, 4 success, 5 failed
	private void handleTweetMessage(int event, String message) {
		// Event codes outside these five cases are ignored.
		switch (event) {
		case MSTwitter.EVENT_AUTHORIZING:
			AppUtils.logInfo("Authorizing app with twitter.com");
			break;
		case MSTwitter.EVENT_AUTHORIZED:
			AppUtils.logInfo("Authorizing app with twitter.com");
			onLoggedIn();
			break;
		case MSTwitter.EVENT_SENDING:
			AppUtils.logInfo("Tweet data send started");
			onStartSharing();
			break;
		case MSTwitter.EVENT_SUCCESS:
			AppUtils.logInfo("Tweet sent successfully");
			onSharingComplete(true, getString(R.string.share_twitter_success_toast));
			break;
		case MSTwitter.EVENT_FAILED:
			AppUtils.logInfo("Tweet failed:"+message);
			// The failure text from MSTwitter is placed inside the toast string.
			onSharingComplete(false, getString(R.string.share_twitter_failed_toast, message));
			break;
		}
	}

	@Override
	protected ShareContent buildContentToShare(ModuleItemBasic item) {
		// A null item gives an empty ShareContent. FAQ, phone and place items throw
		// IllegalArgumentException.
		ShareContent ret = new ShareContent();
		if (item!=null) {
			ShareContentTwitter content = null;
			if (item instanceof ModuleItemImage) {
				content = extractContentImage((ModuleItemImage) item);
			} else if (item instanceof ModuleItemFAQ) {
				throw new IllegalArgumentException("Sharing for FAQs not supported");
			} else if (item instanceof ModuleItemWeb) {
				content = extractContentWeb((ModuleItemWeb) item);
			} else if (item instanceof ModuleItemOffer) {
				content = extractContentOffer((ModuleItemOffer) item);
			} else if (item instanceof ModuleItemPhone) {
				throw new IllegalArgumentException("Sharing for Telephones not supported");
			} else if (item instanceof ModuleItemFacility) {
				content = extractContentFacility((ModuleItemFacility) item);
			} else if (item instanceof ModuleItemRoom) {
				content = extractContentRoom((ModuleItemRoom) item);
			} else if (item instanceof ModuleItemInfo) {
				content = extractContentInfo((ModuleItemInfo) item);
			} else if (item instanceof ModuleItemPlace) {
				throw new IllegalArgumentException("Sharing for Places not supported");
			}
			ret.setMessage(content.getMessage());
			// The path is null when the extractor set no picture.
			ret.addImage(content.getPicturePath());
		}
		return ret;
	}
	
	private ShareContentTwitter extractContentImage(ModuleItemImage item) {
		ShareContentTwitter content = new ShareContentTwitter();
		content.addLine(getHotelName());
		LanguageItemDescription lang = (LanguageItemDescription) item.getUsedLanguageable();
		if (lang!=null) {
			content.addLine(lang.getName());
			content.addText(lang.getDescription());
		}
		// The picture is set last, so its 23 symbols come after the text. If the text already used
		// the whole budget, setPicture cuts 23 characters from the end of the message.
		if (item.getImage()!=null) content.setPicture(item.getImage().getLocalPath());
		return content;		
	}
	
	private ShareContentTwitter extractContentWeb(ModuleItemWeb item) {
		ShareContentTwitter content = new ShareContentTwitter();
		content.addLine(getHotelName());
		content.addLink(item.getWebsite(), false);
		return content;		
	}
	
	private ShareContentTwitter extractContentRoom(ModuleItemRoom item) {
		ShareContentTwitter content = new ShareContentTwitter();
		content.addLine(getHotelName());
		LanguageItemTyped lang = (LanguageItemTyped) item.getUsedLanguageable();
		if (lang!=null) {
			content.addLine(lang.getName());
			String descr = lang.getShortDescription();
			// Falls back to the full description when the short one is empty.
			if (TextUtils.isEmpty(descr)) descr = lang.getDescription();
			content.addText(descr);
		}
		if (item.getIconSmall()!=null) content.setPicture(item.getIconSmall().getLocalPath());
		return content;		
	}
	
	private ShareContentTwitter extractContentFacility(ModuleItemFacility item) {
		ShareContentTwitter content = new ShareContentTwitter();
		LanguageItemTyped lang = (LanguageItemTyped) item.getUsedLanguageable();
		if (lang!=null) {
			// Name (or hotel name), then " - " and the phone on one line, or a bare newline when
			// there is no phone.
			if (!TextUtils.isEmpty(lang.getName())) {
				content.addText(lang.getName());
			} else {
				content.addText(getHotelName());
			}
			if (!TextUtils.isEmpty(item.getPhoneNumber().number)) {
				content.addText(" - ");
				content.addLine(item.getPhoneNumber().number);
			} else {
				content.newLine();
			}
			String descr = lang.getShortDescription();
			if (TextUtils.isEmpty(descr)) descr = lang.getDescription();
			content.addText(descr);
		} else {
			content.addText(getHotelName());
		}
		if (item.getIconSmall()!=null) content.setPicture(item.getIconSmall().getLocalPath());
		return content;		
	}
	
	private ShareContentTwitter extractContentOffer(ModuleItemOffer item) {
		ShareContentTwitter content = new ShareContentTwitter();
		content.addLine(getHotelName());
		LanguageItemDescription lang = (LanguageItemDescription) item.getUsedLanguageable();
		if (lang!=null) {
			content.addLine(lang.getName());
			// Forced link: if fewer than 22 or 23 symbols remain, addLink cuts the message tail to
			// make room.
			content.addLink(item.getWebsite(), true);
			content.addLine(item.getPhoneNumber().number);
			String descr = lang.getShortDescription();
			if (TextUtils.isEmpty(descr)) descr = lang.getDescription();
			content.addText(descr);
		}
		if (item.getIconSmall()!=null) content.setPicture(item.getIconSmall().getLocalPath());
		return content;		
	}
	
	private ShareContentTwitter extractContentInfo(ModuleItemInfo item) {
		ShareContentTwitter content = new ShareContentTwitter();
		LanguageItemAddressable lang = (LanguageItemAddressable) item.getUsedLanguageable();
		if (lang!=null) {
			content.addText(!TextUtils.isEmpty(lang.getName()) ? lang.getName() : getHotelName());
			if (!TextUtils.isEmpty(item.getWebsite())) {
				content.addText(" - ");
				content.addLink(item.getWebsite(), true);
			}
			content.addLine(item.getPhoneNumber().number);
			content.addLink(getSocialAccountForInfo(item), false);
			String descr = lang.getShortDescription();
			if (TextUtils.isEmpty(descr)) descr = lang.getDescription();
			content.addText(descr);
		} else {
			content.addLine(getHotelName());
			content.addLink(item.getWebsite(), true);
			content.addLine(item.getPhoneNumber().number);
			content.addLink(getSocialAccountForInfo(item), false);
		}
		// Uses the first non-null asset typed "imageLogo".
		if (item.getImages()!=null) for (ImageAsset asset: item.getImages()) {
			if (asset!=null && "imageLogo".equals(asset.getAssetType())) {
				content.setPicture(asset.getLocalPath());
				break;
			}
		}
		// Fall back to the hotel logo
		if (TextUtils.isEmpty(content.getPicturePath())) {
			// The hotel logo URL from saved preferences is looked up in the local asset database
			// by its external form, and only a found asset gives a picture.
			HotelBasicInfo hbi = HotelBasicInfo.restoreFromPrefs(this);
			if (hbi.getHotelLogo()!=null) {
				ImageAsset asset = DataSource.getInstance(this).getDatabase().selectAsset(hbi.getHotelLogo().toExternalForm());
				if (asset!=null) {
					content.setPicture(asset.getLocalPath());
				}
			}
		}
		return content;		
	}

	@Override
	protected void populateUI() {
		ShareContent content = getContentToShare();
		if (content!=null) {
			// The message cannot be edited here, and the link block is hidden.
			edtMessageEditor.setEnabled(false);
			vLinkContainer.setVisibility(View.GONE);
			// Title
			txtTitle.setText(getModuleName());
			txtTitle.setVisibility(TextUtils.isEmpty(txtTitle.getText()) ? View.GONE : View.VISIBLE);
			// Logo
			if (mBitmapLogo==null) mBitmapLogo = BitmapFactory.decodeResource(getResources(), R.drawable.share_twitter);
			imgLogo.setImageBitmap(mBitmapLogo);			
			// message
			edtMessageEditor.setText(!TextUtils.isEmpty(content.getMessage()) ? content.getMessage() : "");
			imgToShare.setVisibility(content.getImages().size()>0 ? View.VISIBLE : View.GONE);
			// A bitmap already held in mBitmapToShare takes priority over loading the first image
			// file.
			if (mBitmapToShare!=null) {
				imgToShare.setImageBitmap(mBitmapToShare);
			} else if (content.getImages().size()>0) {
				imgToShare.setImageFile(content.getImages().get(0));
			}
		}
	}
}
