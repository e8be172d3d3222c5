/*
 * Reads pgn and spn definitions from a SQLite database into two SparseArray caches, decodes fields
 * from raw byte payloads with each spn's bit length, factor, offset and range, and carries the
 * whole cache across Android Parcel boundaries. The expected order is startDataBaseLoading (sets
 * the language suffix, resets the caches and opens the database), then initLinkTables, then
 * loadToMemPGN in row ranges. loadToMemPGN fills pgnArray and, through getSpnDB, fills spnArray on
 * demand. The decoding methods share the buffer and spnPgn fields: getSpnData sets them and each
 * public getSpnVal… or getSpnByteData method reads them right after the call. The nested
 * Parcelable types must read their fields in the same order they write them.
 */
package com.zalretec.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.zalretec.data.DB_S6;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * The parceled form carries langName, both caches and the link tables but not db, buffer or
 * spnPgn, so an instance rebuilt from a Parcel needs openDataBase before any method that queries
 * the database.
 */
public class DBManager implements Parcelable {
    public static final String SPN_TYPE_BIT_FIELD = "Bit Field";

    /**
     * Codes compared against TSPN_DB.data_type, which is read from slots.data_type. The two ASCII
     * codes make getSpnData stop after shifting the bytes, leaving the text assembly to
     * getSpnValString, and they also keep those spns out of getReportSpnList.
     */
    public static final byte SPN_ASCII = 0;
    public static final byte SPN_ASCII_FIX = 1;
    public static final byte SPN_INT = 2;
    public static final byte SPN_DOUBLE = 3;

    /**
     * Holds the bytes of the field last extracted by getSpnData, already shifted down to bit 0.
     * Each extraction allocates a new array here, and getSpnValString and getSpnByteData read it
     * right after.
     */
    private byte[] buffer;
    private SQLiteDatabase db;
    /**
     * One entry per distinct id_group, filled by initLinkTables. getSpnDB links each TSPN_DB to
     * one of these entries by reference rather than loading its own copy.
     */
    private ArrayList<TLinkTable> vectLinkTable = new ArrayList<>();
    /**
     * Suffix appended to the name_, text_ and measure_ column names by getReqStr. It must match a
     * column suffix that exists in the database, or every localized query fails.
     */
    private String langName;

    /**
     * Keyed by spn number. getSpnDB fills it lazily, and merge can overwrite entries.
     */
    private SparseArray<TSPN_DB> spnArray;
    /**
     * Keyed by the pgn number read as an int from the pgn table. Lookups from a short go through
     * getPgn, which masks the short to 0..65535 so they land on the same keys.
     */
    private SparseArray<TPGN_DB> pgnArray;

    /**
     * Cleared to null at the start of getSpnData and set to the matched placement when one is
     * found. Callers test it for null to tell whether the spn occurs in the pgn.
     */
    private TSPN_PGN_DB spnPgn;


    /**
     * Leaves spnArray and pgnArray null. startDataBaseLoading must run before merge,
     * getReportSpnList, getPgnListBySpn, loadToMemPGN or writeToParcel touch them.
     */
    public DBManager() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(langName);

        // write spnArray
        dest.writeInt(spnArray.size());
        for (int j = 0; j < spnArray.size(); j++) {
            int spn = spnArray.keyAt(j);
            TSPN_DB tspn_db = spnArray.valueAt(j);

            dest.writeInt(spn);
            dest.writeParcelable(tspn_db, flags);
        }

        // write pgnArray
        dest.writeInt(pgnArray.size());
        for (int r = 0; r < pgnArray.size(); r++) {
            int pgn = pgnArray.keyAt(r);
            TPGN_DB tpgn_db = pgnArray.valueAt(r);

            dest.writeInt(pgn);
            dest.writeParcelable(tpgn_db, flags);
        }

