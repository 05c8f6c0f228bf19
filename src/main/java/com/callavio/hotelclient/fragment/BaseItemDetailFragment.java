/*
 * Base for fragments that show one module item. It records the item, works out from the published
 * dependent modules whether Facebook and Twitter sharing are offered, and shows a share action in
 * the options menu to match. setItem feeds setActionButtonsVisibility, which sets the two share
 * flags and asks the attached activity to rebuild its menu. onCreateOptionsMenu and
 * buildShareDialog then read those flags. Each share entry starts a share activity with the
 * subclass's item JSON, the module languages from the arguments and the module type ID.
 * mContactsClickListener turns clicks on email, phone and web views into view or call intents for
 * the current item.
 */
package com.callavio.hotelclient.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.callavio.hotelclient.BaseActionBarActivity;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemContactable;
import com.callavio.hotelclient.model.ModuleItemPhoneable;
import com.callavio.hotelclient.model.PhoneNumber;
import com.callavio.hotelclient.social.ShareActivityFacebook;
import com.callavio.hotelclient.social.ShareActivityTwitter;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseItemDetailFragment extends Fragment {

    /**
     * Set by setItem and read only through getBaseItem, which mContactsClickListener uses to pick
     * the contact target.
     */
    private ModuleItemBasic mItem;
    public abstract boolean refreshContentWithNewSettings();
    
    /**
     * When true, setItem ignores the dependent modules, so both share flags end up false.
     */
    private boolean isBlank = false;
    /**
     * Both flags are written only by setActionButtonsVisibility. They decide whether the menu
     * action and each dialog entry appear.
     */
    private boolean isFacebookShareEnabled = false;
    private boolean isTwitterShareEnabled = false;
    /**
     * Holds the last dialog built, so a share click can dismiss it after starting the share
     * activity.
     */
    private AlertDialog mShareDialog;
    /**
     * Never null after onCreate, so every share intent carries a list, even an empty one.
     */
    private ArrayList<String> mModuleLanguages;
    
    /**
     * Non-null only between onAttach and onDetach. Every menu invalidation checks it first.
     */
    protected BaseActionBarActivity mActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActionBarActivity)activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A missing "module_languages" key yields null, which the next lines replace with an empty
        // list.
        mModuleLanguages = getArguments().getStringArrayList("module_languages");
        if(mModuleLanguages == null) {
            mModuleLanguages = new ArrayList<String>();
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_sharing, menu);
        MenuItem itemShare = menu.findItem(R.id.action_share_fragment);
        // The action is shown and enabled when either network is on. For example, Facebook off and
        // Twitter on still shows it.
        itemShare.setVisible(isFacebookShareEnabled || isTwitterShareEnabled);
        itemShare.setEnabled(isFacebookShareEnabled || isTwitterShareEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share_fragment:
                // A new dialog is built on each selection, so its entries reflect the flags at
                // that moment.
                AlertDialog shareDialog = buildShareDialog();
                shareDialog.show();

            default:
                break;
        }
        
        // The super result is returned for every item, including the share action.
        return super.onOptionsItemSelected(item);
    };

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Only dependent modules of the two share types that are published count. The set merges
     * duplicates. For example, a published Twitter module plus an unpublished Facebook module
     * gives {Twitter}, so only Twitter sharing is on. dependedModules is iterated unless the
     * fragment is blank.
     */
    protected void setItem(ModuleItemBasic item, List<HotelModule> dependedModules) {
        mItem = item;

        Set<Integer> depTypesIds = new HashSet<Integer>();

        if (!isBlank()) {
            for (HotelModule depModule : dependedModules) {
                // The type ID is narrowed to int so it can drive the switch and go into the
                // Integer set.
                int depTypeId = (int)depModule.getTypeId();

                switch (depTypeId) {
                    // 11 - Twitter, 12 - Facebook
                    case HotelModule.TYPE_ID_SHARE_TWITTER:
                    case HotelModule.TYPE_ID_SHARE_FACEBOOK:
                        if (depModule.isPublished()) {
                            depTypesIds.add(depTypeId);
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Runs even when blank, with an empty set, which clears both flags.
        setActionButtonsVisibility(depTypesIds);
    }

    protected ModuleItemBasic getBaseItem() {
        return mItem;
    }
    
    public boolean isBlank() {
        return isBlank;
    }

    public void setBlank(boolean isBlank) {
        this.isBlank = isBlank;
        // Only the menu is rebuilt here. The share flags keep whatever setActionButtonsVisibility
        // last set.
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    public boolean isFacebookShareEnabled() {
        return isFacebookShareEnabled;
    }

    public boolean isTwitterShareEnabled() {
        return isTwitterShareEnabled;
    }

    /**
     * A null set is treated like an empty one: both flags become false.
     */
    protected void setActionButtonsVisibility(Set<Integer> dependedModulesTypeIds) {

        if(dependedModulesTypeIds != null){
            isFacebookShareEnabled = dependedModulesTypeIds.contains(HotelModule.TYPE_ID_SHARE_FACEBOOK);
            isTwitterShareEnabled = dependedModulesTypeIds.contains(HotelModule.TYPE_ID_SHARE_TWITTER);
        } else {
            isFacebookShareEnabled = false;
            isTwitterShareEnabled = false;
        }
        
        // Invalidating makes the host call onCreateOptionsMenu again, so the share action follows
        // the new flags.
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }
    
    /**
     * Needs an attached fragment, because it starts the activity through mActivity.
     */
    private View.OnClickListener mOnFacebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mActivity, ShareActivityFacebook.class);
            intent.putExtra("item", getItemToShareAsJSON());
            intent.putExtra("mod_languages", mModuleLanguages);
            intent.putExtra("mod_type_id", getModuleTypeId());
            // Started through the host activity, so the result is delivered to the activity's
            // onActivityResult, not this fragment's.
            mActivity.startActivityForResult(intent, 103);
            if(mShareDialog != null){
                mShareDialog.dismiss();
            }
        }
    };

    /**
     * Same as the Facebook listener, but it targets the Twitter share activity.
     */
    private View.OnClickListener mOnTwitterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mActivity, ShareActivityTwitter.class);
            intent.putExtra("item", getItemToShareAsJSON());
            intent.putExtra("mod_languages", mModuleLanguages);
            intent.putExtra("mod_type_id", getModuleTypeId());
            mActivity.startActivityForResult(intent, 103);
            if(mShareDialog != null){
                mShareDialog.dismiss();
            }
        }
    };
    
    /**
     * The dialog is created anew on every call, because a shown dialog keeps its first content
     * view. Its content view is inflated again too, so entry visibility always matches the current
     * share flags.
     */
    private AlertDialog buildShareDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share_with)
        .setView(null)
        .setNegativeButton(android.R.string.cancel, null);
        mShareDialog = builder.create();
        
        // Inflated without a parent, since the dialog hosts the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_share, null);
        View facebook = view.findViewById(R.id.share_facebook);
        facebook.setVisibility(isFacebookShareEnabled ? View.VISIBLE : View.GONE);
        facebook.setOnClickListener(mOnFacebookClickListener);
        
        View twitter = view.findViewById(R.id.share_twitter);
        twitter.setVisibility(isTwitterShareEnabled ? View.VISIBLE : View.GONE);
        twitter.setOnClickListener(mOnTwitterClickListener);
        
        View divider = view.findViewById(R.id.share_divider_1);
        // The divider appears only when both entries are visible, to separate them.
        divider.setVisibility(isFacebookShareEnabled  &&  isTwitterShareEnabled ? View.VISIBLE : View.GONE);
        
        // The view is attached after create(). The stored dialog is returned, so the share
        // listeners dismiss the same instance that gets shown.
        mShareDialog.setView(view);
        
        return mShareDialog;
    }

    /**
     * Supplies the "item" extra for both share activities.
     */
    protected abstract String getItemToShareAsJSON();
    /**
     * Supplies the "mod_type_id" extra for both share activities.
     */
    protected abstract long getModuleTypeId();
    
    /**
     * Maps the clicked view's ID to a URI. Each case checks the item's capability with instanceof,
     * so an item that lacks it produces no intent.
     */
    protected View.OnClickListener mContactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Uri target = null;
                String targetActivityAction = Intent.ACTION_VIEW;
                
                switch (view.getId()) {
                    case R.id.item_detail_email:
                    case R.id.item_detail_email_badge:
                        if (getBaseItem() instanceof ModuleItemContactable) {
                            String emailUriString = ((ModuleItemContactable)getBaseItem()).getEmail();
                            // The address is appended after the mailto scheme without encoding.
                            target = Uri.parse("mailto:" + emailUriString);
                        }
                        break;

                    case R.id.item_detail_phone:
                    case R.id.item_detail_phone_badge:
                        if (getBaseItem() instanceof ModuleItemPhoneable) {
                            PhoneNumber phoneNumber = ((ModuleItemPhoneable)getBaseItem()).getPhoneNumber();
                            // Only a valid, callable number switches the action to ACTION_CALL.
                            // Otherwise target stays null and nothing starts.
                            if (phoneNumber.isValid()  &&  phoneNumber.isCallable) {
                                targetActivityAction = Intent.ACTION_CALL;
                                target = Uri.parse("tel:" + phoneNumber.number);
                            }
                        }
                        break;
                        
                    case R.id.item_detail_web:
                    case R.id.item_detail_web_badge:
                        if (getBaseItem() instanceof ModuleItemContactable) {
                            // The website string is parsed as it is, with no scheme added.
                            target = Uri.parse(((ModuleItemContactable)getBaseItem()).getWebsite());
                        }
                        break;

                    default:
                        break;
                }
                
                // Unknown view IDs and unsupported items leave target null, so the click does
                // nothing.
                if (target != null) {
                    Intent intent = new Intent(targetActivityAction, target);
                    startActivity(intent);
                }
                
            } catch (Exception ex) {
                // Any failure, such as no activity able to handle the intent, is only printed and
                // the click is dropped.
                ex.printStackTrace();
            }
        }
    };
}
