/*
 * Shows the authorization URL from the "url" extra in a WebBrowserDialog, over the login layout.
 */
package jp.elbeza.sensil.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import jp.elbeza.sensil.R;

public class TwitterWebActivity extends Activity {
	WebBrowserDialog webDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.scr_act_twitter);

	    String url = getIntent().getStringExtra("url");
	    // The field is always null when a new instance is created, so each launch builds a new
	    // dialog.
	    if (webDialog == null){
	    	
	    	webDialog = new WebBrowserDialog(this, null,true);  	
	    }
		webDialog.show();
		webDialog.loadUrl(url);
	}		
}
