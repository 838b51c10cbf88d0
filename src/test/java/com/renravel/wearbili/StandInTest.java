package com.renravel.wearbili;

import com.renravel.wearbili.standin.ApiStandIn;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that talk to the API: a fresh stand-in for each test. */
public abstract class StandInTest {
    protected ApiStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = ApiStandIn.start();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }
}
