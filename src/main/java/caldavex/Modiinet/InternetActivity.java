/*
 * Shows one screen whose retry button ends the activity with a result; Back is left to the
 * platform's default handling.
 */
package caldavex.Modiinet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * "No internet" screen: retry returns RESULT_OK so MainActivityNew checks again; Back returns
 * RESULT_CANCELED and the app closes.
 */
public class InternetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);

        findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish so the result is delivered to the calling activity.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
