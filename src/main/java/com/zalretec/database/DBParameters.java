/*
 * Turns raw PGN payload bytes into display strings for SPN values, names, units and specifiers,
 * using DBManager lookups. getSpnValue is the dispatcher: the manufacturing-date SPN and time SPNs
 * go to their own formatters, and other SPNs get text, float or bit-field slot formatting chosen
 * from the SPN's data_type and type. Each value formatter returns "--" when DBManager is null or
 * decoding throws PgnSpnException, and PGN, SPN and SID name lookups fall back to the bare number.
 * getLocalOffsetMillis reads a signed local-time offset from the time-origin PGN.
 */
package com.zalretec.database;

import android.content.Context;

import com.zalretec.Common;
import com.zalretec.data.DB_S6;

import java.nio.charset.Charset;
import java.util.Locale;

public class DBParameters {

	/**
	 * Any negative digit count, not just this value, makes getSpnValueString derive the decimals
	 * from the SPN's factor.
	 */
	public static final int DIGITS_AUTO = -1;
	
	public static String getSpnValue(DBManager dbM, Context context, short  pgnNumber, int spnNumber, int spnIndex, byte[] pgnData) {
		String ret;

		// The lookup is consulted only after the date and time checks, so those SPNs still format
		// even when they are absent from the database.
		DBManager.TSPN_DB spnDb = (dbM == null) ? null : dbM.getSpn(spnNumber);

		if (spnNumber == DB_S6.SPN.SPN_MANUFACTURING_DATE) {
				// значение SPN в виде даты
				ret = DBParameters.getSpnDateValueString(dbM, pgnNumber, spnNumber,  spnIndex, pgnData);

		}else if(DB_S6.SPN.isTimeSpn(spnNumber)) {
            ret = DBParameters.getTimeStringSPNValue(dbM, context, pgnNumber, spnNumber, spnIndex, pgnData);
        }
		else if (spnDb == null) ret = "--";
		else {
			switch (spnDb.data_type){
				case DBManager.SPN_ASCII:
				case DBManager.SPN_ASCII_FIX:
					ret = DBParameters.getSpnTextValueString(dbM, pgnNumber, spnNumber,  spnIndex, pgnData);
					break;
				case DBManager.SPN_DOUBLE:
					ret = DBParameters.getSpnValueString(dbM, pgnNumber, spnNumber,  spnIndex, pgnData, DIGITS_AUTO);
					break;
				// SPN_INT and any unlisted data_type share this branch: bit-field SPNs show slot
				// text, the rest a number with zero decimals.
				case DBManager.SPN_INT:
				default:
					if (spnDb.type.equals(DBManager.SPN_TYPE_BIT_FIELD)) {
						ret = DBParameters.getSpnSlotValueString(dbM, pgnNumber, spnNumber,  spnIndex, pgnData);
					}else{
						ret = DBParameters.getSpnValueString(dbM, pgnNumber, spnNumber,  spnIndex, pgnData);
					}
					break;
			}
		}
		
		return ret;
	}

	public static String getSpnTextValueString(DBManager dbM, short  pgnNumber, int spnNumber, int spnIndex, byte[] pgnData){
		String ret;
        if (dbM != null) {
            try {
            	ret = dbM.getSpnValString(pgnNumber, spnNumber, spnIndex, pgnData);
            } catch (DBManager.PgnSpnException e) {
            	ret =  "--";
            }
        } else {
            ret = "--";
        }
        return ret;
	}

	public static String getSpnW1251ValueString(DBManager dbM, short  pgn, int spn, int idx, byte[] pgnData){
		String ret;
		if (dbM != null) {
			try {
				ret = new String(dbM.getSpnByteData(pgn, spn, idx, pgnData), Charset.forName("cp1251"));
			} catch (DBManager.PgnSpnException e) {
				ret = "--";
			}
		} else {
			ret = "--";
		}
		return ret;
	}

