/*
 * Base for tests that run the whole app: before each test, a fresh TestRadio and Host are made,
 * ahead of any subclass @Before (JUnit runs superclass ones first), and the radio is closed after
 * the test. launch stores the controller and activity that contextItem and shown need, so
 * subclasses must call it first.
 */
package com.soldetro.bazziminenewsongs;

import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// tests of the app started from its launcher intent, with what they serve on loopback
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected TestRadio radio;
    protected Host host;
    protected ActivityController<Audio258278> controller;
    protected Audio258278 activity;

    @Before
    public void startHost() throws Exception {
        radio = new TestRadio();
        host = new Host();
    }

    @After
    public void stopRadio() {
        radio.close();
    }

    @SuppressWarnings("unchecked")
    protected Audio258278 launch() throws Exception {
        controller = (ActivityController<Audio258278>) host.launch();
        return activity = controller.get();
    }

    // a track menu item of the group for the row reaches the activity
    protected void contextItem(int group, int position) {
        // The group picks the action and the item id carries the row position; those are the two
        // values the activity reads.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, "item"));
        host.settle();
    }

    protected Playlist shown() {
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }
}
