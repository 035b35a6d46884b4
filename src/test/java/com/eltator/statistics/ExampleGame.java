/*
 * Drives the SDK end to end under Robolectric against whatever server the http proxy properties
 * point at, and lets its log show the outcome instead of asserting anything.
 */
package com.eltator.statistics;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A game's part, as the README runs it: init, then register, login and charge for one user.
 * Game id and key come from -Dgame.id / -Dgame.key and must be those the stand-in server knows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	
	@Test
	public void play() throws Exception {
		// Sends Robolectric's captured android.util.Log output to the console, so the SDK's lines
		// can be read as it runs.
		ShadowLog.stream=System.out;
		Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
		TwStatistics statistics=TwStatistics.sharedInstance();
		statistics.twInitSDK(activity, System.getProperty("game.id", "77"), System.getProperty("game.key", "key77"));
		statistics.twRegister(activity, "player1");
		statistics.twLogin(activity, "player1");
		statistics.twCharge(activity, "player1", "s1", "order-1", "6.00");
		// Sending is asynchronous, so the test waits up to about ten seconds (100 polls of 100
		// ms). It stops waiting once four messages tagged feng begin with install:, register:,
		// loginSucc or chargeSucc, and it ends quietly even if fewer arrive.
		for(int i=0;i<100&&ShadowLog.getLogsForTag("feng").stream().filter(log->log.msg.matches("(install:|register:|loginSucc|chargeSucc).*")).count()<4;i++){
			Thread.sleep(100);
		}
	}
}
