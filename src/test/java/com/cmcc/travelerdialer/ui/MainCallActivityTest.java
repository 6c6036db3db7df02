/*
 * A single Robolectric test of the home screen's tab bar that works without the StartedApp rule.
 * It creates SerialUsbService itself and registers the service's binder, so the activity's bind
 * call connects to that instance. It then clicks each tab and checks the toolbar title, which tab
 * is selected and the NavHostFragment's current destination. Finally it waits out the delayed bind
 * and destroys the activity to check that the connection is released.
 */
package com.cmcc.travelerdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.widget.TextView;


import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.cmcc.travelerdialer.service.SerialUsbService;

import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MainCallActivityTest {

    @Test
    public void startsOnTheKeypadAndSwitchesBetweenItsThreeTabs() throws InterruptedException {
        // The system's part: the activity binds SerialUsbService, which the system would create.
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Creates the service as the system would, so its binder can be handed to the activity's
        // bind call.
        SerialUsbService service = Robolectric.setupService(SerialUsbService.class);
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SerialUsbService.class), service.onBind(null));
        // setup() runs create, start and resume, so the views and the nav host exist on return.
        ActivityController<MainCallActivity> controller = Robolectric.buildActivity(MainCallActivity.class).setup();
        MainCallActivity activity = controller.get();
        TextView title = activity.findViewById(ViewIds.tv_toolbar_title);
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(ViewIds.nav_host_fragment);

        assertEquals("Keypad", title.getText().toString());
        assertTrue(activity.findViewById(ViewIds.tv_keypad).isSelected());
        // The nav host's primary navigation fragment is the destination currently shown.
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof DialPadFragment);

        activity.findViewById(ViewIds.ll_recents).performClick();
        // Runs the work that the click posted, so the title and the fragment are updated before
        // they are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Recents", title.getText().toString());
        assertTrue(activity.findViewById(ViewIds.tv_recents).isSelected());
        assertFalse(activity.findViewById(ViewIds.tv_keypad).isSelected());
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof RecentsFragment);

        activity.findViewById(ViewIds.ll_contacts).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Contacts", title.getText().toString());
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof ContactsFragment);
        // The activity binds the service from a thread 300 ms after onStart; closed, it lets it go.
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        // The activity itself serves as the ServiceConnection, so it appears among the unbound
        // connections once it is destroyed.
        assertTrue(org.robolectric.Shadows.shadowOf(app).getUnboundServiceConnections().contains(activity));
    }
}
