/*
 * Shows one web item of a hotel module, either in an embedded WebView or by passing its address to
 * an external browser, depending on the item's action type. On resume the activity registers as a
 * DataSource delegate. If it has no item yet, it also asks for the module's items asynchronously.
 * onItemSelected keeps the first web item, and refreshContentWithNewSettings then loads or
 * forwards it. Package-update callbacks can finish the activity when the module is deleted,
 * reselect the item when it or the module changed, or reload the page after a language change.
 * Load errors and unopenable links show a dialog, and dismissing it finishes the activity.
 */
package com.callavio.hotelclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemWeb;
import com.callavio.hotelclient.model.ModuleItemWuBook;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.List;
import java.util.Map;

/**
 * Web container module: shows the module's web item inside a WebView
 * or opens it in an external browser, depending on the item's action type.
 */

public class WebActivity extends BaseModuleActivity implements DataSource.DataSourceDelegate {

	/**
	 * Spinner and wait text shown while nothing is ready; they are switched together with the
	 * WebView.
	 */
	private View mProgress;
	private View txtProgress;
	private WebView mWebView;
	/**
	 * The item being displayed; it stays null until a selection delivers a web item, so most
	 * actions check it before use.
	 */
	private ModuleItemWeb mItemWeb;
	/**
	 * Page title reported by the WebView, which updateActionBarTitle appends to the module title.
	 */
	private String strWebTitle;

	/**
	 * Request code of the external browser launch; onActivityResult checks it to decide whether to
	 * close once the browser returns.
	 */
	private static final int REQUEST_OPEN_LINK = 1674;

