package com.tt.egorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Spinner;


import com.tt.egorus.entity.CountryCode;
import com.tt.egorus.service.BaseService;
import com.tt.egorus.view.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Test
    public void startReadsRemoteSettingsAndShowsCountries() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.country_code_spinner);
        Await.until("country list", () -> spinner.getAdapter() != null);
        assertEquals("http://127.0.0.1:18082", BaseService.getPhoneServicesBaseUrl());
        assertEquals("Select", ((CountryCode) spinner.getAdapter().getItem(0)).getName());
        assertEquals(Integer.valueOf(90), ((CountryCode) spinner.getAdapter().getItem(1)).getCode());
    }
}
