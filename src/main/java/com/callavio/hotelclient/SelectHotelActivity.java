/*
 * Routes the user either into the hotel app or to a hotel PIN entry screen. With hotel info in
 * preferences, it starts HomeScreenActivity (plus CheckForUpdateService) when data was loaded, or
 * LoadHotelActivity otherwise, then finishes. Without it, it may go straight to loading, or it
 * builds the PIN screen, whose sizes and text sizes are computed once from the measured root as
 * fractions of the window. A completed PIN starts a CheckHotelPinTask; isPinChecking limits this
 * to one check at a time, and the listener then opens loading, shows an inline error, or shows a
 * retry dialog.
 */
package com.callavio.hotelclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.coredata.task.CheckHotelPinTask;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.service.CheckForUpdateService;
import com.callavio.hotelclient.transfer.json.CheckHotelPinResponse;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageWorker;
import com.callavio.imgloader.Size;
import com.callavio.widgets.IntKeyboardView;
import com.callavio.widgets.PinEditText;

public class SelectHotelActivity extends Activity {

    /**
     * onActivityResult finishes this activity for either request code.
     */
    private final static int REQUEST_CODE_HOMESCREEN = 1000;
    private final static int REQUEST_CODE_LOADHOTEL = 1001;

    /**
     * Filled from the default display in onCreate; the layout listener uses its density and
     * scaledDensity.
     */
    private DisplayMetrics mDispMetrics = new DisplayMetrics();
    private View mRootView, vTopLine, vLine;
    private ImageView imgLogo, imgBell;

