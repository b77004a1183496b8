/*
 * Settings screen showing the app version, a toggle for downloading over mobile data, and a
 * log-out button. The checkbox reads its state from ConnectionManager and writes it back on each
 * change. Logging out does not sign the user out in this class. Instead it returns RETCODE_LOGOUT
 * as the result, clears cached purchase data and closes the screen.
 */
package cytetor.android.intosport.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.ConnectionManager;
import cytetor.android.intosport.helpers.PurchaseHelper;
import cytetor.android.intosport.helpers.UserManager;

public class SettingsActivity extends Activity 
{
    private static final String TAG = "SettingsActivity";
    
    public static final int RETCODE_LOGOUT = 5000;

    ConnectionManager connection_manager;
    UserManager user;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        connection_manager = new ConnectionManager(this);
        user = new UserManager(this);
        
        // Show app version
        {
	        TextView app_version_label = (TextView)findViewById(R.id.app_version_label);

	        // -1 marks a failed package lookup, in which case the label keeps its text from the
	        // layout.
	        int version_code = -1;
	        try 
	        {
	        	version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	        } 
	        catch (PackageManager.NameNotFoundException e) 
	        {
	        	Log.e(TAG, "Unable to get version number (Package is missing?)");
	        }
	
	        if (version_code != -1)
	        {
	        	app_version_label.setText(getResources().getString(R.string.app_version_format, version_code));
	        }
        }
        
        {
            CheckBox checkbox_allow_3G = (CheckBox)findViewById(R.id.checkbox_download_3G);
            
            // The box starts from the stored setting, and every toggle is written straight back.
            checkbox_allow_3G.setChecked(connection_manager.getAllow3G());
            
            checkbox_allow_3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				connection_manager.setAllow3G(isChecked);
    			}
    		});
        }
        
        View log_out_button = findViewById(R.id.log_out_button);
        // Log-out stays disabled when no user is logged in.
        log_out_button.setEnabled(user.isLoggedIn());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean res;
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            // Up navigation closes the screen with a slide toward the right.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            res = true;
        }
        else if (item.getItemId() == R.id.action_settings) 
        {
        	// The settings item is consumed with no action.
        	res = true;
        } 
        else 
        {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }
    
    public void clickClose(View v) 
    {
    	finish();
    }
    
    public void clickLogOut(View v)
    {
    	// The result code is set before finish so the calling activity receives it.
    	setResult(RETCODE_LOGOUT);
    	
    	// Clear in-app purchase data
        {
        	PurchaseHelper purchase = new PurchaseHelper(this);
        	purchase.clearCache();
        	// onDestroy is called on the helper once its cache has been cleared, since the helper
        	// is only used for this step.
        	purchase.onDestroy();
        }
        
    	finish();
    }
}
