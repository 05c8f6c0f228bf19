/*
 * Verifies a hotel PIN with the server behind a progress dialog and stores what comes back.
 * doInBackground saves the returned hotel basic info and, when one is present, caches the hotel
 * logo; a failed save turns the response into a failure. The dialog is shown in onPreExecute and
 * dismissed in onCancelled or onPostExecute, which also drop the activity reference before handing
 * the response to the listener. buildErrorMessage turns a failed response's result code into
 * display text.
 */
package com.callavio.hotelclient.coredata.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.transfer.json.CheckHotelPinResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

public class CheckHotelPinTask extends AsyncTask<String, Void, CheckHotelPinResponse> {
    private Activity mActivity;
    private DataSource mDataSource;
    private ProgressDialog pd;
    private OnCheckHotelPinTaskListener listener;

    public CheckHotelPinTask(Activity activity, DataSource ds, OnCheckHotelPinTaskListener l) {
        mActivity = activity;
        mDataSource = ds;
        listener = l;
    }

    @Override
    protected void onPreExecute() {
        pd = AppUtils.getProgressDialog(mActivity);
        pd.show();
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected CheckHotelPinResponse doInBackground(String... params) {
        // params[0] is the PIN, so at least one argument must be passed.
        CheckHotelPinResponse response = mDataSource.getServer().apiCheckHotelPin(params[0]);
        if (response.wasSucceeded()) {
            // A successful server answer is still reported as failed, with code -1 and a
            // storage-failure reason, when the info can't be saved.
            if (response.getHotelBasicInfo().save(mDataSource.getContext()) == false) {
                response.setSucceeded(false);
                response.setResultCode(-1);
                response.setServErrorMessage(null);
                response.setErrorReason(mDataSource.getContext().getString(R.string.err_internal_error,
                        mDataSource.getContext().getString(R.string.err_storage_failure)));
            } else {
                if (response.getHotelLogo() != null) {
                    // The logo is cached only after the hotel info was saved, and is passed an
                    // empty byte array.
                    mDataSource.cacheAsset(response.getHotelLogo(), new byte[0], true, false);
                }
            }
        }
        // Runs on every path, success or failure, before the response is returned.
        mDataSource.instantiateServer();
        return response;
    }

    @Override
    protected void onCancelled(CheckHotelPinResponse result) {
        mActivity = null;
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        if (listener != null) {
            listener.onCancelled(result);
        }
    }

    @Override
    protected void onPostExecute(CheckHotelPinResponse result) {
        mActivity = null;
        // result is used without a null check, so doInBackground's response must be non-null.
        AppUtils.logDebug("CheckPin response: " + result.toString());

        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }

    public static String buildErrorMessage(Context context, CheckHotelPinResponse response) {
        String ret;
        // Codes 3014 and 3023 are checked before the negative range. For 3023 the response's own
        // reason text is shown as is, and any other non-negative code gets the generic server
        // error.
        if (response.getResultCode() == 3014) //no such hotel
            ret = context.getString(R.string.err_no_hotel_for_pin);
        else if (response.getResultCode() == 3023) //custom
            ret = response.getErrorReason();
        else if (response.getResultCode() < 0) //connection problems
            ret = context.getString(R.string.err_connection_problems);
        else
            ret = context.getString(R.string.err_general_server_error);
        return ret;
    }

    public interface OnCheckHotelPinTaskListener {
        void onPreExecute();
        void onPostExecute(CheckHotelPinResponse response);
        void onCancelled(CheckHotelPinResponse response);
    }
}
