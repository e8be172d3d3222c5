package com.zalretec;

import static org.junit.Assert.assertEquals;

import com.zalretec.activity.MainActivity;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Self-diagnostic, power supply, onboard clock and accelerometer screens against the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    private MainActivity a;
    private UnitStandIn unit;

    private void connect() {
        a = TestApp.start();
        unit = TestApp.connect(a, "stubs/unit.prf", "S6 BOX v2.1");
    }

    private void waitText(int id, String text) {
        TestApp.waitFor(() -> TestApp.text(a, id).equals(text));
    }

    @Test
    public void selfDiagnosticShowsPassportCountersFaultsAndPassword() {
        connect();
        waitText(R.id.tV_selfDiag_valPrevActDTC, "Backup battery: 1 (3)\nGSM antenna: 5 (2)\n");
        assertEquals("45002", TestApp.text(a, R.id.tV_selfDiag_valModel));
        assertEquals("6.12", TestApp.text(a, R.id.tV_selfDiag_valFWVersion));
        assertEquals("1508:55:00", TestApp.text(a, R.id.tV_selfDiag_valTimeWorked));
        assertEquals("17", TestApp.text(a, R.id.tV_selfDiag_valResetCounter));
        assertEquals("GPRS connection: 2\n", TestApp.text(a, R.id.tV_selfDiag_valActDTC));
        assertEquals("1234", TestApp.text(a, R.id.tV_selfDiag_valUnitPassword));
        assertEquals("1.4", TestApp.text(a, R.id.tV_selfDiag_valBLVersion));
    }
}
