package com.ralsadex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends UpdateTestBase {

    @Test
    public void startShowsLayoutAndSkipsAutomaticCheckWithoutWifi() throws Exception {
        setNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Button button = (Button) activity.findViewById(R.id.btn_check_update);
        assertEquals("Check for updates", button.getText().toString());
        assertEquals(5, instance().startUpgrade(activity, 0));
        assertNull(showingDialog());
    }
}
