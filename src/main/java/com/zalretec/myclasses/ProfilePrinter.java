/*
 * Builds an A4 PDF profile report from parameter group (PGN) data collected for a unit, then saves
 * it to a file. The caller first calls initPgnList, which registers the unit's supported PGNs with
 * empty byte arrays. It then supplies raw bytes through addPgnData and finally calls print. print
 * reads the passport fields, draws the header, and walks printPgnList in its fixed order, skipping
 * PGNs that have no entry. It hands each remaining PGN to a kind-specific draw method and writes
 * the file. The inner Cursor, the current page and the document are shared by all draw methods; a
 * Cursor move past the bottom margin closes the page with a footer and opens the next one.
 */
package com.zalretec.myclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.ArrayMap;

import com.zalretec.Common;
import com.zalretec.R;
import com.zalretec.data.DB_S6;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.database.DBManager;
import com.zalretec.database.DBParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ProfilePrinter
{
    /**
     * A4 size in PDF points: 21 / 2.54 * 72 = 595.27, truncated to 595 wide; 29.7 / 2.54 * 72 =
     * 841.89, truncated to 841 high.
     */
    private static final int pageWidth = (int)(21.0 / 2.54 * 72.0);
    private static final int pageHeight = (int)(29.7 / 2.54 * 72.0);
    /**
     * Roughly half of the 595-point width; header text is centre-aligned on this x.
     */
    private static final int headerX = 297;
    private static final int headerY = 50;
    /**
     * Serves as the left margin, the tab width and the bottom margin. A move that brings y to 841
     * - 50 = 791 or more starts a new page at (50, 50).
     */
    private static final int pageFields = 50;

    private DBManager db;
    private Context context;
    private Date printingDate;
    private PdfDocument.Page page;
    private Paint pgnPaint;
    private Paint spnPaint;
    private PdfDocument pdfDocument;

    private String line;
    private String model;
    private String serial;
    private String sa;

    private static final String PRINT_PROFILE_DIRECTORY = "Profile_reports";
    /**
     * Optional PGN groups that initPgnList registers depending on the unit's capabilities.
     */
    private final short[] print_pgn_dtc = { DB_S6.PGN.PGN_DM1, DB_S6.PGN.PGN_DM2 };
    private final short[] print_pgn_dut = { DB_S6.PGN.PGN_DUT_LEVEL_VOLUME_FUEL_TANK, DB_S6.PGN.PGN_DUT_DASHBOARD, DB_S6.PGN.PGN_DUT_CALIBR };
    private final short[] print_pgn_dut_rs = { DB_S6.PGN.PGN_DUT_LEVEL_YE };
    private final short[] print_pgn_kft = { DB_S6.PGN.PGN_KFT_SUM_VOL };
    private final short[] print_pgn_events = { DB_S6.PGN.PGN_INFORMATION_EVENT, DB_S6.PGN.PGN_IMPORTANT_EVENT };
    private final short[] print_pgn_pwr = { DB_S6.PGN.PGN_VEHICLE_POWER_SUPPLY_STATUS, DB_S6.PGN.PGN_POWER_SUPPLY_COUNTERS };
    private final short[] print_pgn_gsm = { DB_S6.PGN.PGN_RECORDER_STATUS };
    private final short[] print_pgn_imei = { DB_S6.PGN.PGN_MODEM_ID, DB_S6.PGN.PGN_SIM_ID };
    private final short[] print_pgn_gnssId = { DB_S6.PGN.PGN_GNSS_ID };

    /**
     * Fixed print order. A PGN prints only if pgnDataList has an entry for it, whether placed
     * there by initPgnList or by addPgnData.
     */
    private final short[] printPgnList = {
            DB_S6.PGN.PGN_UNIT_PASSPORT,
            DB_S6.PGN.PGN_BOOTLOADER_VERSION,
            DB_S6.PGN.PGN_OUTPUT_INTERFACE_UNIT,
            DB_S6.PGN.PGN_CAN_SETTINGS,
            DB_S6.PGN.PGN_RS_SETTINGS,
            DB_S6.PGN.PGN_DUT_E_COM_SETTINGS,
            DB_S6.PGN.PGN_CFG_DAC,
            DB_S6.PGN.PGN_MODEM_ID,
            DB_S6.PGN.PGN_SIM_ID,
            DB_S6.PGN.PGN_TIME_ORIGIN_SETTINGS,
            DB_S6.PGN.PGN_DUT_SETTINGS_BASE,
            DB_S6.PGN.PGN_TEMPERATURE_3EL_SETTING,
            DB_S6.PGN.PGN_DUT_CALIBR,
            DB_S6.PGN.PGN_DUT_EP_RANGE,
            DB_S6.PGN.PGN_CFG_FUELLING,
            DB_S6.PGN.PGN_CFG_FUELLING2,
            DB_S6.PGN.PGN_DUT_TT,
            DB_S6.PGN.PGN_DUT_LEVEL_VOLUME_FUEL_TANK,
            DB_S6.PGN.PGN_DUT_DASHBOARD,
            DB_S6.PGN.PGN_DUT_LEVEL_YE,
            DB_S6.PGN.PGN_KFT_SUM_CFG,
            DB_S6.PGN.PGN_KFT_SUM_VOL,
            DB_S6.PGN.PGN_POWER_SUPPLY_BORDERS,
            DB_S6.PGN.PGN_VEHICLE_POWER_SUPPLY_STATUS,
            DB_S6.PGN.PGN_POWER_SUPPLY_COUNTERS,
            DB_S6.PGN.PGN_VOLTAGE_BORDERS,
            DB_S6.PGN.PGN_GNSS_ID,
            DB_S6.PGN.PGN_GPS_SETTINGS,
            DB_S6.PGN.PGN_CHANGE_LOCATION_SETTINGS,
            DB_S6.PGN.PGN_RECORDER_SETTINGS,
            DB_S6.PGN.PGN_RECORDER_STATUS,
            DB_S6.PGN.PGN_NAVIGATION_REPORT_SETTINGS,
            DB_S6.PGN.PGN_PERIODIC_REPORT_SETTINGS,
            DB_S6.PGN.PGN_EMAIL_LIST,
            DB_S6.PGN.PGN_SMS_LIST,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_01,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_02,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_03,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_04,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_05,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_06,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_07,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_08,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_09,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_10,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_11,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_12,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_13,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_14,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_15,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_16,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_17,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_18,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_19,
            DB_S6.PGN.PGN_ATTRIBUTES_REPORT_20,
            DB_S6.PGN.PGN_GPRS_SETTINGS,
            DB_S6.PGN.PGN_AVL_SETTINGS,
            DB_S6.PGN.PGN_FTP_SERVER,
            DB_S6.PGN.PGN_SENDER_EMAIL,
            DB_S6.PGN.PGN_GSM_NETWORK_SETTINGS,
            DB_S6.PGN.PGN_MOVEMENT_DETECTION,
            DB_S6.PGN.PGN_DM1,
            DB_S6.PGN.PGN_DM2,
            DB_S6.PGN.PGN_IMPORTANT_EVENT,
            DB_S6.PGN.PGN_INFORMATION_EVENT
    };

    /**
     * Keyed by PGN. An empty array means the PGN is registered but no bytes were supplied. put
     * replaces, so a PGN listed in two groups keeps one entry.
     */
    private final ArrayMap<Short, byte[]> pgnDataList = new ArrayMap<>();

    /**
     * Returns every key currently in the map, including any already added through addPgnData.
     * Calling this after data was supplied resets the registered groups to empty arrays, because
     * it puts them again.
     */
    public ArrayList<Short> initPgnList(Unit unit)
    {
        addPgnToDataList(pgnDataList, print_pgn_dtc);
        addPgnToDataList(pgnDataList, print_pgn_dut);
        if(unit.isRS())
            addPgnToDataList(pgnDataList, print_pgn_dut_rs);

        if(!unit.isOldGSM())
            addPgnToDataList(pgnDataList, print_pgn_kft);

        // CAN Lite release units get none of the power, event, GSM, IMEI or GNSS groups.
        if(!unit.isCANLiteRelease())
        {
            if (!unit.isOldGSM())
                addPgnToDataList(pgnDataList, print_pgn_pwr);

            addPgnToDataList(pgnDataList, print_pgn_events);

            if(unit.isNewGSM())
                addPgnToDataList(pgnDataList, print_pgn_gsm);

            if (unit.readIMEIEnabled())
                addPgnToDataList(pgnDataList, print_pgn_imei);

            if (unit.gnssVersionEnabled())
                addPgnToDataList(pgnDataList, print_pgn_gnssId);
        }
        return new ArrayList<>(pgnDataList.keySet());
    }

    private void addPgnToDataList(ArrayMap<Short, byte[]> pgnDataList, short[] pgnList)
    {
        for(Short pgn : pgnList)
        {
            // A zero-length placeholder. drawDtc and drawEvents treat it as "no faults" and "no
            // events".
            pgnDataList.put(pgn, new byte[]{});
        }
    }

    /**
     * Stores or replaces the bytes for any PGN. The PGN is printed only if it also appears in
     * printPgnList.
     */
    public void addPgnData(short pgn_id, byte[] pgn_data)
    {
        pgnDataList.put(pgn_id, pgn_data);
    }

    /**
     * Returns true only when the file was written. It stores db and context in fields because
     * every draw method and the Cursor use them.
     */
    public boolean print(DBManager db, Context context)
    {
        this.db = db;
        this.context = context;
        printingDate = new Date();

        pdfDocument = new PdfDocument();
        // The cursor starts at (0, 0) with zero line spacing; drawHeader positions it explicitly.
        Cursor cursor = new Cursor();

        // Line, model, serial and source address all come from the unit passport. They feed the
        // header, footer, file name and the SPN 521616 fallback, so they must be read before any
        // drawing.
        line = DBParameters.getSpnTextValueString(db, DB_S6.PGN.PGN_UNIT_PASSPORT, 521123, 0, pgnDataList.get(DB_S6.PGN.PGN_UNIT_PASSPORT));
        model = DBParameters.getSpnTextValueString(db, DB_S6.PGN.PGN_UNIT_PASSPORT, 521345, 2, pgnDataList.get(DB_S6.PGN.PGN_UNIT_PASSPORT));
        serial = DBParameters.getSpnTextValueString(db, DB_S6.PGN.PGN_UNIT_PASSPORT, 521120, 3, pgnDataList.get(DB_S6.PGN.PGN_UNIT_PASSPORT));
        sa = DBParameters.getSpnValueString(db, DB_S6.PGN.PGN_UNIT_PASSPORT, 521188, 6, pgnDataList.get(DB_S6.PGN.PGN_UNIT_PASSPORT));

        // A page must exist before drawHeader, because it draws on page's canvas.
        createPage();

        drawHeader(cursor);

        // Spacing comes from the 10-point body font. The header's fixed 40-point moves do not
        // depend on it, so it can be set afterwards. After the header the cursor sits at y = 130,
        // and nextLine moves it to the left margin one line lower.
        cursor.setLineSpacing((int)getSpnPaint().getFontSpacing());
        cursor.nextLine();

        for (short pgn : printPgnList)
        {
            byte[] data = pgnDataList.get(pgn);
            if (data == null)
                continue;

            // A false result means nothing was drawn, so no blank gap follows.
            if (drawPgn(pgn, data, cursor))
                cursor.nextTwoLine();
        }

        // The page still in progress gets its footer and must be finished before the document is
        // written.
        drawBottom(cursor);
        pdfDocument.finishPage(page);

        // The pattern is line_model_<profile text>_serial_<ddMMyyyy_HHmmss>.pdf, using the time
        // captured at the start of print.
        String fileName = String.format(Locale.US,"%s_%s_%s_%s_%s.pdf",
                                        line,
                                        model,
                                        context.getString(R.string.profile),
                                        serial,
                                        new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(printingDate));

        // savePdfDocument also closes the document, so this printer's document cannot be written
        // again.
        return savePdfDocument(context, pdfDocument, fileName);
    }

    private void createPage()
    {
        // Every page is built with page number 1; the footer works out the displayed number itself
        // from the finished page count.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
        page = pdfDocument.startPage(pageInfo);
    }

    /**
     * Routes each PGN to a specialised layout, falling back to a generic SPN listing. It returns
     * whether anything was printed.
     */
    private boolean drawPgn(short pgn, byte[] data, Cursor cursor)
    {
        switch (pgn)
        {
            case DB_S6.PGN.PGN_DM1:
            case DB_S6.PGN.PGN_DM2:
                return drawDtc(pgn, data, cursor);
            case DB_S6.PGN.PGN_INFORMATION_EVENT:
            case DB_S6.PGN.PGN_IMPORTANT_EVENT:
            case DB_S6.PGN.PGN_EMERGENCY_EVENT:
                return drawEvents(pgn, data, cursor);
            case DB_S6.PGN.PGN_DUT_TT:
                return drawTTTable(data, cursor);
            case DB_S6.PGN.PGN_EMAIL_LIST:
            case DB_S6.PGN.PGN_SMS_LIST:
                return drawSmsEmailList(pgn, data, cursor);
            case DB_S6.PGN.PGN_OUTPUT_INTERFACE_UNIT:
                return drawInterfaceMask(data, cursor);
            case DB_S6.PGN.PGN_KFT_SUM_CFG:
                return drawSummationSettings(data, cursor);
            default:
                // report PGNs
                if (pgn >= DB_S6.PGN.PGN_ATTRIBUTES_REPORT_01 && pgn <= DB_S6.PGN.PGN_ATTRIBUTES_REPORT_20)
                    return drawReport(pgn, data, cursor);

                // A PGN unknown to the database prints nothing, not even its name.
                DBManager.TPGN_DB pgn_db = db.getPgn(pgn);
                if (pgn_db == null)
                    return false;

                drawPgnName(pgn, cursor);

                for (int i = 0; i < pgn_db.vectorSpn.size(); i++)
                {
                    // Skipped SPNs still advance i, so the index passed to getSpnLine stays the
                    // SPN's position in vectorSpn.
                    if (DB_S6.SPN.notPrintingSpn(pgn_db.vectorSpn.get(i).spn))
                        continue;

                    String line = getSpnLine(pgn, pgn_db.vectorSpn.get(i), i, data);
                    drawString(page.getCanvas(), line, getSpnPaint(), cursor);
                }
                return true;
        }
    }

    private void drawPgnName(short pgn, Cursor cursor)
    {
        drawString(page.getCanvas(), DBParameters.getPgnName(db, pgn) + ":", getPgnPaint(), cursor);
        cursor.nextLine();
    }

    /**
     * Builds "name (specifier), unit: value", dropping empty parts. For example, name "Voltage",
     * no specifier, unit "V" and value "12.5" give "Voltage, V: 12.5".
     */
    private String getSpnLine(short pgn, DBManager.TSPN_PGN_DB spn_pgn, int index, byte[] data)
    {
        String name = DBParameters.getSpnName(db, spn_pgn.spn);
        String unit = DBParameters.getSpnUnits(db, spn_pgn.spn);
        String specifier = DBParameters.getSpnSpecifier(db, pgn, spn_pgn.spn, spn_pgn.start_bit);

        String value = DBParameters.getSpnValue(db, context, pgn, spn_pgn.spn, index, data);

        // An empty value for this SPN is replaced with the passport fields read in print,
        // formatted as "line model.serial".
        if(spn_pgn.spn == 521616 && value.isEmpty())
            value = String.format(Locale.US, "%s %s.%s", line , model, serial);

        StringBuilder linePrint = new StringBuilder(name);
        if (specifier.length() > 0)
            linePrint.append(" (").append(specifier).append(")");

        if (unit.length() > 0)
            linePrint.append(", ").append(unit);

        linePrint.append(": ").append(value);
        return linePrint.toString();
    }

    /**
     * Title at y = 50 and print time at y = 90, both centred on x = 297. The cursor is left at y =
     * 130.
     */
    private void drawHeader(Cursor cursor)
    {
        String header = String.format(Locale.US,"%s %s %s", line, model, context.getString(R.string.profile));
        cursor.setPosition(headerX, headerY);
        page.getCanvas().drawText(header, cursor.x, cursor.y, getHeaderPaint(16, Typeface.BOLD));
        cursor.moveDown(40);
        page.getCanvas().drawText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(printingDate),
                                  cursor.x,
                                  cursor.y,
                                  getHeaderPaint(10, Typeface.NORMAL));
        cursor.moveDown(40);
    }

    private void drawBottom(Cursor cursor)
    {
        // setPosition does no bounds check, so the footer at y = 816, below the 791 break line,
        // never triggers a page break.
        cursor.setPosition(45, 816);
        String data = String.format(Locale.US,"%s_%s_%s_%s",
                                    line,
                                    model,
                                    serial,
                                    new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(printingDate));
        page.getCanvas().drawText(data, cursor.x, cursor.y, getBottomPaint(Paint.Align.LEFT));

        cursor.setPosition(550, 816);
        // Only pages already finished are counted, so adding 1 gives the number of the page being
        // drawn. Right alignment puts the number's right edge at x = 550.
        page.getCanvas().drawText(String.valueOf(pdfDocument.getPages().size() + 1),
                                  cursor.x,
                                  cursor.y,
                                  getBottomPaint(Paint.Align.RIGHT));
    }

    /**
     * Data shorter than 8 bytes, or no DTC (bytes 2–5 all zero), prints "no faults".
     */
    private boolean drawDtc(short pgn, byte[] data, Cursor cursor)
    {
        // The PGN name is printed even when there are no faults.
        drawPgnName(pgn, cursor);

        if (data.length < 8)
        {
            drawString(page.getCanvas(), context.getString(R.string.selfDiag_mes_noFaults), getSpnPaint(), cursor);
            return true;
        }

        if (data[2] == 0 && data[3] == 0 && data[4] == 0 && data[5] == 0)
        {
            drawString(page.getCanvas(), context.getString(R.string.selfDiag_mes_noFaults), getSpnPaint(), cursor);
            return true;
        }

        // The DTC list is parsed from byte 2 onward.
        byte[] dtcData = Arrays.copyOfRange(data, 2, data.length);
        ArrayList<MyType.DTC> dtcList = Common.parseDtcList(dtcData);
        if (dtcList.size() > 0)
        {
            StringBuilder lineDtc = new StringBuilder();
            for (MyType.DTCString dtcStr : Common.getDTCStrings(context, db, dtcList))
            {
                lineDtc.setLength(0);
                lineDtc.append(dtcStr.sid).append(": ").append(dtcStr.fmi);

                // Only DM2 shows the occurrence count.
                if (pgn == DB_S6.PGN.PGN_DM2)
                    lineDtc.append(" (").append(dtcStr.count).append(")");

                lineDtc.append("\n");
                drawString(page.getCanvas(), lineDtc.toString(), getSpnPaint(), cursor);
            }
        }
        else
            drawString(page.getCanvas(), context.getString(R.string.selfDiag_mes_noFaults), getSpnPaint(), cursor);
        return true;
    }

    private boolean drawEvents(short pgn, byte[] data, Cursor cursor)
    {
        // The name is drawn before the emptiness checks, so an empty recorder still shows its
        // heading.
        drawPgnName(pgn, cursor);

        // Data shorter than 4 bytes (nothing read), or -1 in any of bytes 0–3, is an empty recorder.
        if (data.length < 4 || data[0] == -1 || data[1] == -1 || data[2] == -1 || data[3] == -1)
        {
            drawString(page.getCanvas(), context.getString(R.string.eventRecorder_noEvents), getSpnPaint(), cursor);
            return true;
        }

        MyType.TEventsList eventList = Common.parseEventsList(db, data);
        if (eventList.eventCount <= 0)
        {
            drawString(page.getCanvas(), context.getString(R.string.eventRecorder_noEvents), getSpnPaint(), cursor);
            return true;
        }

        // Event times are shifted by the offset derived from the stored time origin settings.
        long timezoneOffset = DBParameters.getLocalOffsetMillis(db, pgnDataList.get(DB_S6.PGN.PGN_TIME_ORIGIN_SETTINGS));

        // Each event prints as "event  dateTime", followed by its data lines. Each data line is
        // indented by one tab from the left margin, at x = 100, because drawString's nextLine has
        // homed x.
        for (MyType.EventInfo eventInfo : Common.getEventInfo(db, context, eventList, timezoneOffset))
        {
            drawString(page.getCanvas(), eventInfo.event + "  " + eventInfo.dateTime, getSpnPaint(), cursor);

            for (String dataLine : eventInfo.data)
            {
                cursor.tab();
                drawString(page.getCanvas(), dataLine, getSpnPaint(), cursor);
            }
        }
        return true;
    }

    /**
     * Draws a two-column level/volume table with a row number at the left margin. If the bytes do
     * not parse, only the PGN name prints, and it still reports true.
     */
    private boolean drawTTTable(byte[] data, Cursor cursor)
    {
        drawPgnName(DB_S6.PGN.PGN_DUT_TT, cursor);

        MyType.TPGN_DUT_TT dutTT = new MyType.TPGN_DUT_TT();
        if(dutTT.setPGNDataBytes(data))
        {
            String header1 = DBParameters.getSpnName(db, 521023) + ", " + DBParameters.getSpnUnits(db, 521023);
            String header2 = DBParameters.getSpnName(db, 521024) + ", " + DBParameters.getSpnUnits(db, 521024);

            // Gap in points between the level column and the volume column.
            final int space = 10;
            Rect bounds = new Rect();
            getSpnPaint().getTextBounds(header1, 0, header1.length(), bounds);
            int width1 = bounds.width();
            getSpnPaint().getTextBounds(header2, 0, header2.length(), bounds);
            int width2 = bounds.width();

            String value;
            // Header row: the level header starts at x = 100 and the volume header at 100 + width1
            // + 10.
            cursor.tab();
            page.getCanvas().drawText(header1, cursor.x, cursor.y, getSpnPaint());

            cursor.moveRight(width1 + space);
            page.getCanvas().drawText(header2, cursor.x, cursor.y, getSpnPaint());

            cursor.nextLine();
            for (int i = 0; i < dutTT.count; i++)
            {
                page.getCanvas().drawText(String.valueOf(i + 1), cursor.x, cursor.y, getSpnPaint());
                cursor.tab();

                // Raw values are tenths. For example, a level of 1234 prints "123.4" and is
                // centred under its header by shifting (width1 - textWidth) / 2.
                value = String.format(Locale.US, "%.1f", dutTT.Table[i].level * 0.1);
                getSpnPaint().getTextBounds(value, 0, value.length(), bounds);
                cursor.moveRight((width1 - bounds.width()) / 2);
                page.getCanvas().drawText(value, cursor.x, cursor.y, getSpnPaint());
                // Returning to the left margin lets the volume column be placed from the same
                // origin as the header, not from the end of the level text.
                cursor.home();

                cursor.tab();
                cursor.moveRight(width1 + space);
                value = String.format(Locale.US, "%.1f", dutTT.Table[i].volume * 0.1);
                getSpnPaint().getTextBounds(value, 0, value.length(), bounds);
                cursor.moveRight((width2 - bounds.width()) / 2);
                page.getCanvas().drawText(value, cursor.x, cursor.y, getSpnPaint());
                cursor.nextLine();
            }
            return true;
        }
        return true;
    }

    /**
     * A first byte of -1 marks an unused report slot, which prints nothing and returns false.
     * Otherwise it prints the database SPNs up to and including SPN 521253, then the SPN entries
     * parsed from the bytes.
     */
    private boolean drawReport(short pgn, byte[] data, Cursor cursor)
    {
        if (data[0] == -1)
            return false;

        DBManager.TPGN_DB pgn_db = db.getPgn(pgn);
        if (pgn_db == null)
            return false;

        drawPgnName(pgn, cursor);

        for (int i = 0; i < pgn_db.vectorSpn.size(); i++)
        {
            String line = getSpnLine(pgn, pgn_db.vectorSpn.get(i), i, data);
            drawString(page.getCanvas(), line, getSpnPaint(), cursor);

            if (pgn_db.vectorSpn.get(i).spn == 521253)
                break;
        }

        MyType.TPGN_ATTRIBUTES_REPORT reportPgn = new MyType.TPGN_ATTRIBUTES_REPORT();
        if (reportPgn.setPGNDataBytes(data))
        {
            int counter = 0;
            String line;
            for(MyType.TSpnPgn spnPgn : reportPgn.spn_pgn)
            {
                counter ++;
                // Only the first num_spn entries are listed, even if spn_pgn holds more.
                if (counter > reportPgn.num_spn)
                    return true;

                line = counter + ". SPN " + spnPgn.spn + " - " + DBParameters.getSpnName(db, spnPgn.spn);

                if (spnPgn.qualifier != -1 && spnPgn.qualifier_group != -1)
                    line += " (" + db.getSpecifierName(spnPgn.qualifier_group, spnPgn.qualifier, null) + ")";

                line += ";";
                drawString(page.getCanvas(), line, getSpnPaint(), cursor);

                cursor.tab();
                // Masking prints the PGN as unsigned; a stored short of -256 prints 65280.
                line = "PGN: " + (spnPgn.pgn & 0xFFFF) + "; ";
                drawString(page.getCanvas(), line, getSpnPaint(), cursor);

                cursor.tab();
                line = DBParameters.getSpnName(db, 521254) + ": " + db.getSpnSlotValue(521254, spnPgn.bus) + "; ";
                drawString(page.getCanvas(), line, getSpnPaint(), cursor);

                cursor.tab();
                // An sa of -2 shows the unit's own address from the passport. Any other value prints
                // unsigned, so -1 prints as 255.
                line = DBParameters.getSpnName(db, 521188) + ": " + ((spnPgn.sa == MyConst.Const.S6_ADDR_LOCAL) ? sa : String.valueOf(spnPgn.sa & 0xFF));
                drawString(page.getCanvas(), line, getSpnPaint(), cursor);
            }
            return true;
        }
        return true;
    }

    /**
     * The SMS list and the e-mail list each have their own recipient SPN name.
     */
    private boolean drawSmsEmailList(short pgn, byte[] data, Cursor cursor)
    {
        // The same TPGN_LIST reading path serves both lists; only the parser subtype and the
        // recipient label differ.
        MyType.TPGN_LIST pgnList = (pgn == DB_S6.PGN.PGN_SMS_LIST) ? new MyType.TPGN_SMS_LIST() : new MyType.TPGN_EMAIL_LIST();

        String recString = DBParameters.getSpnName(db, (pgn == DB_S6.PGN.PGN_SMS_LIST) ? 521252 : 521251);

        // Undecodable bytes print nothing, not even the PGN name.
        if (!pgnList.setPGNDataBytes(data))
            return false;

        drawPgnName(pgn, cursor);

        String text = String.format(Locale.US,"%s: %d", DBParameters.getSpnName(db, 521355), pgnList.count);
        drawString(page.getCanvas(), text, getSpnPaint(), cursor);

        for (int i = 0; i < pgnList.count; i++)
        {
            // Recipient numbers start at 0, so three entries print as 0, 1 and 2.
            text = String.format(Locale.US,"%s %d: %s", recString, i, Common.getStringFromByteArray(pgnList.name[i]));
            drawString(page.getCanvas(), text, getSpnPaint(), cursor);
        }
        return true;
    }

    /**
     * Lists the slot names of every bit set in the value of SPN 521438, or the slot-0 name when
     * the value is zero. A read failure prints "--".
     */
    private boolean drawInterfaceMask(byte[] data, Cursor cursor)
    {
        drawPgnName(DB_S6.PGN.PGN_OUTPUT_INTERFACE_UNIT, cursor);

        String line;
        StringBuilder builder = new StringBuilder();
        try
        {
            int row = (int)db.getSpnValInt(DB_S6.PGN.PGN_OUTPUT_INTERFACE_UNIT, 521438, 0, data);
            if (row == 0)
                builder.append(db.getSpnSlotValue(521438, 0));
            else
            {
                // The loop walks powers of two up to the value. For example, a value of 5 has bits
                // 1 and 4 set, giving "name1, name4".
                for (int i = 1; i <= row; i = (i << 1))
                    if ((row & i) > 0)
                        builder.append(db.getSpnSlotValue(521438, i)).append(", ");

                // Removes the trailing ", " left by the last appended name.
                builder.replace(builder.length() - 2, builder.length(), "");
            }
        } catch (DBManager.PgnSpnException ignore)
        {
            builder.append("--");
        }

        line = String.format(Locale.US,"%s: %s", DBParameters.getSpnName(db, 521438), builder.toString());
        drawString(page.getCanvas(), line, getSpnPaint(), cursor);
        return true;
    }

    /**
     * Prints one indented line per occurrence of SPN 521259 in the database layout. Each line is
     * labelled by that occurrence's specifier, and its raw value is shown as the matching slot
     * name of SPN 521260.
     */
    private boolean drawSummationSettings(byte[] data, Cursor cursor)
    {
        DBManager.TPGN_DB pgn_db = db.getPgn(DB_S6.PGN.PGN_KFT_SUM_CFG);
        if (pgn_db == null)
            return false;

        drawPgnName(DB_S6.PGN.PGN_KFT_SUM_CFG, cursor);

        String line = DBParameters.getSpnName(db, 521259);
        drawString(page.getCanvas(), line + ":", getSpnPaint(), cursor);

        for (int i = 0; i < pgn_db.vectorSpn.size(); i++)
        {
            if (pgn_db.vectorSpn.get(i).spn != 521259)
                continue;

            String slot = DBParameters.getSpnSpecifier(db, DB_S6.PGN.PGN_KFT_SUM_CFG, 521259, pgn_db.vectorSpn.get(i).start_bit) + ": ";

            int cfg = 0;
            try
            {
                // If reading fails, cfg stays 0, so the slot-0 name is printed.
                cfg = (int) db.getSpnValInt(DB_S6.PGN.PGN_KFT_SUM_CFG, 521259, i, data);
            } catch (DBManager.PgnSpnException ignored)
            {
            }
            String value = db.getSpnSlotValue(521260, cfg);
            cursor.tab();
            drawString(page.getCanvas(), slot + value, getSpnPaint(), cursor);
        }

        return true;
    }

    /**
     * Draws at the current cursor, then advances one line. The advance may finish this page and
     * open a new one for the next call.
     */
    private void drawString(Canvas canvas, String data, Paint paint, Cursor cursor)
    {
        canvas.drawText(data, cursor.x, cursor.y, paint);
        cursor.nextLine();
    }

    private boolean savePdfDocument(Context context, PdfDocument printedPdfDocument, String fileName)
    {
        // Only the final directory level is created by mkdir; the parent comes from
        // Common.getFileLocation.
        File dir = new File(Common.getFileLocation(context), PRINT_PROFILE_DIRECTORY);
        boolean saved = true;

        if (!dir.exists())
            dir.mkdir();

        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            printedPdfDocument.writeTo(out);
        }
        catch (IOException e)
        {
            saved = false;
        }
        // The document is closed whether or not the write succeeded.
        printedPdfDocument.close();
        return saved;
    }

    /**
     * Body and PGN-name paints are created on first use and reused. Header and footer paints are
     * built fresh for each call.
     */
    private Paint getSpnPaint()
    {
        if (spnPaint == null)
        {
            spnPaint = new Paint();
            spnPaint.setColor(Color.BLACK);
            spnPaint.setTextSize(10);
            spnPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }
        return spnPaint;
    }

    private Paint getPgnPaint()
    {
        if (pgnPaint == null)
        {
            pgnPaint = new Paint();
            pgnPaint.setColor(Color.BLACK);
            pgnPaint.setTextSize(11);
            pgnPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
        return pgnPaint;
    }

    /**
     * Centre alignment makes the x passed to drawText the middle of the text, which is how headerX
     * centres the header.
     */
    private Paint getHeaderPaint(float fontSize, int fontStyle)
    {
        Paint paint = new Paint();
        paint.setTypeface( Typeface.defaultFromStyle(Typeface.NORMAL));
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, fontStyle));
        return paint;
    }

    /**
     * 8-point footer paint. The caller's alignment decides whether x marks the left or the right
     * edge of the text.
     */
    private Paint getBottomPaint(Paint.Align align)
    {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(8);
        paint.setTextAlign(align);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        return paint;
    }

    /**
     * Positions are baselines in PDF points. Vertical moves go through moveDown, which handles
     * page breaks using the outer class's page and document.
     */
    private class Cursor
    {
        int x = 0;
        int y = 0;
        int lineSpacing = 0;

        private void setPosition(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        private void nextLine()
        {
            home();
            moveDown(lineSpacing);
        }

        private void nextTwoLine()
        {
            nextLine();
            moveDown(lineSpacing);
        }

        /**
         * When y reaches 791 or more, the current page gets its footer, then the page is finished
         * and a new one opened. The footer must be drawn first, because it draws on page and
         * counts finished pages. For example, with 12-point spacing, y 785 becomes 797, which
         * moves to the next page at (50, 50).
         */
        private void moveDown(int lines)
        {
            y += lines;
            if(y >= pageHeight - pageFields)
            {
                drawBottom(this);
                setPosition(pageFields, pageFields);
                pdfDocument.finishPage(page);
                createPage();
            }
        }

        private void moveRight(int space)
        {
            x += space;
        }

        /**
         * Indents 50 points from the current x, not to a fixed column.
         */
        private void tab()
        {
            moveRight(pageFields);
        }

        /**
         * Resets only x, to the left margin; y is left unchanged.
         */
        private void home()
        {
            x = pageFields;
        }

        private void setLineSpacing(int spacing)
        {
            lineSpacing = spacing;
        }
    }
}
