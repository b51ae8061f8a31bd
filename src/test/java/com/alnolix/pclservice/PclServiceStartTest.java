package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PclServiceStartTest extends PclTestSupport {

    @Test
    public void bindWithBluetoothCompanionStartsTheLink() {
        activateBluetoothCompanion();
        PclService service = bind();

        byte[] time = "251215120000".getBytes();
        assertTrue(service.setTerminalTime(time));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
        assertEquals(packageName(), started.getStringExtra("PACKAGE_NAME"));
        assertEquals(FILE_NAME, started.getStringExtra("FILE_NAME"));
        assertFalse(started.getBooleanExtra("IS_SSL", true));
        assertTrue(shadowOf(service).isForegroundStopped() == false);
    }
}