	public WebActivity() {
		super(Window.FEATURE_PROGRESS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

		mProgress = findViewById(R.id.web_progress);
		txtProgress = findViewById(R.id.web_text_wait);

		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

		// Starts in the waiting state until an item has been selected.
		hideWebView();
	}

	@Override
	public boolean isMultiPane() {
		// Two panes are used only in landscape; portrait uses a single pane even though multi-pane
		// is allowed.
		return isMultiPaneAllowed() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public boolean isMultiPaneAllowed() {
		return true;
	}

	@Override
	public boolean isSharingFromActivityAllowed() {
		return true;
	}

	@Override
	public boolean isActionUpdateAllowed() {
		return false;
	}

	@Override
	protected String getItemToShareAsJSON() {
		return  mItemWeb != null ? mItemWeb.toJson() : null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mDataSource.abortSelectingDataFromDB();
		mDataSource.addDelegate(this);
		// Selected once: a reselect on the return from the browser would open it again.
		if(mItemWeb == null) {
			mDataSource.selectItemsAsync(getModuleId(), true);
		}

		updateLoadProgressVisibility();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with addDelegate in onResume, so the activity is registered as a delegate only
		// between onResume and onPause.
		mDataSource.removeDelegate(this);
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history, and the activity closes only when no history
		// is left.
		if(mWebView.canGoBack()){
			mWebView.goBack();
		}
		else
			returnToHome();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_web, menu);

		// The open-in-browser action appears only for ACTION_ANY items.
		// refreshContentWithNewSettings calls invalidateOptionsMenu, so this is checked again once
		// the item arrives.
		menu.findItem(R.id.action_show_external).setVisible(mItemWeb != null && mItemWeb.getActionType() == ModuleItemWeb.WebActionType.ACTION_ANY);

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			returnToHome();
			break;

		case R.id.action_settings:
			// Request code 101 has no case in onActivityResult, so returning from settings changes
			// nothing here.
			startActivityForResult(new Intent(this, SettingsActivity.class), 101);
			break;

		case R.id.action_show_external:
			if(mItemWeb != null) {
				openLinkExternal(mItemWeb.getWebsite());
			}
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_OPEN_LINK:
			// After the browser returns, an external-only item (or no item) leaves nothing to
			// show, so the activity closes. An ACTION_ANY item stays open in its WebView.
			if(mItemWeb == null || mItemWeb.getActionType() == ModuleItemWeb.WebActionType.ACTION_EXTERN) {
				returnToHome();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean updateActionBarTitle() {
		boolean ret = super.updateActionBarTitle();

		// Example: module title "Spa" and page title "Booking" give "Spa - Booking"; with an empty
		// module title only "Booking" is shown. The method returns true whenever a page title
		// exists, whatever the base result.
		if(!TextUtils.isEmpty(strWebTitle)) {
			ret = true;
			CharSequence cs = getActionBar().getTitle();
			getActionBar().setTitle(TextUtils.isEmpty(cs) ? strWebTitle : cs + " - " + strWebTitle);
		}

		return ret;
	}

	private void showWebView() {
		mProgress.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
	}

	private void hideWebView() {
		mProgress.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
	}

	private void openLinkExternal(final String link) {
		// A null link throws on toLowerCase, and a failed launch (such as no activity for the
		// intent) is caught too. Every failure therefore ends in the error dialog, with no
		// message.
		try {
			// only http(s) links are handed to an external browser
			if(link.toLowerCase().startsWith("http://") || link.toLowerCase().startsWith("https://"))
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(mItemWeb.getWebsite())), REQUEST_OPEN_LINK);
			else
				throw new Exception();
		} catch (Exception e) {
			exitWithError(null);
		}
	}

	private void exitWithError(final String error) {
		// Both the button and cancelling the dialog finish the activity, so any error closes it.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.web_open_link_error_title)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				returnToHome();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				returnToHome();
			}
		}).create();

		// A null or empty error leaves a dialog with only a title and icon.
		if(!TextUtils.isEmpty(error)) {
			dialog.setMessage(error);
		}

		dialog.show(); 
	}

	private void returnToHome() {
		finish();
	}

	@Override
	public void onStartRequestingForPackage() {
		updateLoadProgressVisibility();
	}

	@Override
	public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted) {
		AppUtils.logInfo("WebActivity: onPackageReady(). Version = " + packageData.getContentVersion());
		UpdateDialogActivity.tryLaunchActivity(this, packageData, isLoadStarted);
	}

	@Override
	public void onStartLoadingPackage() {
		updateLoadProgressVisibility();
	}

	@Override
	public void onLoadingProgressEx(int progPercent, int phoneProgPos, int nSuccessLoadedItems, int nTotalItems) {
	}

	@Override
	public void onStartPackageDataProcessing() {
	}

	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		// Starts from the base class's result, so a reselect can happen even when no map names
		// this module or item.
		boolean flNeedUpdate = super.onLoadPackageSucceeded(idMapsList, languageListChanged);
		boolean flDeleted = false;

		// Each map is matched on the first key found, in the order mod_del, mod_upd, item_del,
		// item_upd. Element 0 is the id; for items, element 1 is the module type id. A too-short
		// array or a null mItemWeb throws, and the swallowed exception simply skips that map.
		for(Map<String, long[]> map : idMapsList) {
			if(map.containsKey("mod_del")) {
				try {
					if( map.get("mod_del")[0] == getModuleId() ) {
						AppUtils.logInfo("Callback for data load: this module was deleted - " + getModuleId());
						flDeleted = true;
					}
				} catch (Exception e) {
				}
			}
			else if(map.containsKey("mod_upd")) {
				try {
					if( map.get("mod_upd")[0] == getModuleId() ) {
						AppUtils.logInfo("Callback for data load: this module was updated - " + getModuleId());
						flNeedUpdate = true;
					}
				} catch (Exception e) {
				}
			}
			else if(map.containsKey("item_del")) {
				try {
					long[] ids = map.get("item_del");
					if( ids[0] == mItemWeb.getId() && ids[1] == getModuleTypeId() ) {
						AppUtils.logInfo("Callback for data load: this item was deleted - typeId=" + ids[1] + ";  itemId=" + ids[0]);
						// A deleted item only triggers a reselect, not a close.
						flNeedUpdate = true;
					}
				} catch (Exception e) {
				}
			}
			else if(map.containsKey("item_upd")) {
				try {
					long[] ids = map.get("item_upd");
					if( ids[0] == mItemWeb.getId() && ids[1] == getModuleTypeId() ) {
						AppUtils.logInfo("Callback for data load: this item was updated - typeId=" + ids[1] + ";  itemId=" + ids[0]);
						flNeedUpdate = true;
					}
				}
				catch (Exception e) {
				}
			}
		}

		// Deletion wins over updates. A language change refreshes only when no reselect is
		// requested.
		if(flDeleted) {
			returnToHome();
		}
		else if(flNeedUpdate) {
			mDataSource.selectItemsAsync(getModuleId(), true);
		}
		else if(languageListChanged) {
			AppUtils.logDebug(getClass().getSimpleName() + " - refresh content because contene language list was changed. " + "New langId=" + getAppSettings().getLanguageId());
			refreshContentWithNewSettings();
		}

		// A deletion does not by itself make the result true.
		return flNeedUpdate;
	}

	@Override
	public void onLoadPackageFailure(String errorMessage) {
		updateLoadProgressVisibility();
	}

	@Override
	public void onModulesSelected(List<HotelModule> modules, long moduleIdToSelect) {
	}

	@Override
	public void onItemSelected(List<ModuleItemBasic> l, List<HotelModule> modulesDependFrom) {
		super.onItemSelected(l, modulesDependFrom);

		// Only the first item is used, and only if it is a web item. Otherwise the previous item
		// (possibly null) is kept and redrawn.
		if(l != null && l.size() > 0 && l.get(0) instanceof ModuleItemWeb) {
			mItemWeb = (ModuleItemWeb) l.get(0);
		}

		refreshContentWithNewSettings();
	}

	/**
	 * Runs after each selection and after a content language change. That is why a WuBook item
	 * gets the current language code again before its address is read.
	 */
	private void refreshContentWithNewSettings() {
		if(mItemWeb != null) {
			mProgress.setVisibility(View.VISIBLE);
			txtProgress.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.VISIBLE);
			findViewById(R.id.web_text_empty).setVisibility(View.GONE);

			if(mItemWeb instanceof ModuleItemWuBook) {
				((ModuleItemWuBook)mItemWeb).setUrlLangArgument(getAppSettings().getLanguage().getLanguageCode());
			}

			AppUtils.logInfo("Web container item selected - " + mItemWeb.getWebsite());

			showWebView();
			// External-only items go straight to the browser; the WebView is made visible but
			// loads nothing.
			if(mItemWeb.getActionType() == ModuleItemWeb.WebActionType.ACTION_EXTERN) {
				openLinkExternal(mItemWeb.getWebsite());
			}
			else {
				// Rebuilds the menu so the open-in-browser action matches this item.
				invalidateOptionsMenu();
				mWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// The WebView reports 0..100, but the window progress bar takes 0..10000,
						// so 45 percent becomes 4500.
						setProgress(newProgress * 100);
					}

					@Override
					public void onReceivedTitle(WebView view, String title) {
						// The title is stored first so that updateActionBarTitle can append it.
						strWebTitle = title;
						updateActionBarTitle();
					}
				});
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// Any load error reported here closes the activity through the dialog,
						// using the WebView's description as the message.
						exitWithError(description);
					}
				});
				mWebView.loadUrl(mItemWeb.getWebsite());
			}
		}
		else {
			// Without an item, only the empty-state text is shown.
			mProgress.setVisibility(View.GONE);
			txtProgress.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			findViewById(R.id.web_text_empty).setVisibility(View.VISIBLE);
		}
	}
}
