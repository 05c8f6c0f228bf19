/*
 * Rebuilds a module item of a given type from JSON and loads the modules that depend on a module,
 * off the UI thread. doInBackground parses the constructor's JSON into mItem and then queries the
 * database. The listener then gets both the item and the module list, on completion or on
 * cancellation.
 */
package com.callavio.hotelclient.coredata.task;

import android.os.AsyncTask;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemOffer;
import com.callavio.hotelclient.model.ModuleItemRoom;

import java.util.List;

public class FetchModulesDependFromTask extends AsyncTask<Long, Void, List<HotelModule>> {
    private String mItemJson;
    private ModuleItemBasic mItem;
    private DataSource mDataSource;
    private OnFetchModulesDependFromListener listener;

    public FetchModulesDependFromTask(DataSource ds, String itemJson, OnFetchModulesDependFromListener l) {
        mDataSource = ds;
        mItemJson = itemJson;
        listener = l;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected List<HotelModule> doInBackground(Long... params) {
        //params[0] - module id; params[1] - item type
        if (params[1] == HotelModule.TYPE_ID_OFFERS) {
            // At least two arguments are required. Only the offers, facilities and rooms types are
            // accepted; any other type throws before the database is queried.
            mItem = new ModuleItemOffer();
            ((ModuleItemOffer)mItem).fromJson(mItemJson);
        }
        else if (params[1] == HotelModule.TYPE_ID_FACILITIES) {
            mItem = new ModuleItemFacility();
            ((ModuleItemFacility)mItem).fromJson(mItemJson);
        }
        else if (params[1] == HotelModule.TYPE_ID_ROOMS) {
            mItem = new ModuleItemRoom();
            ((ModuleItemRoom)mItem).fromJson(mItemJson);
        }
        else throw new IllegalArgumentException("Bad item type - " + params[1]);
        // mItem is written on the worker thread and read in onPostExecute or onCancelled;
        // AsyncTask makes that write visible to those callbacks.
        return mDataSource.getDatabase().selectDependModules(params[0]);
    }

    @Override
    protected void onCancelled(List<HotelModule> result) {
        if (listener != null) {
            listener.onCancelled(mItem, result);
        }
    }

    @Override
    protected void onPostExecute(List<HotelModule> result) {
        if (listener != null) {
            listener.onComplete(mItem, result);
        }
    }

    public interface OnFetchModulesDependFromListener {
        void onPreExecute();
        void onComplete(ModuleItemBasic item, List<HotelModule> modules);
        void onCancelled(ModuleItemBasic item, List<HotelModule> modules);

    }
}
