package com.zalvotra.modealcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvotra.modealcards.util.AppTestSupport;
import com.zalvotra.modealcards.util.InternetRemote;
import com.zalvotra.modealcards.util.RemoteDevice;
import com.zalvotra.modealcards.util.TableSupport;
import com.zalvotra.modealcards.util.service.PlayerCardService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cards played from the hand to the bank and to the table, with the other player seeing them.
 */
@RunWith(RobolectricTestRunner.class)
public class BankAndPropertyTest {

    @After
    public void tearDown() {
        AppTestSupport.stopApp();
    }

    @Test
    public void swipeLeftBanksAMoneyCard() throws Exception {
        // 10 is a 2M money card.
        InternetRemote bob = TableSupport.appTurn(new int[] {104}, new int[] {10});

        TableSupport.swipeLeft(TableSupport.handCard(10));

        JSONArray banked = bob.device.await("104", 20000);
        assertEquals("10", RemoteDevice.value(banked, "sync_key"));
        assertTrue(TableSupport.keys(1, 4).contains(10));
        assertEquals(2, PlayerCardService.findTotalMoneyValue(1));
    }
}