        // write table
        dest.writeInt(vectLinkTable.size());
        for (int i = 0; i < vectLinkTable.size(); i++) {
            dest.writeParcelable(vectLinkTable.get(i), flags);
        }
    }

    public static final Parcelable.Creator<DBManager> CREATOR = new Parcelable.Creator<DBManager>() {
        public DBManager createFromParcel(Parcel in) {
            return new DBManager(in);
        }

        public DBManager[] newArray(int size) {
            return new DBManager[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field. The class loaders are passed so the nested CREATOR
     * fields can be found while reading.
     */
    private DBManager(Parcel in) {
        int i;

        langName = in.readString();

        // read spnArray
        int spnArrayLength = in.readInt();
        spnArray = new SparseArray<>();
        for (i = 0; i < spnArrayLength; i++) {
            int key = in.readInt();
            TSPN_DB target = in.readParcelable(TSPN_DB.class.getClassLoader());
            spnArray.put(key, target);
        }

        // read pgnArray
        int pgnArrayLength = in.readInt();
        pgnArray = new SparseArray<>();
        for (i = 0; i < pgnArrayLength; i++) {
            int key = in.readInt();
            TPGN_DB target = in.readParcelable(TPGN_DB.class.getClassLoader());
            pgnArray.put(key, target);
        }

        // read vectLinkTable
        int vectLinkTableLength = in.readInt();

        vectLinkTable = new ArrayList<>(vectLinkTableLength);
        for (i = 0; i < vectLinkTableLength; i++) {
            vectLinkTable.add(in.readParcelable(TLinkTable.class.getClassLoader()));
        }
    }

    /**
     * Replaces both caches with empty arrays, discarding anything loaded or merged before.
     * vectLinkTable is left alone, so initLinkTables is still needed to rebuild it.
     */
    public void startDataBaseLoading(Context context, String lang) {
        langName = lang;

        spnArray = new SparseArray<>();
        pgnArray = new SparseArray<>();

        openDataBase(context);
    }

    public void openDataBase(Context context) {
        // The handle returned by DBHelper is kept in db and used by every later query method.
        DBHelper dbHelper = new DBHelper(context);
        db = dbHelper.openDataBase();
    }

    /**
     * Copies every pgn and spn entry from managerUSB into this instance. On an equal key,
     * managerUSB's entry replaces the local one. The entry objects themselves are shared between
     * the two managers, not duplicated. langName and vectLinkTable are not merged.
     */
    public void merge(DBManager managerUSB) {
        int pgnArraySize = managerUSB.getPgnArray().size();
        for (int i = 0; i < pgnArraySize; i++) {
            int pgn = managerUSB.getPgnArray().keyAt(i);

            pgnArray.put(pgn, managerUSB.getPgnArray().valueAt(i));
        }

        int spnArraySize = managerUSB.getSpnArray().size();
        for (int i = 0; i < spnArraySize; i++) {
            int spn = managerUSB.getSpnArray().keyAt(i);

            spnArray.put(spn, managerUSB.getSpnArray().valueAt(i));
        }
    }

    /**
     * Returns the live array, so changes made by the caller affect this manager's cache.
     */
    public SparseArray<TSPN_DB> getSpnArray() {
        return spnArray;
    }

    public SparseArray<TPGN_DB> getPgnArray() {
        return pgnArray;
    }

    public ArrayList<TLinkTable> getVectLinkTable() {
        return vectLinkTable;
    }


    /**
     * The count comes from the cursor's row count over the whole pgn table. It does not depend on
     * what pgnArray holds.
     */
    public int getPgnCount() {
         String selectQuery = "SELECT number FROM pgn";

        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();

        int count = c.getCount();

        c.close();

        return count;
    }

    /**
     * Each number is narrowed to short, so numbers above 32767 come out negative. For example,
     * 65226 becomes -310, and getPgn masks it back to 65226.
     */
    public short[] getDBPgnList() {
        String req = "SELECT number FROM pgn";
        Cursor c = db.rawQuery(req, null);
        short[] arrPgn = new short[c.getCount()];

        int i = 0;

        c.moveToFirst();
        do {
            arrPgn[i++] = (short) c.getInt(0);
        } while (c.moveToNext());

        c.close();

        return arrPgn;
    }

    /**
     * Looks only at spns already cached. It keeps those that DB_S6.SPN.isReserved does not flag,
     * that fit in 32 bits and that are not ASCII, and it returns them in the SparseArray's
     * ascending key order.
     */
    public ArrayList<Integer> getReportSpnList() {
        ArrayList<Integer> reportVector = new ArrayList<>();

        int spnArraySize = spnArray.size();
        for (int j = 0; j < spnArraySize; j++) {
            TSPN_DB spn_db = spnArray.valueAt(j);
            if (!DB_S6.SPN.isReserved(spn_db.spn) && (spn_db.length <= 32) && (spn_db.data_type != DBManager.SPN_ASCII) && (spn_db.data_type != DBManager.SPN_ASCII_FIX)) {
                reportVector.add(spn_db.spn);
            }
        }

        return reportVector;
    }

    /**
     * Follows the spn's pgnList, which loadToMemPGN builds, to each pgn. It then scans that pgn's
     * placements and adds one PgnSpn for every placement of the spn. An spn placed twice in one
     * pgn therefore yields two entries that differ in start bit. An unknown spn gives an empty
     * list.
     */
    public ArrayList<MyType.PgnSpn> getPgnListBySpn(int spn) {
        ArrayList<MyType.PgnSpn> vector = new ArrayList<>();

        DBManager.TSPN_DB spn_db = spnArray.get(spn);

        if (spn_db != null) {
            for (short curPgn : spn_db.pgnList) {
                DBManager.TPGN_DB pgn_db = pgnArray.get(curPgn & 0xFFFF);
                for (DBManager.TSPN_PGN_DB spn_pgn_db : pgn_db.vectorSpn) {
                    if (spn_pgn_db.spn == spn) {
                        vector.add(new MyType.PgnSpn(((short) pgn_db.pgn), spn_pgn_db.start_bit));
                    }
                }
            }
        }

        return vector;
    }

    /**
     * For each pgn row, it builds a TPGN_DB, loads its placements from pgn_spn, resolves each spn
     * through getSpnDB (cache first, database otherwise), and records the pgn in that spn's
     * pgnList. It caches the pgn and then posts startMainThreadTask to the handler, once per pgn
     * row. initLinkTables must have run first, or every spn gets an empty link table.
     */
    public void loadToMemPGN(int beginLimit, int endRow, Handler startMainThreadHandler, Runnable startMainThreadTask) {
        // The second bound parameter is endRow minus beginLimit, so endRow is exclusive:
        // beginLimit 100 and endRow 250 load rows 100 to 249.
        Cursor c = db.rawQuery(getReqStr("SELECT number, name_en, name_", " FROM pgn LIMIT ?, ?"), new String[]{String.valueOf(beginLimit), String.valueOf(endRow - beginLimit)});
        TPGN_DB pgn_db;
        TSPN_PGN_DB spn_pgn_db;

        c.moveToFirst();
        do {

            pgn_db = new TPGN_DB(c.getInt(0));
            // Only name.local is filled. It uses the localized column when that is non-blank and
            // not "-", otherwise the English one, and name.en stays "".
            pgn_db.name.local = getStrDefault(c.getString(2), c.getString(1));

            Cursor cc = db.rawQuery("SELECT id, spn_number, spn_start_bit FROM pgn_spn WHERE pgn_number = ?", new String[]{String.valueOf(pgn_db.pgn)});

            if (cc.moveToFirst()) {
                // Reset to zero only when the pgn has placements. A pgn with none keeps the int
                // default, which is also zero.
                pgn_db.size_bit = 0;
                do {
                    spn_pgn_db = new TSPN_PGN_DB(cc.getInt(1));
                    spn_pgn_db.specifiers = getSpecifiers(cc.getInt(0));
                    spn_pgn_db.start_bit = cc.getInt(2);

                    pgn_db.vectorSpn.add(spn_pgn_db);

                    TSPN_DB currentSpn = getSpnDB(spn_pgn_db.spn);
                    // In a do-while, continue jumps to the moveToNext condition. A placement whose
                    // spn has no row in the spn table stays in vectorSpn but adds no length and no
                    // back-link.
                    if (currentSpn == null) continue;

                    pgn_db.size_bit += currentSpn.length;

                    // The check keeps pgnList free of duplicates when the same spn sits at several
                    // positions in one pgn, or when the same pgn is loaded again.
                    if (!currentSpn.pgnList.contains((short) pgn_db.pgn)) {
                        currentSpn.pgnList.add((short) pgn_db.pgn);
                    }

                } while (cc.moveToNext());
            }

            cc.close();

            // Rounds up to whole bytes: size_bit 20 gives 20 / 8 = 2, and the remainder 4 bumps it
            // to 3.
            pgn_db.size_byte = pgn_db.size_bit / 8;
            if (pgn_db.size_bit % 8 != 0) pgn_db.size_byte++;

            pgnArray.put(pgn_db.pgn, pgn_db);

            startMainThreadHandler.post(startMainThreadTask);
        } while (c.moveToNext());

        c.close();
    }

    /**
     * Cache first. On a miss it reads the spn row for its slot id and names, the slot row for
     * range, scaling, length and types, and the measure row for units, then caches the result.
     * When the spn table has no such number, nothing is cached and null is returned, so later
     * calls query again.
     */
    private DBManager.TSPN_DB getSpnDB(int sourceSPN) {
        if (spnArray.get(sourceSPN) != null) return spnArray.get(sourceSPN);

        TSPN_DB spn_db = new TSPN_DB();

        Cursor c = db.rawQuery(getReqStr("SELECT id_slot, name_en, name_", " FROM spn WHERE number = ?"), new String[]{String.valueOf(sourceSPN)});

        if (c.moveToFirst()) {
            spn_db.spn = sourceSPN;

            int id_slot = c.getInt(0);

            spn_db.name = getStrDefault(c.getString(2), c.getString(1));
            c.close();

            // Depends on vectLinkTable already being filled by initLinkTables. Otherwise it yields
            // a fresh empty table.
            spn_db.listLinkTable = initLinkTable(spn_db.spn);

            String sqlMeasureSlot = "SELECT id_measure, min, max, factor, offset, length, type, data_type FROM slots WHERE id = " + id_slot;
            Cursor cSlot = db.rawQuery(sqlMeasureSlot, null);

            // Stays 0 when the slot row is missing. The numeric fields then keep their zero
            // defaults, including length.
            int id_measure = 0;

            if (cSlot.moveToFirst()) {
                id_measure = cSlot.getInt(0);

                spn_db.min = cSlot.getFloat(1);
                spn_db.max = cSlot.getFloat(2);
                spn_db.factor = cSlot.getFloat(3);
                spn_db.offset = cSlot.getFloat(4);

                spn_db.length = cSlot.getInt(5);
                spn_db.type = cSlot.getString(6);

                spn_db.data_type = (byte) cSlot.getInt(7);
            }

            cSlot.close();

            Cursor cMeasureSlot = db.rawQuery(getReqStr("SELECT measure_en, measure_", " FROM measure_spn WHERE id = ?"), new String[]{String.valueOf(id_measure)});

            if (cMeasureSlot.moveToFirst()) {
                // The English unit falls back to "" and the local unit to the English one, so
                // neither ends up null.
                spn_db.measure.en = getStrDefault(cMeasureSlot.getString(0), "");
                spn_db.measure.local = getStrDefault(cMeasureSlot.getString(1), spn_db.measure.en);
            }

            cMeasureSlot.close();
            spnArray.put(spn_db.spn, spn_db);
        } else c.close();

        return spnArray.get(sourceSPN);
    }

    /**
     * Returns enName when localeName is blank, "-" or null. The null case arrives as the
     * NullPointerException from trim. For example, "  " and "-" both give enName, while "Speed" is
     * returned as is.
     */
    private String getStrDefault(String localeName, String enName) {
        try {
            return localeName.trim().equals("") || localeName.equals("-") ? enName : localeName;
        } catch (NullPointerException e) {
            return enName;
        }
    }

    /**
     * Concatenates req1, the language suffix and req2. With langName "de", ("SELECT number,
     * name_en, name_", " FROM pgn", null) gives "SELECT number, name_en, name_de FROM pgn". A null
     * lang means langName is used.
     */
    private String getReqStr(String req1, String req2, String lang) {
        if (lang == null) return String.format("%s%s%s", req1, langName, req2);

        return String.format("%s%s%s", req1, lang, req2);
    }

    private String getReqStr(String req1, String req2) {
        return getReqStr(req1, req2, null);
    }

    /**
     * May query the database on a cache miss, and returns null when the spn is unknown.
     */
    public TSPN_DB getSpn(int spn) {
        return getSpnDB(spn);
    }

    /**
     * Reads only the cache. The 0xFFFF mask turns a negative short into the unsigned key, so
     * (short) -310 finds pgn 65226.
     */
    public TPGN_DB getPgn(short pgn) {
        return pgnArray.get(pgn & 0xFFFF);
    }

    /**
     * Two-step lookup: the pgn_spn row id gives an id_svt, which gives the id_spec and value from
     * spec_value_type. Only the first row of each query is used. If either step finds nothing,
     * both fields keep their 0xFF defaults.
     */
    private TSpecifiers getSpecifiers(int spnpgnid) {
        TSpecifiers specifiers = new TSpecifiers();

        Cursor cur = db.rawQuery("SELECT id_svt FROM spn_svt_detail WHERE id_pgn_spn = ?", new String[]{String.valueOf(spnpgnid)});

        int idsvt;

        if(cur.moveToFirst()) {
            idsvt = cur.getInt(0);
            cur.close();
        } else {
            cur.close();
            return specifiers;
        }

        cur = db.rawQuery("SELECT id_spec, value FROM spec_value_type WHERE id = ?", new String[]{String.valueOf(idsvt)});

        if(cur.moveToFirst()) {
            specifiers.group_num = cur.getInt(0);
            specifiers.value = cur.getInt(1);
            cur.close();
        } else {
            cur.close();
        }

        return specifiers;
    }

    /**
     * Walks every slot_value_detail row and loads the items of each id_slot_list once, ordered by
     * value. Rows repeating an id already loaded are skipped. The list is cleared first, so
     * calling it again rebuilds it from scratch.
     */
    public void initLinkTables() {
        vectLinkTable.clear();
        String sql = "SELECT id_slot_list FROM slot_value_detail";

        Cursor c = db.rawQuery(sql, null);
        if (!c.moveToFirst()) {
            c.close();
            return;
        }

        int size = c.getCount();

        for (int i = 0; i < size; i++) {
            TLinkTable linkTable = new TLinkTable();
            linkTable.id_group = c.getInt(0);
            // id_group has already been read, so advancing here is safe. The loop runs exactly
            // getCount times, so the final move past the last row is never read from.
            c.moveToNext();

            int vPos = 0;
            // vPos ends at the index of the matching table, or at size when no table has this
            // id_group yet.
            for (int j = 0; j < vectLinkTable.size(); j++) {
                if (vectLinkTable.get(j).id_group == linkTable.id_group) break;
                vPos++;
            }

            if (vectLinkTable.size() == vPos) {
                String linkTableReq = getReqStr("SELECT value, text_en, text_",
                        " FROM slot_value" +
                        " WHERE list_id = " + linkTable.id_group +
                        " ORDER BY value");
                Cursor cUl = db.rawQuery(linkTableReq, null);
                cUl.moveToFirst();

                int iCount = cUl.getCount();
                for (int h = 0; h < iCount; h++) {
                    TLinkItem linkItem = new TLinkItem();
                    linkItem.value = cUl.getInt(0);
                    linkItem.name.local = getStrDefault(cUl.getString(2), cUl.getString(1));

                    linkTable.items.add(linkItem);
                    cUl.moveToNext();
                }

                cUl.close();
                vectLinkTable.add(linkTable);
            }
        }

        c.close();
    }

    /**
     * Replaces the tables with the given ones. The TLinkTable objects are shared with the caller's
     * list, not copied.
     */
    public void initLinkTables(ArrayList<TLinkTable> linkTable) {
        vectLinkTable.clear();
        vectLinkTable.addAll(linkTable);
    }

    /**
     * Uses the first slot_value_detail row for the spn and returns the matching shared table from
     * vectLinkTable. Otherwise it returns a new empty table with id_group 0, so callers can
     * iterate items without a null check.
     */
    private TLinkTable initLinkTable(int spn) {
        String sql = "SELECT id_slot_list FROM slot_value_detail WHERE spn_number = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(spn)});
        if (c.moveToFirst()) {
            int id_group = c.getInt(0);
            c.close();

            for (TLinkTable curTable : vectLinkTable) {
                if (curTable.id_group == id_group) return curTable;
            }
        }

        c.close();
        return new TLinkTable();
    }

    /**
     * If the spn is known and val lies outside min inclusive to max exclusive, the result is "--".
     * For example, with min 0 and max 3, val 3 gives "--". Otherwise the result is the text of the
     * item whose value equals val, or val as a decimal string when no item matches or the spn is
     * unknown.
     */
    public String getSpnSlotValue(int spn, int val) {
        TSPN_DB spn_db = getSpn(spn);
        String valName = String.valueOf(val);
        if (spn_db != null) {
            if ((val < spn_db.min) || (val >= spn_db.max)) return "--";
            for (TLinkItem lDetailSlot : spn_db.listLinkTable.items) {
                if (val == lDetailSlot.value) {
                    valName = lDetailSlot.name.local;
                    break;
                }
            }
        }

        return valName;
    }

    /**
     * Reads the name_<lang> column, using langName when lang is null. The result is "" when no row
     * matches, and the column's value, possibly null, otherwise.
     */
    public String getSpecifierName(int id_spec, int value, String lang) {
        String specGroupReq = getReqStr("SELECT spec_value_type.name_", " FROM spec_value_type" +
                " WHERE spec_value_type.id_spec = ?" +
                " AND spec_value_type.value = ?", lang);
        Cursor cSpec = db.rawQuery(specGroupReq, new String[]{String.valueOf(id_spec), String.valueOf(value)});
        String res = "";
        if (cSpec.moveToFirst()) {
            res = cSpec.getString(0);
        }

        cSpec.close();

        return res;
    }

    /**
     * Prefers the short English name and falls back to the full English name when the short one is
     * null, blank or "-". The result is "" when the spn number has no row.
     */
    public String getSpnShortNameEn(int spnFromList) {
        String eventReq = "SELECT name_en, name_en_short FROM spn WHERE number = ?";
        Cursor cSpnE = db.rawQuery(eventReq, new String[]{String.valueOf(spnFromList)});
        String res = "";
        if (cSpnE.moveToFirst()) {
            res = getStrDefault(cSpnE.getString(1), cSpnE.getString(0));
        }
        cSpnE.close();

        return res;
    }

    /**
     * Joins event_spn_detail to event_sd_spec to spec_value_type for one event and spn. It returns
     * the localized names in cursor order, or an empty list when nothing matches.
     */
    public ArrayList<String> getSpecifierEventList(int spn_event, int spn) {
        ArrayList<String> res = new ArrayList<>(0);
        String specGroupReq = getReqStr("SELECT spec_value_type.value, spec_value_type.name_", " FROM event_sd_spec, event_spn_detail, spec_value_type" +
                " WHERE event_spn_detail.spn = " + spn +
                " AND event_spn_detail.spn_event = " + spn_event +
                " AND event_sd_spec.id_event_sd = event_spn_detail.id" +
                " AND spec_value_type.id = event_sd_spec.id_svt");
        Cursor cSpec = db.rawQuery(specGroupReq, null);
        if (cSpec.moveToFirst()) {
            int size = cSpec.getCount();
            for (int i = 0; i < size; i++) {
                res.add(cSpec.getString(1));
                cSpec.moveToNext();
            }
        }

        cSpec.close();

        return res;
    }

    /**
     * The array is sized from the row count, so an event with no detail rows gives a zero-length
     * array, not null.
     */
    public int[] getSpnDataListFromEvent(int spnEvent) {
        String eventReq = "SELECT event_spn_detail.spn FROM event_spn_detail WHERE event_spn_detail.spn_event = " + spnEvent + " ORDER BY event_spn_detail.id";
        Cursor cSize = db.rawQuery(eventReq, null);

        int[] res = new int[cSize.getCount()];
        int cnt = 0;
        if (cSize.moveToFirst()) {
            do {
                res[cnt++] = cSize.getInt(0);
            } while (cSize.moveToNext());
        }

        cSize.close();
        return res;
    }

    /**
     * The sid is appended after "value = ". The localized name is replaced by name_en only when it
     * is null, not when it is blank or "-" as in getStrDefault.
     */
    public String getSIDStringValue(int sid) {
        String eventReq = getReqStr("SELECT name_en, name_", " FROM tc_sid WHERE value = ");
        String res = "";
        Cursor cSpnE = db.rawQuery(eventReq + sid, null);
        if (cSpnE.moveToFirst()) {
            String localName = cSpnE.getString(1);
            res = localName == null ? cSpnE.getString(0) : localName;
        }

        cSpnE.close();

        return res;
    }

    /**
     * Shifts the first length bytes right by shift bits, one bit per pass. The bytes are
     * little-endian, so bytes are walked from index 0 up so that arr[i + 1] is still unshifted
     * when its bit 0 is copied into bit 7 of arr[i]. The & 0x7F drops the sign bit that Java's >>
     * copies in after promoting a negative byte to int.
     */
    private byte[] shiftArrayRight(byte[] arr, int length, int shift) {
        // Shifts in place and returns the same array. Example: {0x34, 0x12} (0x1234) shifted by 4
        // becomes {0x23, 0x01}, which is 0x0123. The top bit of the last byte fills with 0 on each
        // pass.
        for (int h = 0; h < shift; h++) {
            int i = 0;
            do {
                arr[i] = (byte) ((arr[i] >> 1) & 0x7F);
                // carry the lowest bit of the next (higher) byte into the top bit
                if ((i != length - 1) && ((arr[i + 1] & 1) == 1)) arr[i] |= 0x80;
            } while (++i != length);
        }

        return arr;
    }

    /**
     * Always throws, so a call to it ends the calling method by exception.
     */
    private void genPgnSpnException(short pgn, int spn) throws PgnSpnException {
        throw new PgnSpnException(pgn, spn);
    }

    private void genSpnException(int spn) throws SpnException {
        throw new SpnException(spn);
    }

    /**
     * Searches vectorSpn from index pos for the first placement of spn and copies its bits into
     * buffer. Unless the spn is ASCII, it returns the raw value assembled least significant byte
     * first. pos lets a caller reach a later placement of the same spn. When the spn is not found
     * from pos, it returns 0 with spnPgn null and throws nothing, which is why callers check
     * spnPgn.
     */
    private long getSpnData(short pgn, int spn, int pos, byte[] data) throws PgnSpnException {
        spnPgn = null;

        int shift;
        long result = 0;
        DBManager.TPGN_DB pgn_db = getPgn(pgn);

        if (pgn_db != null) {
            for (int i = pos; i < pgn_db.vectorSpn.size(); i++) {
                if (pgn_db.vectorSpn.get(i).spn == spn) {
                    spnPgn = pgn_db.vectorSpn.get(i);

                    TSPN_DB spn_db = getSpn(spnPgn.spn);
                    if (spn_db == null) genPgnSpnException(pgn, spn);

                    // Byte range from the bit position: start_bit 13 and length 10 give
                    // start_position 1, shift 5 and len 2, so data[1] and data[2] are copied;
                    // start_bit 7 and length 10 span data[0] to data[2], one byte more than len.
                    int start_position = spnPgn.start_bit / 8;
                    // start_position is the first byte that holds any bit of the field, and shift
                    // is how far the field sits above bit 0 of that byte.
                    shift = spnPgn.start_bit % 8;
                    int len = spn_db.length / 8;
                    int remainder = spn_db.length % 8;
                    if (remainder != 0) len++;

                    try {
                        // Arrays.copyOfRange pads with zero bytes when the end passes data.length,
                        // and throws ArrayIndexOutOfBoundsException only when start_position is
                        // beyond data.length. Only that case reaches the catch below.
                        buffer = Arrays.copyOfRange(data, start_position, start_position + (shift + spn_db.length + 7) / 8);

                        buffer = shiftArrayRight(buffer, buffer.length, shift);

                        // For ASCII, result stays 0 and buffer keeps the shifted bytes that
                        // getSpnValString turns into text.
                        if ((spn_db.data_type == DBManager.SPN_ASCII) || (spn_db.data_type == DBManager.SPN_ASCII_FIX))
                            break;

                        // Reads len bytes from the highest index down, so buffer[0] ends up least
                        // significant. For example, buffer {0x34, 0x12} with len 2 gives 0x1234.
                        for (int h = 0; h < len; h++) {
                            result <<= 8;
                            result |= buffer[len - h - 1] &0xFF;
                        }

                        // Keeps only the low length bits of the assembled value.
                        if (remainder != 0) {
                            // A length of 10 gives mask 0x3FF, which clears the bits of the next
                            // field that were shifted into the top byte.
                            shift = spn_db.length;
                            long mask = (1L << shift) - 1;
                            result = result & mask;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        genPgnSpnException(pgn, spn);
                    }
                    // Stops at the first match from pos. Later placements of the same spn need a
                    // larger pos.
                    break;
                }
            }
        } else genPgnSpnException(pgn, spn);

        return result;
    }

    /**
     * Scales and rounds to the nearest long, then checks the range with min and max both
     * inclusive. For example, raw 100 with factor 0.5 and offset -40 gives 10. Throws when the spn
     * is absent from the pgn or the value is out of range.
     */
    public long getSpnValInt(short pgn, int spn, int pos, byte[] data) throws PgnSpnException {
        long data_long = getSpnData(pgn, spn, pos, data);

        if (spnPgn != null) {
            DBManager.TSPN_DB spn_db = getSpn(spnPgn.spn);
            data_long = Math.round((double) data_long * spn_db.factor + spn_db.offset);
            float data_float = data_long;
            if ((data_float < spn_db.min) || (data_float > spn_db.max)) genPgnSpnException(pgn, spn);
        } else genPgnSpnException(pgn, spn);

        return data_long;
    }

    /**
     * Same scaling and inclusive range check as getSpnValInt, without rounding. Raw 101 with
     * factor 0.5 and offset -40 gives 10.5.
     */
    public double getSpnValFloat(short pgn, int spn, int pos, byte[] data) throws PgnSpnException {
        long data_long = getSpnData(pgn, spn, pos, data);
        double data_float = 0.0;

        if (spnPgn != null) {
            DBManager.TSPN_DB spn_db = getSpn(spnPgn.spn);
            data_float = (double) data_long * spn_db.factor + spn_db.offset;
            if ((data_float < spn_db.min) || (data_float > spn_db.max)) genPgnSpnException(pgn, spn);
        } else genPgnSpnException(pgn, spn);

        return data_float;
    }

    /**
     * Applies factor and offset to a raw value that has already been extracted, in float
     * arithmetic. Throws SpnException when the spn is unknown or the result lies outside min..max.
     */
    public float getSpnValFloat(int spn, long rawValue) throws SpnException {
        TSPN_DB spn_db = getSpn(spn);
        float data_float = 0f;

        if (spn_db != null) {
            data_float = rawValue * spn_db.factor + spn_db.offset;
            if ((data_float < spn_db.min) || (data_float > spn_db.max)) genSpnException(spn);
        } else genSpnException(spn);

        return data_float;
    }

    /**
     * Uses only whole bytes of the field: a length of 20 reads 2 bytes. Bytes 0x00 and 0xFF are
     * skipped as padding, and each remaining byte becomes one char.
     */
    public String getSpnValString(short pgn, int spn, int pos, byte[] data) throws PgnSpnException {
        StringBuilder result = new StringBuilder();
        getSpnData(pgn, spn, pos, data);
        DBManager.TSPN_DB spn_db;
        if (spnPgn != null) {
            spn_db = getSpn(spnPgn.spn);
            for (int i = 0; i < spn_db.length / 8; i++) {
                if ((buffer[i] != 0) && (buffer[i] != (byte) 0xFF)) {
                    result.append((char) buffer[i]);
                }
            }
        } else genPgnSpnException(pgn, spn);

        return result.toString();
    }

    /**
     * Returns the shifted field bytes, including any zero padding from the copy. Each extraction
     * allocates a new buffer, so an array returned earlier is not changed by later calls.
     */
    public byte[] getSpnByteData(short pgn, int spn, int pos, byte[] data) throws PgnSpnException {
        getSpnData(pgn, spn, pos, data);
        if (spnPgn == null) {
            genPgnSpnException(pgn, spn);
        }

        return buffer;
    }

    /**
     * Reads only the cache. It returns the placement with both the same spn and the same start
     * bit, or null.
     */
    public TSPN_PGN_DB getSpnFromPgnPosition(short pgn, int spn, int start_bit) {
        TPGN_DB pgn_db = getPgn(pgn);
        if (pgn_db != null) {
            for (TSPN_PGN_DB spn_pgn_db : pgn_db.vectorSpn) {
                if ((spn_pgn_db.spn == spn) && (spn_pgn_db.start_bit == start_bit)) {
                    return spn_pgn_db;
                }
            }
        }
        return null;
    }

    /**
     * Maps each event number to its localized spn name, with no English fallback, so a name may be
     * null. A repeated event number keeps the last row's name.
     */
    public SparseArray<String> getSpnEventList() {
        SparseArray<String> result = new SparseArray<>();

        String selectQuery = String.format(Locale.US, "SELECT event.spn_event, spn.name_%s FROM spn, event WHERE event.spn_event = spn.number", langName);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                result.put(c.getInt(0), c.getString(1));
            } while (c.moveToNext());
        }

        c.close();

        return result;
    }

    /**
     * For each number in fmNumbers, takes the highest functional_modules id with that number
     * (ORDER BY id DESC, first row). It then collects the events of each id with their localized
     * spn names. LinkedHashMap keeps insertion order, and an event repeated under a later module
     * keeps its first position while taking the later name.
     */
    public LinkedHashMap<Integer, String> getUnitSpnEvent() {
        LinkedHashMap<Integer, String> result = new LinkedHashMap<>();
        int[] fmIdArray = new int[MyConst.Const.FMNumber.fmNumbers.length];

        int cnt = 0;

        for (byte curNumber : MyConst.Const.FMNumber.fmNumbers) {
            String selectQuery = "SELECT id FROM functional_modules"
                    + " WHERE number = " + curNumber
                    + " ORDER BY id DESC";

            Cursor c = db.rawQuery(selectQuery, null);

            if (c.moveToFirst()) {
                fmIdArray[cnt] = c.getInt(0);
                cnt++;
            }

            c.close();
        }

        for (int r = 0; r < fmIdArray.length; r++) {
            int fmIdCurrent = fmIdArray[r];

            String selectQuery = String.format(Locale.US, "SELECT event_fm.id_event, spn.name_%s FROM event_fm, spn WHERE event_fm.id_event = spn.number AND event_fm.id_fm = %d", langName, fmIdCurrent);

            Cursor c = db.rawQuery(selectQuery, null);

            if (c.moveToFirst()) {
                do {
                    result.put(c.getInt(0), c.getString(1));
                } while (c.moveToNext());
            }

            c.close();
        }

        return result;
    }

    /**
     * One pgn with its spn placements in query order. size_bit is the sum of the resolved spn
     * lengths, and size_byte is that sum rounded up to bytes. Instances come only from
     * loadToMemPGN or a Parcel.
     */
    public static class TPGN_DB implements Parcelable {
        private final int pgn;

        /**
         * getSpnData's pos argument indexes into this list, so its order must stay as loaded.
         */
        public ArrayList<TSPN_PGN_DB> vectorSpn;
        public TMyText name;
        private int size_bit;
        public int size_byte;

        TPGN_DB(int pgn) {
            this.pgn = pgn;
            name = new TMyText();
            vectorSpn = new ArrayList<>(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // write vector<TSPN_PGN_DB>
            dest.writeInt(vectorSpn.size());
            for (TSPN_PGN_DB curSpn : vectorSpn) {
                dest.writeParcelable(curSpn, flags);
            }

            // write private const pgn
            dest.writeInt(pgn);

            // write public name;
            dest.writeParcelable(name, flags);

            // write size_bit, size_byte;
            dest.writeInt(size_bit);
            dest.writeInt(size_byte);
        }

        public static final Parcelable.Creator<TPGN_DB> CREATOR = new Parcelable.Creator<TPGN_DB>() {
            public TPGN_DB createFromParcel(Parcel in) {
                return new TPGN_DB(in);
            }

            public TPGN_DB[] newArray(int size) {
                return new TPGN_DB[size];
            }
        };

        /**
         * pgn is final, so it can only be assigned here, after the placements are read to keep the
         * parcel order.
         */
        private TPGN_DB(Parcel in) {
            int vectorSpnSize = in.readInt();

            vectorSpn = new ArrayList<>(vectorSpnSize);
            for (int i = 0; i < vectorSpnSize; i++) {
                vectorSpn.add(in.readParcelable(TSPN_PGN_DB.class.getClassLoader()));
            }

            // read private const pgn
            pgn = in.readInt();

            // read public name;
            name = in.readParcelable(TMyText.class.getClassLoader());

            // read size_bit, size_byte;
            size_bit = in.readInt();
            size_byte = in.readInt();
        }

    }

    /**
     * One placement of an spn inside a pgn: where its bits start and which specifier applies. Both
     * constructors are private, so only DBManager creates instances.
     */
    public static class TSPN_PGN_DB implements Parcelable {
        public final int spn;
        public int start_bit;
        public TSpecifiers specifiers;

        private TSPN_PGN_DB(int spn) {
            this.spn = spn;
            this.specifiers = new TSpecifiers();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // write private const spn
            dest.writeInt(spn);

            // write public start_bit
            dest.writeInt(start_bit);

            // write public specifieres
            dest.writeParcelable(specifiers, flags);
        }

        public static final Parcelable.Creator<TSPN_PGN_DB> CREATOR = new Parcelable.Creator<TSPN_PGN_DB>() {
            public TSPN_PGN_DB createFromParcel(Parcel in) {
                return new TSPN_PGN_DB(in);
            }

            public TSPN_PGN_DB[] newArray(int size) {
                return new TSPN_PGN_DB[size];
            }
        };

        private TSPN_PGN_DB(Parcel in) {
            // read private const spn
            spn = in.readInt();

            // read public start_bit
            start_bit = in.readInt();

            // read public specifieres
            specifiers = in.readParcelable(TSpecifiers.class.getClassLoader());
        }
    }

    /**
     * Both fields stay 0xFF when getSpecifiers finds no specifier row, which marks "no specifier".
     */
    public static class TSpecifiers implements Parcelable {
        public int value = 0xFF;
        public int group_num = 0xFF;

        private TSpecifiers() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(value);
            dest.writeInt(group_num);
        }

        public static final Parcelable.Creator<TSpecifiers> CREATOR = new Parcelable.Creator<TSpecifiers>() {
            public TSpecifiers createFromParcel(Parcel in) {
                return new TSpecifiers(in);
            }

            public TSpecifiers[] newArray(int size) {
                return new TSpecifiers[size];
            }
        };

        private TSpecifiers(Parcel in) {
            value = in.readInt();
            group_num = in.readInt();
        }
    }

    /**
     * The definition of one spn. length is in bits and drives byte extraction. factor and offset
     * scale the raw value, and min and max bound it. data_type selects the text path. pgnList
     * holds back-links to the pgns that carry this spn, filled by loadToMemPGN.
     */
    public static class TSPN_DB implements Parcelable {
        public int spn;
        public int length;

        public float factor;
        public float offset;
        public float min;
        public float max;

        public byte data_type;

        public String type = "";

        public TMyText measure = new TMyText();

        public String name = "";

        public TLinkTable listLinkTable;

        /**
         * Holds pgn numbers narrowed to short. Lookups must mask with 0xFFFF, as getPgnListBySpn
         * does.
         */
        public final ArrayList<Short> pgnList;

        private TSPN_DB() {
            pgnList = new ArrayList<>(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(spn);
            dest.writeInt(length);
            dest.writeFloat(factor);
            dest.writeFloat(offset);
            dest.writeFloat(min);
            dest.writeFloat(max);
            dest.writeByte(data_type);
            dest.writeString(type);

            dest.writeParcelable(measure, flags);

            dest.writeString(name);
            dest.writeParcelable(listLinkTable, flags);

            dest.writeInt(pgnList.size());
            for (Short curPgn : pgnList) {
                dest.writeInt(curPgn);
            }
        }

        public static final Parcelable.Creator<TSPN_DB> CREATOR = new Parcelable.Creator<TSPN_DB>() {
            public TSPN_DB createFromParcel(Parcel in) {
                return new TSPN_DB(in);
            }

            public TSPN_DB[] newArray(int size) {
                return new TSPN_DB[size];
            }
        };

        private TSPN_DB(Parcel in) {
            spn = in.readInt();
            length = in.readInt();

            factor = in.readFloat();
            offset = in.readFloat();
            min = in.readFloat();
            max = in.readFloat();
            data_type = in.readByte();

            type = in.readString();

            measure = in.readParcelable(TMyText.class.getClassLoader());

            name = in.readString();
            listLinkTable = in.readParcelable(TLinkTable.class.getClassLoader());

            int pgnListSize = in.readInt();

            pgnList = new ArrayList<>(pgnListSize);
            for (int i = 0; i < pgnListSize; i++) {
                pgnList.add((short) in.readInt());
            }
        }
    }

    /**
     * Value-to-text list for one id_group. Items from initLinkTables are ordered by value. The
     * default constructor gives id_group 0 and no items, which initLinkTable returns when nothing
     * matches.
     */
    public static class TLinkTable implements Parcelable {
        public Vector<TLinkItem> items;
        private int id_group;

        private TLinkTable() {
            items = new Vector<>(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is the item count, each item, then id_group, matching the Parcel
            // constructor.
            dest.writeInt(items.size());
            for (TLinkItem curItem : items) {
                dest.writeParcelable(curItem, flags);
            }

            dest.writeInt(id_group);
        }

        public static final Parcelable.Creator<TLinkTable> CREATOR = new Parcelable.Creator<TLinkTable>() {
            public TLinkTable createFromParcel(Parcel in) {
                return new TLinkTable(in);
            }

            public TLinkTable[] newArray(int size) {
                return new TLinkTable[size];
            }
        };

        private TLinkTable(Parcel in) {
            int size = in.readInt();

            items = new Vector<>(size);
            for (int i = 0; i < size; i++) {
                TLinkItem item = in.readParcelable(TLinkItem.class.getClassLoader());
                items.add(item);
            }

            id_group = in.readInt();
        }
    }

    /**
     * One value from a link table and its text. Only name.local is filled by initLinkTables.
     */
    public static class TLinkItem implements Parcelable {
        public TMyText name;
        public int value;

        private TLinkItem() {
            name = new TMyText();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(name, flags);
            dest.writeInt(value);
        }

        public static final Parcelable.Creator<TLinkItem> CREATOR = new Parcelable.Creator<TLinkItem>() {
            public TLinkItem createFromParcel(Parcel in) {
                return new TLinkItem(in);
            }

            public TLinkItem[] newArray(int size) {
                return new TLinkItem[size];
            }
        };

        private TLinkItem(Parcel in) {
            name = in.readParcelable(TMyText.class.getClassLoader());
            value = in.readInt();
        }
    }

    /**
     * Text in several forms. ru is always "" unless read from a Parcel. Loaders fill local, and en
     * only for measure units.
     */
    public static class TMyText implements Parcelable {
        public String en = "";
        private final String ru;
        public String local = "";

        private TMyText() {
            ru = "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(en);
            dest.writeString(ru);
            dest.writeString(local);
        }

        public static final Parcelable.Creator<TMyText> CREATOR = new Parcelable.Creator<TMyText>() {
            public TMyText createFromParcel(Parcel in) {
                return new TMyText(in);
            }

            public TMyText[] newArray(int size) {
                return new TMyText[size];
            }
        };

        private TMyText(Parcel in) {
            en = in.readString();
            ru = in.readString();
            local = in.readString();
        }
    }

    /**
     * No message is passed to Exception, so getMessage returns null and only toString shows the
     * spn.
     */
    public static class SpnException extends Exception {
        int spn;

        SpnException(int spn) {
            this.spn = spn;
        }

        public String toString() {
            return "ERROR-> SPN:" + spn;
        }
    }

    /**
     * pgn is stored as a short, so toString prints pgns above 32767 as negative numbers.
     */
    public static class PgnSpnException extends Exception {
        short pgn;
        int spn;

        PgnSpnException(short pgn, int spn) {
            this.pgn = pgn;
            this.spn = spn;
        }

        public String toString() {
            return "ERROR-> PGN:" + pgn + " SPN:" + spn;
        }
    }
}
