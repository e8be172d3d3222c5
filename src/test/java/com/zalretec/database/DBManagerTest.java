/*
 * Loads the app database through DBManager under Robolectric, then adds one PGN with a 12-bit SPN
 * linked at two start bits, straight into SQLite. After rebuilding the link tables and loading the
 * PGNs into memory, it decodes both fields from one little-endian buffer.
 */
package com.zalretec.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zalretec.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    /** A 12-bit SPN at start bit 8 and at start bit 21 (over three bytes) reads back what the little-endian writer put there. */
    @Test
    public void anSpnOfOddLengthAndStartBitReadsBackAsWritten() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DBManager m = new DBManager();
        m.startDataBaseLoading(app, "en");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("S6_v1.db").getPath() + "S6_v1.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO slots(id, id_measure, min, max, factor, \"offset\", length, type, data_type) VALUES (999001, 0, 0, 4095, 1, 0, 12, '', 2)");
        db.execSQL("INSERT INTO spn(number, id_slot, name_en) VALUES (999001, 999001, 'Twelve bits')");
        db.execSQL("INSERT INTO pgn(number, name_en) VALUES (1, 'Test')");
        // The same SPN is linked twice, and the test reads these links with indices 0 and 1.
        db.execSQL("INSERT INTO pgn_spn(pgn_number, spn_number, spn_start_bit) VALUES (1, 999001, 8), (1, 999001, 21)");
        db.close();
        m.initLinkTables();
        // This loads every PGN, from 0 to the count; the empty Runnable is the completion
        // callback.
        m.loadToMemPGN(0, m.getPgnCount(), new Handler(Looper.getMainLooper()), () -> { });
        // 3499 fills bits 8-19 and 2501 fills bits 21-32, which span bytes 2, 3 and 4. Both values
        // fit in 12 bits (at most 4095) and do not overlap, so 5 bytes hold them.
        byte[] data = Common.toBytes(3499L << 8 | 2501L << 21, 5);
        assertEquals(3499, m.getSpnValInt((short) 1, 999001, 0, data));
        assertEquals(2501, m.getSpnValInt((short) 1, 999001, 1, data));
    }
}
