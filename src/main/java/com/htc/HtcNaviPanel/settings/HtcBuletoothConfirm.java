/*
 * Activity that shows a yes/no dialog whose title and message come from the starting intent.
 * HtcBluetoothHeadsetConnector starts it with FLAG_ACTIVITY_NEW_TASK and fills these extras. The
 * type extra decides which CarDockService broadcast the Yes button sends.
 */
package com.htc.HtcNaviPanel.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.htc.HtcNaviPanel.CarDockService;
import com.htc.HtcNaviPanel.R;
import com.htc.widget.HtcAlertDialogView;

public class HtcBuletoothConfirm extends Activity {

    final private static String TAG = "HtcBuletoothConfirm";
    final private static boolean localLOGV = true;
    
    /**
     * Extra keys that HtcBluetoothHeadsetConnector writes when building the intent, so both sides
     * must use these same constants.
     */
    public static final String BLUETOOTH_TYPE = "bluetooth_type";
    public static final String BLUETOOTH_TITLE = "bluetooth_title";
    public static final String BLUETOOTH_MESSAGE = "bluetooth_message";
    public enum BuletoothType { CONNECT, DISCONNECT }

    private BuletoothType mBluetoothType = BuletoothType.CONNECT;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title = intent.getStringExtra(BLUETOOTH_TITLE);
        String message = intent.getStringExtra(BLUETOOTH_MESSAGE);
        // CONNECT is passed as the default, matching the field's initial value.
        mBluetoothType = (BuletoothType) intent.getExtra(BLUETOOTH_TYPE, BuletoothType.CONNECT);
        setContentView(R.layout.alert_dialog);

        HtcAlertDialogView alertView = findViewById(R.id.htcAlertDialogView);
        alertView.setTitle(title);
        alertView.setMessage(message);
        alertView.setPositiveButton(R.string.dialog_button_yes,mYesButtonListener);
        alertView.setNegativeButton(R.string.dialog_button_no,mNoButtonListener);

        alertView.create();
        Log.i(TAG, "mBluetoothType = " + mBluetoothType);
    }
        
    /**
     * Both buttons close the activity, but only Yes sends a broadcast, and it is chosen by
     * mBluetoothType.
     */
    private View.OnClickListener mYesButtonListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            switch (mBluetoothType) {
                case CONNECT:
                    sendConnect();
                    break;
                case DISCONNECT:
                    sendDisconnect();
                    break;
                default:
                    break;
            }
            finish();
        }
    };

    private View.OnClickListener mNoButtonListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            finish();
        }
    };
    
    /**
     * The broadcast carries only CARDOCK_ACTION and the type extra, with no explicit target, so it
     * reaches whatever receivers filter on that action.
     */
    private void sendConnect() {
        Intent intent = new Intent();
        intent.setAction(CarDockService.CARDOCK_ACTION);
        intent.putExtra(CarDockService.CARDOCK_TYPE, CarDockService.CarDockType.BLUETOOTH_CONNECT);
        sendBroadcast(intent);
    }
    
    /**
     * This mirrors sendConnect and differs only in the BLUETOOTH_DISCONNECT type.
     */
    private void sendDisconnect() {
        Intent intent = new Intent();
        intent.setAction(CarDockService.CARDOCK_ACTION);
        intent.putExtra(CarDockService.CARDOCK_TYPE, CarDockService.CarDockType.BLUETOOTH_DISCONNECT);
        sendBroadcast(intent);
    }

}