	public static String getSpnValueString(DBManager dbM, short  pgn, int spn, int idx, byte[] pgnData, int dig, boolean show_units){


		String ret = "--";

		if (dbM == null) {
			return ret;
		}
		try {
			double val = dbM.getSpnValFloat(pgn, spn, idx, pgnData);
			// An SPN missing from the database gets 1 decimal.
			if (dig < 0){ // расчет точности представления в завсимости от коэффициента
				DBManager.TSPN_DB spnDb = dbM.getSpn(spn);
				if (spnDb != null){
					dig = getDigits(spnDb.factor);
				}else{
					dig = 1;
				}
			}
			String s_digits = "%.";
			s_digits += dig;
			s_digits += "f%s";

			String s_units = (show_units) ? getSpnUnits(dbM, spn) : "";
			// Locale.US forces '.' as the decimal separator, so the result can be read back by
			// parseDouble below.
			ret = String.format(Locale.US, s_digits, val, s_units);

			// Clears a negative zero left by rounding: -0.004 with dig 2 prints "-0.00", parses to
			// -0.0 whose absolute value is 0, and is reformatted as "0.00". A string with units
			// appended does not parse, so the catch skips this step.
			try {
				val = Double.parseDouble(ret);
				if (Math.abs(val) == 0){
					ret = String.format(Locale.US, s_digits, 0f, s_units);
				}
			}catch (NumberFormatException ignored){}

		} catch (DBManager.PgnSpnException ignored) { }

		return ret;
	}

	public static String getSpnValueString(DBManager dbM, short  pgn, int spn, int idx, byte[] pgnData, int dig){
		return getSpnValueString( dbM,  pgn,  spn,  idx, pgnData, dig, false);
	}

	public static String getSpnValueString(DBManager dbM, short  pgn, int spn, int idx, byte[] pgnData){
		return getSpnValueString( dbM,  pgn,  spn,  idx, pgnData, 0);
	}

	public static String getSpnSlotValueString(DBManager dbM, short  pgnNumber, int spnNumber, int spnIndex, byte[] pgnData){
		int slotMask;
		String ret;
        if (dbM != null) {
            try {
                slotMask = (int) dbM.getSpnValInt(pgnNumber, spnNumber, spnIndex, pgnData);
                ret = dbM.getSpnSlotValue(spnNumber, slotMask );
            } catch (DBManager.PgnSpnException e) {
            	ret = "--";
			}
		} else {
        	ret = "--";
        }
        return ret;
	}

	public static String getSpnDateValueString(DBManager dbM, short  pgnNumber, int spnNumber, int spnIndex, byte[] pgnData){
		String ret;
		if (dbM != null){
			try {
				long val = dbM.getSpnValInt(pgnNumber, spnNumber, spnIndex, pgnData);
				ret = Common.getDateStringValue(val, Common.getTimeOffsetMillis()/1000, "dd.MM.yyyy");
			} catch (DBManager.PgnSpnException e) {
				ret = "--";
			}
		}else{
			ret = "--";
		}
		return ret;
	}

	public static String getTimeStringSPNValue(DBManager dbM, Context context, short  pgnNumber, int spnNumber, int spnIndex, byte[] pgnData){
		String ret;
		if (dbM != null) {
			try {
				long val = dbM.getSpnValInt(pgnNumber, spnNumber, spnIndex, pgnData);
				ret = Common.getTimeStringFromSeconds(context,val);
			} catch (DBManager.PgnSpnException e) {
				ret = "--";
			}
		} else {
			ret = "--";
		}
		return ret;
		
	}

	public static String getPgnName(DBManager dbM, short pgn){
		// Masking shows the short PGN as unsigned, so (short) 0xFEE5 yields "65253" rather than a
		// negative number.
		String ret = String.valueOf(pgn & 0xffff);
		if (dbM != null){
			DBManager.TPGN_DB pgnDB = dbM.getPgn(pgn);
			if (pgnDB != null){
				ret =  pgnDB.name.local;
			}
		}
		return ret;
	}

