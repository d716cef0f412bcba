/*
 * Lets the user edit the route definition text stored in a file under the app's private route
 * directory, then writes it back and reparses it through RouteData. onCreate reads the file into
 * the lined editor and keeps a copy in savedText. Saving, from the menu or from the exit dialog,
 * writes the text and updates savedText and the session's route-modified stamp. It then reloads
 * RouteData and, if RouteData reports errors, shows them and marks the error line. Editing is
 * switched off when a registered remote client manages the routes, or when a route is selected and
 * tickets have been issued.
 */
package in.valrara.ticketprinter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.database.RouteData;
import app.database.TicketSession;
import app.database.ActionThrottle;

import in.valrara.common.LinedEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class EditRoutesActivity extends AppCompatActivity {

    private final Context context =this;
    private LinedEditText editText;
    private static final ActionThrottle pinLockState = ActionThrottle.getInstance();
    /**
     * Last text known to match the file; it starts empty and changes only after a successful
     * write, so confirmExit treats any difference as unsaved edits.
     */
    private String savedText="";
    private File routeFile;

    /**
     * Finishes at once when the editor matches savedText; otherwise it asks whether to save, and
     * No discards the edits and closes.
     */
    private void confirmExit(){


        // The length check is a cheap shortcut before the full string comparison; a null editor
        // always falls through to the dialog.
        if (editText!=null && editText.length()==savedText.length() && editText.getText().toString().equals(savedText)){
            finish();
            return;
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        saveRoute();

                        // Stay on the screen while the saved routes are invalid or the text could
                        // not be written
                        if (!RouteData.errorLog.isEmpty() || !editText.getText().toString().equals(savedText)){
                            return;
                        }
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.action_save))
                .setMessage(getString(R.string.message_save_changes))
                .setPositiveButton(getString(R.string.main_yes), dialogClickListener)
                .setIcon(R.drawable.ic_save_white_24dp)
                .setNegativeButton(getString(R.string.main_no), dialogClickListener).show();

    }

    /**
     * Writes the editor text, then reparses the same file so that RouteData.errorLog and errorLine
     * reflect what is now stored; a failed write leaves savedText unchanged, which keeps
     * confirmExit from closing.
     */
    private void saveRoute(){
        try (FileOutputStream fileOutputStream = new FileOutputStream(routeFile )) {
            String text = editText.getText().toString();
            // getBytes uses the platform default charset, matching the default decoding used when
            // onCreate reads the file.
            fileOutputStream.write(text.getBytes());
            fileOutputStream.close();
            savedText= text;

            // The modification stamp is the current time in epoch milliseconds, stored as its
            // decimal string.
            TicketSession.getInstance().setRouteModified( Long.toString(new Date().getTime())) ;

        } catch (Exception e) {
            Log.wtf("onCreate", e.getMessage());
            e.printStackTrace();
        }

        try {

            // This is the same path that onCreate builds for routeFile, so RouteData reparses
            // exactly the text just written.
            final String path = context.getDir(context.getString(R.string.route_directoryname), Context.MODE_PRIVATE).getPath()
                    + context.getString(R.string.main_slash) + context.getString(R.string.route_filename);
            File file = new File(path);
            try (InputStream ip = new FileInputStream(file)) {
                RouteData.load(ip);
            }

        }catch (Exception ex){
            Log.d("ERROR:", ex.getMessage());
        }



        // Errors from the reload are shown in a dialog that cannot be cancelled, and the reported
        // line is highlighted in the editor.
        if (!RouteData.errorLog.isEmpty()){

            AlertDialog.Builder alert=new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.action_invalid_route)).setMessage(RouteData.errorLog).setCancelable(false)
                    .setIcon(R.drawable.ic_warning_white_24dp).setNeutralButton(getString(R.string.main_ok),null).show();

            editText.markErrorLine(RouteData.errorLine);


        }

    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_routes);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        try{

            editText = findViewById(R.id.routesEditText);

            AlertDialog.Builder alert=new AlertDialog.Builder(this);
            // A registered remote client takes precedence: the editor is locked and the
            // route-selection check below is skipped.
            if(App.getInstance().remoteClient!=null && App.getInstance().remoteClient.isRegistered){

                editText.setEnabled(false);
                alert.setTitle( getString(R.string.main_warning) ).setMessage(getString(R.string.message_remotely_managed)).setNeutralButton(getString(R.string.main_ok),null)
                        .setIcon(R.drawable.ic_warning_white_24dp).show();

            }else if(  RouteData.getInstance().getSelectedRoute() >= 0){

                // With a route selected, a trip holding no tickets is reset so that routes may be
                // edited; any issued tickets lock the editor instead.
                if(  TicketSession.getInstance().getTicketCount() <= 0 ){
                    TicketSession.getInstance().resetTrip();
                }else {
                    editText.setEnabled(false);
                    alert.setTitle( getString(R.string.main_warning) ).setMessage(getString(R.string.message_day_still_open)).setNeutralButton(getString(R.string.main_ok),null)
                            .setIcon(R.drawable.ic_warning_white_24dp).show();
                }
            }


            final String path = context.getDir(context.getString(R.string.route_directoryname), Context.MODE_PRIVATE).getPath()
                    + context.getString(R.string.main_slash) + context.getString(R.string.route_filename);

            routeFile = new File(path);

            // File.length is 0 for a missing file, so a missing or empty file leaves the editor
            // blank and savedText empty.
            int len = (int) routeFile.length();
            if (routeFile.exists() && len > 0) {

                byte[] buf = new byte[len];

                try (InputStream in = new FileInputStream(routeFile)) {
                    in.read(buf);
                }

                savedText=new String(buf);

                editText.setText(savedText);

                // This shows the error line from the most recent RouteData load as soon as the
                // screen opens.
                editText.markErrorLine(RouteData.errorLine);

            }
        } catch (Exception e) {
            // Any failure while setting up the screen is only logged; the activity stays open with
            // whatever was loaded.
            Log.wtf("onCreate", e.getMessage());
            e.printStackTrace();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_routes, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.action_save:{
                // Saving from the menu stays on the screen whatever the result, and passes
                // errorLine to the editor even when no errors were reported.
                saveRoute();
                editText.markErrorLine(RouteData.errorLine);
                break;
            }
            case R.id.action_help:

                try {

                    // Hide the keyboard if a view has focus:
                    View view = this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    AlertDialog.Builder alert=new AlertDialog.Builder(this);
                    alert.setTitle( getString(R.string.action_help) ).setMessage(getString(R.string.message_route_help)).setNeutralButton(getString(R.string.main_ok),null)
                            .setIcon(R.drawable.ic_route_white_24dp).show();

                } catch (Exception e) { e.printStackTrace(); }

                break;

            // The action-bar Up button goes through the same unsaved-changes check as Back and
            // consumes the event.
            case android.R.id.home:
                confirmExit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause records an action on the shared ActionThrottle instance.
        pinLockState.markAction();
    }


}