    private PinEditText edtPin;
    private TextView txtPrompt, txtErrMessage;
    private RelativeLayout rlBotContainer;
    private Button btnScanQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_select_hotel);

        //проверим, может уже запускали приложение и PIN-код заполнен
        HotelBasicInfo basicInfo = HotelBasicInfo.restoreFromPrefs(this);
        // Null means no hotel has been saved yet, so the PIN screen path below is taken.
        if (basicInfo != null){
            //дальше сразу без диалогов на основной экран
            if (basicInfo.wasHotelDataLoaded()) {
                final Intent serviceIntent = new Intent(this, CheckForUpdateService.class);
                // The update-check service is started with the "noupdate" extra set to true.
                serviceIntent.putExtra("noupdate", true);

                startService(serviceIntent);

                Intent homeIntent = new Intent(this, HomeScreenActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(homeIntent, REQUEST_CODE_HOMESCREEN);
            } else {
                //иначе запускаем загрузку полюбэ
                startActivityForResult(new Intent(this, LoadHotelActivity.class), REQUEST_CODE_LOADHOTEL);
            }
            // Finishing right after starting the next screen keeps this selector out of the back
            // stack.
            finish();
        } else {
            //сразу в LoadHotel если value не пустое!
            if (!TextUtils.isEmpty("YOUR_HOTEL_PIN")){
                startActivityForResult(new Intent(this, LoadHotelActivity.class), REQUEST_CODE_LOADHOTEL);
                finish();
                return;
            }

            mRootView = findViewById(R.id.select_hotel_root);
            vTopLine = findViewById(R.id.select_hotel_top_line);
            imgLogo = (ImageView)findViewById(R.id.select_hotel_logo);
            txtPrompt = (TextView)findViewById(R.id.select_hotel_prompt);
            txtErrMessage = (TextView)findViewById(R.id.select_hotel_err_message);
            edtPin = (PinEditText)findViewById(R.id.select_hotel_edit_pin);
            rlBotContainer = (RelativeLayout)findViewById(R.id.select_hotel_bottom_container);
            vLine = findViewById(R.id.select_hotel_ic_line);
            imgBell = (ImageView)findViewById(R.id.select_hotel_ic_bell);
            btnScanQr = (Button)findViewById(R.id.select_hotel_scan);

            final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            // Metrics are read here, before the layout listener needs them.
            wm.getDefaultDisplay().getMetrics(mDispMetrics);

            //make logo!
            final Bitmap hipLogo = ImageWorker.decodeBitmapFromResource(getResources(), R.drawable.hip_logo_big, new Size(0, 0));
            imgLogo.setImageBitmap(hipLogo);

            final Bitmap bmpBell = ImageWorker.decodeBitmapFromResource(getResources(), R.drawable.ic_bell, new Size(0, 0));
            imgBell.setImageBitmap(bmpBell);

            // Sizing needs measured dimensions, so it runs on the first global layout and the
            // listener removes itself at the end, making this a one-time pass.
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //stretch image logo
                    int Wwindow = mRootView.getMeasuredWidth(),
                            Hwindow = mRootView.getMeasuredHeight(),
                            Wtarg = Wwindow-(edtPin.getSidePadding()*2),
                            Hlogo = Math.round((float)(hipLogo.getHeight()*Wtarg)/hipLogo.getWidth()),
                            logoTopMargin = Math.round(Hwindow * 0.1056f);//10.56%

                    // The top line is 0.704% of root height but at least 4dp: at height 1920 that
                    // is round(13.52)=14 px, above the 12 px minimum at density 3.
                    vTopLine.getLayoutParams().height = Math.max(Math.round(Hwindow * 0.00704f), //0.704%
                            Math.round(4*mDispMetrics.density));
                    vTopLine.invalidate();

                    // Wtarg is root width minus the PIN field's side padding on both sides, and
                    // Hlogo keeps the logo's aspect ratio: width 1080, padding 60 and a 600x200
                    // logo give Wtarg 960 and Hlogo round(200*960/600)=320.
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)imgLogo.getLayoutParams();
                    mlp.width = Wtarg;
                    mlp.height = Hlogo;
                    mlp.topMargin = logoTopMargin;
                    imgLogo.invalidate();
                    //calc margins for bottom elements
                    final int m1 = Math.round(Hwindow * 0.0220f),//2.20%
                            m2 = Math.round(Hwindow * 0.0185f);//1.85%
                    float tsize1 = Hwindow*0.03200f,//3.20%
                            tsize2 = Hwindow*0.027f;//2.7%
                    // vSize is the height of prompt text, error text, both margins and the PIN
                    // field; at height 1920 the texts give round(61.44+51.84)=113, and m1=42,
                    // m2=36.
                    int vSize = Math.round(tsize1+tsize2);
                    vSize += m1+m2+edtPin.getMeasuredHeight();

                    // setTextSize(float) takes sp, so dividing the pixel target by scaledDensity
                    // makes the rendered text match it.
                    txtPrompt.setTextSize(tsize1/mDispMetrics.scaledDensity);
                    ((ViewGroup.MarginLayoutParams)txtPrompt.getLayoutParams()).bottomMargin = m1;
                    txtErrMessage.setTextSize(tsize2/mDispMetrics.scaledDensity);
                    ((ViewGroup.MarginLayoutParams)txtErrMessage.getLayoutParams()).topMargin = m2;
                    ((LinearLayout)edtPin.getParent()).invalidate();

                    final int topContH = ((RelativeLayout)imgLogo.getParent()).getMeasuredHeight();
                    // The leftover room in the top container after the logo's margin, the logo and
                    // the PIN block.
                    int freeDeltaTopH = topContH - (logoTopMargin+Hlogo+vSize);
                    // With less leftover room than the logo's height, the logo is centred instead:
                    // container 1000, Hlogo 320, vSize 400 gives margin (1000-320-400)/2=140,
                    // clamped to 0 if the content overflows.
                    if (freeDeltaTopH < Hlogo){
                        logoTopMargin = (topContH-Hlogo-vSize)/2;
                        mlp.topMargin = logoTopMargin > 0 ? logoTopMargin : 0;
                    }

                    //-region BOTTOM
                    //basic Size of bell = 9.38% of Wwindow, keep aspect ratio
                    float Wbell = Wwindow*0.0938f,
                            Hbell = Wbell*bmpBell.getHeight()/bmpBell.getWidth();
                    // The bell is 9.38% of root width with its bitmap's aspect ratio: width 1080
                    // gives about 101 px, and a square bitmap gives the same height.
                    ViewGroup.LayoutParams lp = imgBell.getLayoutParams();
                    lp.width = Math.round(Wbell);
                    lp.height = Math.round(Hbell);
                    mlp = (ViewGroup.MarginLayoutParams)vLine.getLayoutParams();
                    mlp.width = Wtarg;
                    // The line under the bell is 6.52% of the bell's height and sits 26.09% of
                    // that height above its bottom, which is about 7 and 26 px for a 101 px bell.
                    mlp.height = Math.round(Hbell * 0.06520f);
                    mlp.bottomMargin = Math.round(Hbell * 0.26090f);

                    mlp = (ViewGroup.MarginLayoutParams)((FrameLayout)imgBell.getParent()).getLayoutParams();
                    // The bell's frame sits 10.5% of the bottom container's height from its top.
                    mlp.topMargin = Math.round(0.105f*rlBotContainer.getMeasuredHeight());
                    ((FrameLayout)imgBell.getParent()).invalidate();
                    //button
                    mlp = (ViewGroup.MarginLayoutParams)btnScanQr.getLayoutParams();
                    mlp.width = Wtarg;
                    // The button height is 16.12% of its width, so a width of 960 gives
                    // round(154.75)=155; its top margin is 41.84% of the bottom container's
                    // height.
                    mlp.height = Math.round(Wtarg*.1612f);
                    mlp.topMargin = Math.round(0.41840f*rlBotContainer.getMeasuredHeight());
                    btnScanQr.setTextSize(tsize2 / mDispMetrics.scaledDensity);
                    btnScanQr.invalidate();
                    //-endregion BOTTOM
                    mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            //IntKeyboardView from Layout
            edtPin.setIntKeyboardView((IntKeyboardView)findViewById(R.id.select_hotel_keyboard));
            // A complete PIN hides the error and the keyboard and starts the check; dismissing
            // only hides the error.
            edtPin.setOnPinEditListener(new PinEditText.OnPinEditListener() {
                @Override
                public void onEntered(String pinCode) {
                    txtErrMessage.setVisibility(View.INVISIBLE);
                    edtPin.hideIntKeyboard(false);
                    tryLaunchCheckPin(pinCode);
                }

                @Override
                public void onDismiss() {
                    txtErrMessage.setVisibility(View.INVISIBLE);
                }
            });

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes finish this activity; any other code is ignored.
        switch (requestCode){
            case REQUEST_CODE_HOMESCREEN:
            case REQUEST_CODE_LOADHOTEL:
                finish();
        }
    }

    //region CHECK_PIN
    private boolean isPinChecking = false;

    /**
     * A delay of 0 checks at once; otherwise the check is posted on edtPin after the given number
     * of milliseconds, which is 120 for a retry.
     */
    private void launchCheckHotelPinTaskAgain(final String hotelPin, long delay){
        if (delay == 0){
            tryLaunchCheckPin(hotelPin);
        } else {
            edtPin.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryLaunchCheckPin(hotelPin);
                }
            }, delay);
        }
    }

    private void tryLaunchCheckPin(String pin){
        // Guards against parallel checks: the flag is set here and cleared only in onPostExecute
        // or onCancelled, so a PIN entered meanwhile is dropped.
        if (!isPinChecking) {
            isPinChecking = true;
            final Activity that = this;
            // The task gets this activity, the shared DataSource instance and the listener below.
            final CheckHotelPinTask hotelPinTask = new CheckHotelPinTask(that, DataSource.getInstance(that), mCheckPinListener);
            hotelPinTask.execute(pin);
        }
    }

    private CheckHotelPinTask.OnCheckHotelPinTaskListener mCheckPinListener = new CheckHotelPinTask.OnCheckHotelPinTaskListener() {
        @Override
        public void onPreExecute() {
            isPinChecking = true;
        }

        @Override
        public void onPostExecute(CheckHotelPinResponse response) {
            isPinChecking = false;
            Context context = SelectHotelActivity.this;
            // On success, LoadHotelActivity starts without a request code and this screen
            // finishes.
            if (response.wasSucceeded()){
                startActivity(new Intent(SelectHotelActivity.this, LoadHotelActivity.class));
                finish();
            } else {
                String message = null;
                // Only these result codes produce an inline message: 3014 the bad-PIN string, 1001
                // the server's reason or the unpublished string, and 3023 the server's reason,
                // which may be null. Any other code leaves message null and leads to the dialog.
                switch (response.getResultCode()){
                    case 3014:
                        message = getString(R.string.select_hotel_bad_pin);
                        break;
                    case 1001:
                        if (response.getErrorReason() != null) {
                            message = response.getErrorReason();
                        } else {
                            message = getString(R.string.select_hotel_unpublished);
                        }
                        break;
                    case 3023:
                        message = response.getErrorReason();
                        break;
                }

                // The inline error path clears the PIN and reopens the keyboard for a new attempt.
                if (message != null) {
                    txtErrMessage.setText(message);
                    txtErrMessage.setVisibility(View.VISIBLE);
                    //- clear pin
                    edtPin.clear();
                    edtPin.showIntKeyboard();
                } else {
                    //system alert dialog
                    AlertDialog alertDialog = new AlertDialog.Builder(SelectHotelActivity.this)
                            .setTitle(R.string.select_hotel_err_dialog_title)
                            .setMessage(CheckHotelPinTask.buildErrorMessage(context, response))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.btn_title_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Retrying checks the PIN currently in the field after 120 ms,
                                    // still subject to the isPinChecking guard.
                                    launchCheckHotelPinTaskAgain(edtPin.getPinCode(), 120L);
                                }
                            })
                            .setNegativeButton(R.string.btn_title_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Cancelling returns to an empty PIN with the keyboard shown.
                                    txtErrMessage.setVisibility(View.INVISIBLE);
                                    //- clear pin
                                    edtPin.clear();
                                    edtPin.showIntKeyboard();
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            }
        }

        @Override
        public void onCancelled(CheckHotelPinResponse response) {
            // Resetting the flag on cancel lets a new PIN be checked.
            isPinChecking = false;
        }
    };
    //endregion CHECK_PIN

    private void populateServChecker(AppSettings as){
    }
}