	public static String getSpnName(DBManager dbM, int spn){
		String ret = String.valueOf(spn);
		if (dbM != null){
			DBManager.TSPN_DB spnDB = dbM.getSpn(spn);
			if (spnDB != null){
				ret = spnDB.name.trim();
			}
		}
		return ret;
	}

	public static String getSpnUnits(DBManager dbM, int spn){
		String ret = "";
		// Date and time SPNs get no units because their formatters already produce complete text.
		if (dbM != null && !(DB_S6.SPN.isDateTimeSpn(spn) || DB_S6.SPN.isTimeSpn(spn))){
			DBManager.TSPN_DB spnDB = dbM.getSpn(spn);
			if (spnDB != null){
				if(!spnDB.measure.local.equals("-")){ //   '-' - без единиц измерения
					ret = spnDB.measure.local;
				}
			}
		}
		return ret;
	}

	// получить спецификатор списка значений SPN данного PGN
	public static String getSpnSpecifier(DBManager dbM, short pgn, int spn, int startBit){
		String ret= "";
		if (dbM == null) {
			return ret;
		}
		DBManager.TSPN_PGN_DB spnPgn = dbM.getSpnFromPgnPosition(pgn, spn, startBit);
		if (spnPgn != null){
			ret = dbM.getSpecifierName(spnPgn.specifiers.group_num, spnPgn.specifiers.value, null);
		}
		return ret;
	}

    public static String getSIDName(DBManager dbM, int sid){
        String ret;
        if (dbM != null){
            ret = dbM.getSIDStringValue(sid);
            // An empty lookup result falls back to the SID number.
            if (ret.isEmpty()) ret = String.valueOf(sid);
        }else{
            ret = String.valueOf(sid);
        }
        return ret;
    }

	// получить локальное смещение времени
	public static long getLocalOffsetMillis(DBManager dbM, byte[] pgnData) { // return смещение в мс или -1

		long offset_mil = -1;
		try {
			// Minutes come from SPN 1601 at index 3 and hours from SPN 1602 at index 4; a null dbM
			// throws NullPointerException, which is caught, so the result stays -1.
			int min = (int) dbM.getSpnValInt(DB_S6.PGN.PGN_TIME_ORIGIN_SETTINGS, 1601, 3, pgnData);
			int hrs = (int) dbM.getSpnValInt(DB_S6.PGN.PGN_TIME_ORIGIN_SETTINGS, 1602, 4, pgnData);

			if (hrs < -23 || hrs > 23) return -1;

			// The sign comes from the hours only: hrs -3 and min 30 give (3*3600 + 30*60) * 1000 =
			// 12600000, negated below to -12600000.
			offset_mil = (Math.abs(hrs) * 3600 + Math.abs(min) * 60) * 1000L;

			offset_mil = (hrs < 0) ? offset_mil * -1 : offset_mil;

		} catch (DBManager.PgnSpnException | NullPointerException ignored) {}
		return offset_mil;
	}

	/**
	 * The first loop scales small factors up to at least 0.9, adding one decimal per step; the
	 * second adds decimals until the scaled factor is within 0.1 of an integer, stopping at 3
	 * total. Factor 0.05 goes 0.5, then 5.0, giving 2; factor 0.125 goes 1.25, 12.5, 125 and stops
	 * at 3; factor 0 gives 0.
	 */
	private static int getDigits(float factor){
		int ret = 0;
		if (factor == 0) return ret;
		while ((Math.abs(factor) + 0.1) <= 1) {
			factor = factor * 10;
			ret++;
		}
		while (Math.abs(Math.round(Math.abs(factor)) - Math.abs(factor))  >0.1){
			factor = factor * 10;
			ret++;
			if (ret >= 3) break;
		}
		return ret;
	}
}
