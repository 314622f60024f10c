/*
 * Administrative screen with four actions. One button listens for broadcasts on the configured
 * port, and another sends a "CALL" broadcast on that same port. A third swaps in AuthorityFragment
 * to change the password, and the fourth prints a receipt through the Android print framework.
 * Both broadcast actions share one callback, created in onViewCreated, which writes each received
 * telegram's command and message into a text view.
 */
package com.fenletec.smartkiosk;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenletec.smartkiosk.data.SaleModel;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.ReceiptPrintAdapter;
import com.fenletec.smartkiosk.lib.RemoteHandler;

public class PosFragment extends Fragment implements View.OnClickListener {

    /**
     * Created in onViewCreated, so the broadcast buttons depend on the view having been set up
     * first.
     */
    private RemoteHandler.Callback callback;

    /**
     * Looks up textView2 through the activity rather than through the fragment's own view, so it
     * must be built while the fragment is attached.
     */
    private class UdpCallback implements RemoteHandler.Callback {
        private TextView textView2;

        UdpCallback() {
            this.textView2 = getActivity().findViewById(R.id.textView2);
        }

        @Override
        public void onProgress(boolean isComplete, int progress, String message) {
        }

        @Override
        public String onReceive(RemoteHandler.Telegram telegram, boolean isError, String message) {
            Log.d("#####", "onReceive.....");
            // post queues the update on the view's UI thread, so onReceive can be called from a
            // worker thread; a null telegram leaves the text unchanged.
            textView2.post(new Runnable() {
                @Override
                public void run() {
                    if (telegram != null) {
                        textView2.setText("Remote: " + telegram.command + ":" + telegram.message);
                    }
                }
            });
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // findItem searches the activity's menu, so all four ids must be present in it; only the
        // manager action stays visible.
        menu.findItem(R.id.action_manager).setVisible(true);
        menu.findItem(R.id.action_table_spinner).setVisible(false);
        menu.findItem(R.id.action_call).setVisible(false);
        menu.findItem(R.id.action_order_info).setVisible(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(Common.getPreferences().getString("business_place_name", getString(R.string.app_name)) + " - " + getString(R.string.pos_fragment_label));
        // This screen shows the app logo instead of an up arrow, unlike the order screen.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(R.drawable.ic_button_main);

        view.findViewById(R.id.button_master).setOnClickListener(this);
        view.findViewById(R.id.button_slave).setOnClickListener(this);
        view.findViewById(R.id.button_change_password).setOnClickListener(this);
        view.findViewById(R.id.button_print).setOnClickListener(this);

        callback = new UdpCallback();

        Common.showHelp(getActivity(), view, R.string.help_long_click_features, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_SHORT);
    }

    @Override
    public void onDestroy() {
        Common.clearHelp();

        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));
        switch (view.getId()) {
            case R.id.button_change_password:
                Fragment passwordFragment = new AuthorityFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("ChangingPassword", true);
                passwordFragment.setArguments(bundle);
                // Replaces this screen without adding the transaction to the back stack, so
                // pressing back does not return here.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, passwordFragment).commit();
                break;

            case R.id.button_master:
                // The port preference must parse as an integer; until it is set, the default port serves.
                RemoteHandler.listenBroadcast(getContext(), Integer.valueOf(Common.getPreferences().getString("master_connection_port", "50000")), callback);
                break;

            case R.id.button_slave:
                // Uses the same port preference and default as the listen button, and sends a
                // fixed CALL command and message.
                RemoteHandler.sendBroadcast(getContext(), Integer.valueOf(Common.getPreferences().getString("master_connection_port", "50000")), "CALL", "Hello! This is your message from client.", callback);
                break;

            case R.id.button_print:
                printDocument(view);
                break;
        }
    }

    /**
     * The print job is named after the app. The adapter renders a receipt for a SaleModel built
     * here with an empty device name, and the null attributes leave the print dialog's defaults in
     * place.
     */
    public void printDocument(View view) {
        Toast.makeText(getContext(), "Printing...", Toast.LENGTH_LONG).show();

        PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
        printManager.print(getString(R.string.app_name) + " Document",
                new ReceiptPrintAdapter(getContext(), ReceiptPrintAdapter.ReceiptType.RECEIPT, new SaleModel("20101021-00001213", "")), null);
    }
}
