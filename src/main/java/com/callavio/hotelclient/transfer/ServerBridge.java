/*
 * Sends signed form POST requests to a hotel content server and downloads image assets into
 * memory. Each API call builds a JSON parameter object and wraps it with
 * buildPostRequestParameters into userId, authKey and parameters form fields. It sends them
 * through executeHttpPostWithRetry and parses the JSON reply into a response object, where result
 * code 1001 means success. Local failures get result code -1 and a reason taken from
 * executeHttpLastError or string resources, while server error codes become text through
 * getErrorReasonByCode and its static, locale-keyed cache. The endpoint paths are set by
 * updateServerPath, which the constructor calls before any API method can run.
 */
package com.callavio.hotelclient.transfer;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.security.HmacMD5;
import com.callavio.hotelclient.security.SecretKeyHolder;
import com.callavio.hotelclient.transfer.json.CheckHotelPinResponse;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.transfer.json.LoadAssetResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerBridge {

    private static final String TAG = "ServerBridge";

    /**
     * Total attempts per POST in executeHttpPostWithRetry, counting the first one.
     */
    private static final int N_RETRY	        	            = 3;
    /**
     * Sent as the userId form field with every request.
     */
    private static final String USER_ID                         = "111";

    /**
     * Called by loadAsset after each chunk is read, but only when the response reports a content
     * length and a listener was given; bytesRequired is that length.
     */
    public interface OnLoadingProgressListener {
        // (percent=0..100, bytesLoaded, bytesRequired)
        void onProgress(int percent, int bytes, int bytesRequired);
    }

    /**
     * Server error code to message cache, shared by all instances and rebuilt whenever the default
     * locale string differs from ERR_CODES_LOCALE_NAME.
     */
    private static SparseArray<String> ERROR_CODES = null;
    private static String ERR_CODES_LOCALE_NAME = "";

    private Context mContext;
    private HttpClient mHttpClient;
    /**
     * Holds the last failure text, either an exception message or an HTTP status line, and the API
     * methods copy it into the error reason when a POST yields null. It is not cleared on success,
     * so it can still hold text from an earlier call.
     */
    private String executeHttpLastError;

    private SSLSocketFactory mNaiveSSLSocketFactory;

    public ServerBridge(Context ctx, String pathToServer) {
        mContext = ctx;
        mHttpClient = HttpsClientBuilder.buildHttpsClient(ctx, false, false);
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new HttpsClientBuilder.NaiveX509TrustManager()}, null);
            mNaiveSSLSocketFactory = sc.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Must run here because both API methods post to the paths it sets.
        updateServerPath(pathToServer);
    }

    public Context getContext() { return mContext; }

    /**
     * Posts the form fields to fullPath and returns the response body, or null after failure.
     * Request headers are set once and reused by every attempt.
     */
    private String executeHttpPostWithRetry(String fullPath, List<NameValuePair> nvPairs) {
        int ct = 0;
        HttpPost req = new HttpPost(fullPath);

        req.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        req.setHeader("Connection", "Keep-Alive");
        req.setHeader("Accept", "application/json");

        while (ct < N_RETRY) {
            ct++;
            try {
                req.setEntity(new UrlEncodedFormEntity(nvPairs, HTTP.UTF_8));
                // A null caused by a non-200 status is returned at once, so only thrown exceptions
                // lead to another attempt.
                return executeHttpRequestSingle(req);

            } catch (Exception e) {
                e.printStackTrace();
                executeHttpLastError = e.getMessage();
                if (ct < N_RETRY) {
                    Log.e(TAG, "executeHttpPostWithRetry(). "+e.getMessage()+"; Try again");
                } else {
                    Log.e(TAG, "executeHttpPostWithRetry(). path="+fullPath+
                            ";  All retries failed");
                }
            }
        }//-- retry
        // Reached only after N_RETRY exceptions, with the last message left in
        // executeHttpLastError.
        return null;
    }//--end of executeHttpPostWithRetry

    /**
     * Runs one request and returns the body as text, or returns null for any status other than 200
     * after storing the status line in executeHttpLastError. Lines are read in the platform
     * default charset and joined without line breaks. Network errors propagate to the caller,
     * which counts them as a failed attempt.
     */
    private String executeHttpRequestSingle(HttpUriRequest req)throws Exception {
        HttpResponse resp;
        String content = null;
        BufferedReader rd = null;
        String line;
        StringBuilder data;

        try {
            resp = mHttpClient.execute(req);
            if (resp.getStatusLine().getStatusCode() != 200) {
                executeHttpLastError = resp.getStatusLine().toString();
                return null;
            }
            rd = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            data = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                data.append(line);
            }
            rd.close();
            content = data.toString();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        return content;
    }//--end of executeHttpRequestSingle

    /**
     * Builds the three form fields. authKey is an HmacMD5 code over the JSON text's bytes in the
     * platform default charset, keyed by SecretKeyHolder and turned into a string by
     * HmacMD5.bMasToString. The JSON text itself goes in the parameters field.
     */
    private List<NameValuePair> buildPostRequestParameters(String jsonRequestData) {
        HmacMD5 hmacEncoder = new HmacMD5(new SecretKeyHolder().getKey());
        byte[] authKeyBytes = hmacEncoder.createAuthKey( jsonRequestData.getBytes() );
        String authKeyHex = HmacMD5.bMasToString(authKeyBytes);

        List<NameValuePair> nvPairs = new ArrayList<>(3);
        nvPairs.add(new BasicNameValuePair("userId", USER_ID));
        nvPairs.add(new BasicNameValuePair("authKey", authKeyHex));
        nvPairs.add(new BasicNameValuePair("parameters", jsonRequestData));
        return nvPairs;
    }

    /////////////////////////////////////////////////////////////////////////////
    private String PATH_CHECK_PIN;
    private String PATH_GET_PACKAGE;

    /**
     * Appends fixed endpoint suffixes to the base path: a base of /api gives /api/checkpin and
     * /api/package. Calls made after this use the new paths.
     */
    public void updateServerPath(String newPath) {
        PATH_CHECK_PIN = newPath + "/checkpin";
        PATH_GET_PACKAGE = newPath + "/package";
    }

    /**
     * Checks a hotel PIN and, on success, returns basic hotel info and an optional logo asset.
     * Parse failures, missing fields and thrown exceptions all give result code -1 with a
     * localized reason, falling back to English text when mContext is null.
     */
    public CheckHotelPinResponse apiCheckHotelPin(String hotelPin)  {
        CheckHotelPinResponse ret = new CheckHotelPinResponse();
        JSONObject jParams;
        JSONObject jResponse;
        String response;
        String parameters;
        try {
            jParams = new JSONObject();
            jParams.put("appId", 1);
            jParams.put("pin", hotelPin);
            jParams.put("answerFormat", "json");

            parameters = jParams.toString();

            AppUtils.logDebug("Request to check hotel pin - " + parameters+ "  on "+  PATH_CHECK_PIN);
            response = executeHttpPostWithRetry(PATH_CHECK_PIN, buildPostRequestParameters(parameters));

            AppUtils.logDebug("Response for check hotel pin - " + response);

            // A null response means every attempt threw or the server answered with a non-200
            // status.
            if (response != null) {
                try {
                    jResponse = new JSONObject(response);
                } catch (JSONException jex) {
                    ret.setSucceeded(false);
                    ret.setResultCode(-1);
                    ret.setErrorReason(mContext != null? mContext.getString(R.string.err_json_format_response): "Bad JSON format in response");
                    return ret;
                }

                try {
                    ret.setResultCode(jResponse.getInt("result"));
                    // Only result 1001 counts as success; any other code is turned into text by
                    // getErrorReasonByCode.
                    ret.setSucceeded(ret.getResultCode() == 1001);
                    if (ret.wasSucceeded()) {
                        jParams = jResponse.getJSONObject("parameters");
                        // An empty parameters object is reported as an unpublished hotel: the
                        // result code stays 1001, but succeeded is set to false.
                        if (jParams.length() > 0) {
                            HotelBasicInfo hotelInfo = new HotelBasicInfo();

                            hotelInfo.setHotelPin(hotelPin);
                            hotelInfo.setHotelId(jParams.getLong("id"));
                            hotelInfo.setHotelName(jParams.getString("name"));
                            hotelInfo.setCountryName(jParams.getString("country"));
                            hotelInfo.setCityName(jParams.getString("city"));

                            // Logo parsing has its own catch, so a bad logo entry only drops the
                            // logo and the hotel info is still returned.
                            try {
                                JSONObject jLogoAsset = jParams.optJSONObject("logo");
                                if (jLogoAsset != null) {
                                    ImageAsset logoImage = new ImageAsset(jLogoAsset);
                                    hotelInfo.setHotelLogo(logoImage.getLink());
                                    ret.setHotelLogo(logoImage);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            hotelInfo.setVersion(0L);
                            ret.setHotelBasicInfo(hotelInfo);
                        } else {
                            ret.setResultCode(1001);
                            ret.setSucceeded(false);
                            ret.setErrorReason(mContext.getString(R.string.select_hotel_unpublished));
                        }
                    } else { // Not succeeded
                        ret.setErrorReason(getErrorReasonByCode(mContext, ret.getResultCode()));
                        // The server's own message is kept apart from the localized reason and is
                        // null when the field is absent.
                        ret.setServErrorMessage(jResponse.optString("errorMessage", null));
                    }

                } catch (JSONException jex) {
                    jex.printStackTrace();
                    AppUtils.logError("~Exception check hotel pin - " + jex.getMessage());
                    ret.setSucceeded(false);
                    ret.setResultCode(-1);
                    ret.setErrorReason(mContext != null? mContext.getString(R.string.err_response_no_field): "No shch field in response or bad field content");
                }
            } else {
                ret.setSucceeded(false);
                ret.setResultCode(-1);
                ret.setErrorReason(executeHttpLastError);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("~Exception check hotel pin - " + ex.getMessage());
            ret.setSucceeded(false);
            ret.setResultCode(-1);
            ret.setErrorReason(mContext != null? mContext.getString(R.string.err_internal_error, ex.getMessage()): ("Internal application error: "+ex.getMessage()));
        }
        return ret;
    }//--end of apiCheckHotelPin

    // (version contains current hotel version number)
    public GetCompressedPackageResponse apiGetCompressedPackage(long hotelID, String hotelPin, long version)  {
        // Asks for a zip package of the hotel's content, sending hotel id, PIN and the given
        // version. On success the response carries the link, content version and both sizes.
        GetCompressedPackageResponse ret = new GetCompressedPackageResponse();
        JSONObject jParams;
        JSONObject jResponse;
        String response;
        String parameters;
        try {
            jParams = new JSONObject();
            jParams.put("appId", 1);
            jParams.put("hotelId", hotelID);
            jParams.put("pin", hotelPin);
            jParams.put("version", version);
            jParams.put("dataFormat", "json");
            jParams.put("answerFormat", "json");
            jParams.put("compression", "zip");

            parameters = jParams.toString();

            AppUtils.logDebug("Request link to package - " + parameters);
            response = executeHttpPostWithRetry(PATH_GET_PACKAGE, buildPostRequestParameters(parameters));

            AppUtils.logDebug("Response for link to package - " + response);

            if (response != null) {
                try {
                    jResponse = new JSONObject(response);
                } catch (JSONException jex) {
                    ret.setSucceeded(false);
                    ret.setResultCode(-1);
                    ret.setErrorReason(mContext != null? mContext.getString(R.string.err_json_format_response): "Bad JSON format in response");
                    return ret;
                }

                try {
                    ret.setResultCode(jResponse.getInt("result"));
                    ret.setSucceeded(ret.getResultCode() == 1001);
                    if (ret.wasSucceeded()) {
                        jParams = jResponse.getJSONObject("parameters");
                        // If link, version, fileSize or compressSize is missing, the call still
                        // counts as succeeded, but zipLink is null and contentVersion falls back
                        // to the requested version, so callers must check zipLink. A malformed
                        // link throws an exception that is not a JSONException and ends in the
                        // outer catch as an internal error.
                        try {
                            ret.setZipLink(new URL(jParams.getString("link")));
                            ret.setContentVersion(jParams.getLong("version"));
                            ret.setContentSize(jParams.getInt("fileSize"));
                            ret.setCompressSize(jParams.getInt("compressSize"));

                        } catch (JSONException jex) {
                            ret.setContentVersion(version);
                            ret.setZipLink(null);
                        }
                    } else { // Not succeeded
                        ret.setErrorReason(getErrorReasonByCode(mContext, ret.getResultCode()));
                        ret.setServErrorMessage(jResponse.optString("errorMessage", null));
                    }

                } catch (JSONException jex) {
                    jex.printStackTrace();
                    AppUtils.logError("~Exception request link to package - " + jex.getMessage());
                    ret.setSucceeded(false);
                    ret.setResultCode(-1);
                    ret.setErrorReason(mContext != null? mContext.getString(R.string.err_response_no_field): "No shch field in response or bad field content");
                }
            } else {
                ret.setSucceeded(false);
                ret.setResultCode(-1);
                ret.setErrorReason(executeHttpLastError);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError("~Exception request link to package - " + ex.getMessage());
            ret.setSucceeded(false);
            ret.setResultCode(-1);
            ret.setErrorReason(mContext != null? mContext.getString(R.string.err_internal_error, ex.getMessage()): ("Internal application error: "+ex.getMessage()));
        }
        return ret;
    }//--end of apiGetCompressedPackage

    /**
     * Downloads the asset's link over http or https into memory and returns it in a
     * LoadAssetResponse. Any other protocol, an I/O error, or a byte count that differs from
     * Content-Length marks the result failed with a null raw asset.
     */
    public LoadAssetResponse loadAsset(ImageAsset asset, boolean progressUpdateFrequently, OnLoadingProgressListener progressListener) {
        int contentLength, bytesRead;
        long tStart, tEnd;
        int IO_BUFFER_SIZE = 8192;
        int MIN_IO_BUFFER_SIZE_FINE = 64;
        int MIN_IO_BUFFER_SIZE_COARSE = 760;
        int MAX_IO_BUFFER_SIZE = 16*1024;
        boolean sendProgressCallback;
        byte[] buffer;
        HttpURLConnection mConnection = null;
        InputStream istream = null;
        ByteArrayOutputStream ostream = null;
        URL url;
        LoadAssetResponse ret = new LoadAssetResponse(asset);

        try {
            url = asset.getLink();
            if (url.getProtocol().equalsIgnoreCase("http")) {
                mConnection = (HttpURLConnection)url.openConnection();
            } else if (url.getProtocol().equalsIgnoreCase("https")) {
                mConnection = (HttpsURLConnection)url.openConnection();
            } else {
                throw new IOException("Bad URL protocol - " + url.getProtocol());
            }

            mConnection.connect();
            contentLength = mConnection.getContentLength();
            // getContentLength gives -1 when the length is unknown; then no progress is reported
            // and the size check at the end is skipped.
            sendProgressCallback = (contentLength > -1) && (progressListener != null);
            istream = mConnection.getInputStream();

            if (sendProgressCallback) {
                // Sizes the buffer for about 20 fine or 10 coarse progress steps, with a minimum
                // of 64 or 760 bytes and a maximum of 16384 bytes. For example, 100000 bytes in
                // fine mode gives 5000. 5000 bytes in coarse mode gives 500, which is raised to
                // 760. 1000000 bytes in coarse mode gives 100000, which is cut to 16384.
                IO_BUFFER_SIZE = (int)Math.floor(contentLength/(progressUpdateFrequently? 20.0f: 10.0f));
                if (IO_BUFFER_SIZE < (progressUpdateFrequently? MIN_IO_BUFFER_SIZE_FINE: MIN_IO_BUFFER_SIZE_COARSE)) IO_BUFFER_SIZE = (progressUpdateFrequently? MIN_IO_BUFFER_SIZE_FINE: MIN_IO_BUFFER_SIZE_COARSE);
                if (IO_BUFFER_SIZE > MAX_IO_BUFFER_SIZE) IO_BUFFER_SIZE = MAX_IO_BUFFER_SIZE;
            }

            // Preallocates the known length plus 128 bytes so the stream does not grow while
            // reading; an unknown length starts at the buffer size.
            ostream = new ByteArrayOutputStream(contentLength > -1? (contentLength+128): IO_BUFFER_SIZE);
            buffer = new byte[IO_BUFFER_SIZE];
            bytesRead = 0;
            AppUtils.logDebug("Start loading asset - "+ asset.getMetaName() +"; asset size = "+asset.getMetaSize()+";  buffer size = "+IO_BUFFER_SIZE);
            while (true) {
                tStart = System.currentTimeMillis();
                int bytesReadPart = istream.read(buffer);
                if (bytesReadPart < 0) {
                    break;
                } else {
                    ostream.write(buffer, 0, bytesReadPart);
                    bytesRead += bytesReadPart;

                    if ((sendProgressCallback)) {
                        // Percent is rounded, so 5000 of 100000 bytes gives 5.
                        progressListener.onProgress(Math.round(bytesRead*(100.0f/contentLength)), bytesRead, contentLength);
                    }

                    tEnd = System.currentTimeMillis() - tStart;
                    // In fine mode each read is padded to at least 180 ms, which spreads progress
                    // callbacks out. For example, 20 reads of 5000 bytes make a 100000-byte file
                    // take at least about 3.6 s.
                    if (progressUpdateFrequently && tEnd < 180) {
                        try {
                            Thread.sleep(180 - tEnd);
                        } catch (Exception ex) {
                        }
                    }
                }
            }//-- end of while

            byte[] bytesAll = ostream.toByteArray();
            // Rejects a body shorter or longer than the length the server declared.
            if ((contentLength > -1) && (bytesAll.length != contentLength)) {
                throw new IOException("Bad bytes count read - " + bytesAll.length + ". Must be - " + contentLength);
            }

            ret.setRawAsset(bytesAll);
            // The load time is stamped only when the asset's current value is zero or more;
            // negative values are left unchanged.
            if (ret.getImageAsset().getTimeLoaded() >= 0) {
                ret.getImageAsset().setTimeLoaded(System.currentTimeMillis());
            }
            ret.setSucceeded(true);

        } catch (IOException ioex) {
            ioex.printStackTrace();
            ret.setSucceeded(false);
            ret.setRawAsset(null);
        } finally {
            if (istream != null) try {istream.close();} catch (Exception ex){};
            if (ostream != null) try {ostream.close();} catch (Exception ex){};
            if (mConnection != null) try {mConnection.disconnect();} catch (Exception ex){};
        }

        return ret;
    }

    /**
     * Maps a server error code to localized text: 3004 returns err_server_resp_code_3004, while an
     * unlisted code such as 5000 is formatted into err_server_resp_code_unknown. The static cache
     * is built from ctx on first use and rebuilt whenever Locale.getDefault() changes, so ctx must
     * not be null at those times.
     */
    public static String getErrorReasonByCode(Context ctx, int errCode) {
        String currLocName = Locale.getDefault().toString();
        if(ERROR_CODES == null || !ERR_CODES_LOCALE_NAME.equals(currLocName)) {
            ERR_CODES_LOCALE_NAME = currLocName;
            ERROR_CODES = new SparseArray<>();
            ERROR_CODES.put(3001, ctx.getString(R.string.err_server_resp_code_3001));
            ERROR_CODES.put(3004, ctx.getString(R.string.err_server_resp_code_3004));
            ERROR_CODES.put(3006, ctx.getString(R.string.err_server_resp_code_3006));
            ERROR_CODES.put(3007, ctx.getString(R.string.err_server_resp_code_3007));
            ERROR_CODES.put(3014, ctx.getString(R.string.err_server_resp_code_3014));
            ERROR_CODES.put(3017, ctx.getString(R.string.err_server_resp_code_3017));
            ERROR_CODES.put(3023, ctx.getString(R.string.err_server_resp_code_3023));
        }

        String ret = ERROR_CODES.get(errCode);
        if (ret == null) {
            ret = ctx.getString(R.string.err_server_resp_code_unknown, errCode);
        }

        return ret;
    }

}
