/*
 * Shared static helpers for the search screens: intent extra keys and error codes, a feedback-mail
 * launcher, the private directory where FileManager keeps session XML files, a 24-hour time
 * format, and a lookup from airline code to logo drawable. The two comparators sort airline or
 * airport codes by the full names an IDataManager returns. Each is cached and reused until a
 * caller passes a different IDataManager.
 */
package nl.quabeno.lowcost.util;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Comparator;

import nl.quabeno.lowcost.IDataManager;
import nl.quabeno.lowcost.R;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class SearchHelper {
        /**
         * Keys for intent extras; sender and receiver must use the same constant, or the value is
         * not found.
         */
        public static final String EXTRA_SESSION = "session";
        public static final String EXTRA_PREV_SESSION = "prevSession";
        public static final String EXTRA_SESSION_ID = "SearchID";

        /**
         * Named error codes; the seven values are all distinct, so one int identifies which check
         * failed.
         */
        public static final int ERROR_FROM_AIRPORT = 2;
        public static final int ERROR_DESTINATION_AIRPORT = 3;

        public static final int ERROR_MORE_BABIES_THAN_ADULTS = 35;
        public static final int ERROR_NUMBER_OF_PASSENGERS = 34;
        public static final int ERROR_SAME_ROUTE = 25;

    public static final int ERROR_DEPARTURE_SUGGESTIONS = 21;
    public static final int ERROR_DESTINATION_SUGGESTIONS = 22;

    /**
     * Cached comparators; null until the first getter call, then rebuilt only when the getter
     * receives another IDataManager.
     */
    private static AirlineComparator airlineComparator = null;
    private static AirportComparator airportComparator = null;


    public static void sendFeedbackMail(Context ctx) {
        final Intent mail = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to apps that accept email; recipient and
        // subject come from string resources, and no body is set.
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{ctx.getString(R.string.contact_email)});
        mail.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.email_feedback_subject));
        ctx.startActivity(mail);
    }

    public static Comparator<String> getAirlineComparator(IDataManager dm) {
        // Reuse is decided by reference identity (!=), not equals(), so passing a second
        // IDataManager instance, even one with identical data, builds a new comparator and drops
        // the cached one.
        if (airlineComparator == null || airlineComparator.dm != dm) {
            airlineComparator = new AirlineComparator(dm);
        }
        return airlineComparator;
    }

    public static Comparator<String> getAirportComparator(IDataManager dm) {
        // Same caching rule as the airline comparator: a new instance is built whenever dm is a
        // different object.
        if (airportComparator == null || airportComparator.dm != dm) {
            airportComparator = new AirportComparator(dm);
        }
        return airportComparator;
    }

    public static File getSessionDir(Context ctx) {
        // getDir creates the directory if it is missing and keeps it in app-private storage;
        // FileManager lists, trims and writes session XML files here.
        return ctx.getDir("sessions", Context.MODE_PRIVATE);
    }

    /**
     * HH is the 24-hour clock, so a 2:05 PM departure prints as 14:05.
     */
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");

    /* return image resource for airline */
    public static int getAirlineImage(String code) {
        // Final local, so the compiler checks that each branch of the chain assigns it exactly
        // once.
        final int airlineImage;

        // Matching is exact and case-sensitive, so a lowercase code drops through to the fallback
        // image, and a null code throws NullPointerException here.
        if (code.equals("1I")) {
            airlineImage = R.drawable.airline_1i;
        } else if (code.equals("2H")) {
            airlineImage = R.drawable.airline_2h;
        } else if (code.equals("2L")) {
            airlineImage = R.drawable.airline_2l;
        } else if (code.equals("2T")) {
            airlineImage = R.drawable.airline_2t;
        } else if (code.equals("3L")) {
            airlineImage = R.drawable.airline_3l;
        } else if (code.equals("4U")) {
            airlineImage = R.drawable.airline_4u;
        } else if (code.equals("5Y")) {
            airlineImage = R.drawable.airline_5y;
        } else if (code.equals("6B")) {
            airlineImage = R.drawable.airline_6b;
        } else if (code.equals("7H")) {
            airlineImage = R.drawable.airline_7h;
        } else if (code.equals("8A")) {
            airlineImage = R.drawable.airline_8a;
        } else if (code.equals("8O")) {
            airlineImage = R.drawable.airline_8o;
        } else if (code.equals("99")) {
            airlineImage = R.drawable.airline_99;
        } else if (code.equals("AA")) {
            airlineImage = R.drawable.airline_aa;
        } else if (code.equals("AB")) {
            airlineImage = R.drawable.airline_ab;
        } else if (code.equals("AC")) {
            airlineImage = R.drawable.airline_ac;
        } else if (code.equals("AF")) {
            airlineImage = R.drawable.airline_af;
        } else if (code.equals("AM")) {
            airlineImage = R.drawable.airline_am;
        } else if (code.equals("AO")) {
            airlineImage = R.drawable.airline_ao;
        } else if (code.equals("AP")) {
            airlineImage = R.drawable.airline_ap;
        } else if (code.equals("AS")) {
            airlineImage = R.drawable.airline_as;
        } else if (code.equals("AT")) {
            airlineImage = R.drawable.airline_at;
        } else if (code.equals("AY")) {
            airlineImage = R.drawable.airline_ay;
        } else if (code.equals("AZ")) {
            airlineImage = R.drawable.airline_az;
        } else if (code.equals("BA")) {
            airlineImage = R.drawable.airline_ba;
        } else if (code.equals("BD")) {
            airlineImage = R.drawable.airline_bd;
        } else if (code.equals("BE")) {
            airlineImage = R.drawable.airline_be;
        } else if (code.equals("CA")) {
            airlineImage = R.drawable.airline_ca;
        } else if (code.equals("CI")) {
            airlineImage = R.drawable.airline_ci;
        } else if (code.equals("CJ")) {
            airlineImage = R.drawable.airline_cj;
        } else if (code.equals("CL")) {
            airlineImage = R.drawable.airline_cl;
        } else if (code.equals("CO")) {
            airlineImage = R.drawable.airline_co;
        } else if (code.equals("CP")) {
            airlineImage = R.drawable.airline_cp;
        } else if (code.equals("CX")) {
            airlineImage = R.drawable.airline_cx;
        } else if (code.equals("CY")) {
            airlineImage = R.drawable.airline_cy;
        } else if (code.equals("CZ")) {
            airlineImage = R.drawable.airline_cz;
        } else if (code.equals("D9")) {
            airlineImage = R.drawable.airline_d9;
        } else if (code.equals("DE")) {
            airlineImage = R.drawable.airline_de;
        } else if (code.equals("DI")) {
            airlineImage = R.drawable.airline_di;
        } else if (code.equals("DL")) {
            airlineImage = R.drawable.airline_dl;
        } else if (code.equals("DM")) {
            airlineImage = R.drawable.airline_dm;
        } else if (code.equals("DP")) {
            airlineImage = R.drawable.airline_dp;
        } else if (code.equals("EI")) {
            airlineImage = R.drawable.airline_ei;
        } else if (code.equals("EK")) {
            airlineImage = R.drawable.airline_ek;
        } else if (code.equals("EL")) {
            airlineImage = R.drawable.airline_el;
        } else if (code.equals("EZ")) {
            airlineImage = R.drawable.airline_ez;
        } else if (code.equals("F7")) {
            airlineImage = R.drawable.airline_f7;
        } else if (code.equals("F9")) {
            airlineImage = R.drawable.airline_f9;
        } else if (code.equals("FI")) {
            airlineImage = R.drawable.airline_fi;
        } else if (code.equals("FJ")) {
            airlineImage = R.drawable.airline_fj;
        } else if (code.equals("FL")) {
            airlineImage = R.drawable.airline_fl;
        } else if (code.equals("FM")) {
            airlineImage = R.drawable.airline_fm;
        } else if (code.equals("FQ")) {
            airlineImage = R.drawable.airline_fq;
        } else if (code.equals("FR")) {
            airlineImage = R.drawable.airline_fr;
        } else if (code.equals("H9")) {
            airlineImage = R.drawable.airline_h9;
        } else if (code.equals("HF")) {
            airlineImage = R.drawable.airline_hf;
        } else if (code.equals("HG")) {
            airlineImage = R.drawable.airline_hg;
        } else if (code.equals("HP")) {
            airlineImage = R.drawable.airline_hp;
        } else if (code.equals("HV")) {
            airlineImage = R.drawable.airline_hv;
        } else if (code.equals("IB")) {
            airlineImage = R.drawable.airline_ib;
        } else if (code.equals("IG")) {
            airlineImage = R.drawable.airline_ig;
        } else if (code.equals("JF")) {
            airlineImage = R.drawable.airline_jf;
        } else if (code.equals("JI")) {
            airlineImage = R.drawable.airline_ji;
        } else if (code.equals("JK")) {
            airlineImage = R.drawable.airline_jk;
        } else if (code.equals("JL")) {
            airlineImage = R.drawable.airline_jl;
        } else if (code.equals("KA")) {
            airlineImage = R.drawable.airline_ka;
        } else if (code.equals("KE")) {
            airlineImage = R.drawable.airline_ke;
        } else if (code.equals("KF")) {
            airlineImage = R.drawable.airline_kf;
        } else if (code.equals("KL")) {
            airlineImage = R.drawable.airline_kl;
        } else if (code.equals("LH")) {
            airlineImage = R.drawable.airline_lh;
        } else if (code.equals("LO")) {
            airlineImage = R.drawable.airline_lo;
        } else if (code.equals("LS")) {
            airlineImage = R.drawable.airline_ls;
        } else if (code.equals("LT")) {
            airlineImage = R.drawable.airline_lt;
        } else if (code.equals("LX")) {
            airlineImage = R.drawable.airline_lx;
        } else if (code.equals("LY")) {
            airlineImage = R.drawable.airline_ly;
        } else if (code.equals("MA")) {
            airlineImage = R.drawable.airline_ma;
        } else if (code.equals("MH")) {
            airlineImage = R.drawable.airline_mh;
        } else if (code.equals("MP")) {
            airlineImage = R.drawable.airline_mp;
        } else if (code.equals("MS")) {
            airlineImage = R.drawable.airline_ms;
        } else if (code.equals("MT")) {
            airlineImage = R.drawable.airline_mt;
        } else if (code.equals("MU")) {
            airlineImage = R.drawable.airline_mu;
        } else if (code.equals("NB")) {
            airlineImage = R.drawable.airline_nb;
        } else if (code.equals("NE")) {
            airlineImage = R.drawable.airline_ne;
        } else if (code.equals("NH")) {
            airlineImage = R.drawable.airline_nh;
        } else if (code.equals("NQ")) {
            airlineImage = R.drawable.airline_nq;
        } else if (code.equals("NW")) {
            airlineImage = R.drawable.airline_nw;
        } else if (code.equals("OR")) {
            airlineImage = R.drawable.airline_or;
        } else if (code.equals("OS")) {
            airlineImage = R.drawable.airline_os;
        } else if (code.equals("OU")) {
            airlineImage = R.drawable.airline_ou;
        } else if (code.equals("OV")) {
            airlineImage = R.drawable.airline_ov;
        } else if (code.equals("PC")) {
            airlineImage = R.drawable.airline_pc;
        } else if (code.equals("PN")) {
            airlineImage = R.drawable.airline_pn;
        } else if (code.equals("PY")) {
            airlineImage = R.drawable.airline_py;
        } else if (code.equals("Q6")) {
            airlineImage = R.drawable.airline_q6;
        } else if (code.equals("QE")) {
            airlineImage = R.drawable.airline_qe;
        } else if (code.equals("QF")) {
            airlineImage = R.drawable.airline_qf;
        } else if (code.equals("SA")) {
            airlineImage = R.drawable.airline_sa;
        } else if (code.equals("SK")) {
            airlineImage = R.drawable.airline_sk;
        } else if (code.equals("SN")) {
            airlineImage = R.drawable.airline_sn;
        } else if (code.equals("SQ")) {
            airlineImage = R.drawable.airline_sq;
        } else if (code.equals("SU")) {
            airlineImage = R.drawable.airline_su;
        } else if (code.equals("SV")) {
            airlineImage = R.drawable.airline_sv;
        } else if (code.equals("T4")) {
            airlineImage = R.drawable.airline_t4;
        } else if (code.equals("TG")) {
            airlineImage = R.drawable.airline_tg;
        } else if (code.equals("TK")) {
            airlineImage = R.drawable.airline_tk;
        } else if (code.equals("TP")) {
            airlineImage = R.drawable.airline_tp;
        } else if (code.equals("TS")) {
            airlineImage = R.drawable.airline_ts;
        } else if (code.equals("TV")) {
            airlineImage = R.drawable.airline_tv;
        } else if (code.equals("TW")) {
            airlineImage = R.drawable.airline_tw;
        } else if (code.equals("U2")) {
            airlineImage = R.drawable.airline_u2;
        } else if (code.equals("UA")) {
            airlineImage = R.drawable.airline_ua;
        } else if (code.equals("US")) {
            airlineImage = R.drawable.airline_us;
        } else if (code.equals("VB")) {
            airlineImage = R.drawable.airline_vb;
        } else if (code.equals("VG")) {
            airlineImage = R.drawable.airline_vg;
        } else if (code.equals("VY")) {
            airlineImage = R.drawable.airline_vy;
        } else if (code.equals("W6")) {
            airlineImage = R.drawable.airline_w6;
        } else if (code.equals("WH")) {
            airlineImage = R.drawable.airline_wh;
        } else if (code.equals("WJ")) {
            airlineImage = R.drawable.airline_wj;
        } else if (code.equals("WN")) {
            airlineImage = R.drawable.airline_wn;
        } else if (code.equals("WW")) {
            airlineImage = R.drawable.airline_ww;
        } else if (code.equals("XC")) {
            airlineImage = R.drawable.airline_xc;
        } else if (code.equals("XG")) {
            airlineImage = R.drawable.airline_xg;
        } else if (code.equals("ZU")) {
            airlineImage = R.drawable.airline_zu;
        } else if (code.equals("multi")) {
            // "multi" has its own image, kept apart from the per-airline logos.
            airlineImage = R.drawable.airline_multi;
        } else {
            // Any code not listed above, including an empty string, gets the generic image.
            airlineImage = R.drawable.airline_fallback;
        }
        return airlineImage;
    }

    /**
     * Orders airline codes by their full names, so a sorted list reads alphabetically by name
     * rather than by code; dm is public so the getter can compare it with the caller's data
     * manager.
     */
    private static class AirlineComparator implements Comparator<String> {

        public IDataManager dm;

        public AirlineComparator(IDataManager dm) {
            this.dm = dm;
        }

        @Override
        public int compare(String code, String code1) {
            // Ignores case, so "alpha Air" sorts before "Beta Air"; two codes with the same full
            // name compare as 0 and would collapse into one entry in a sorted set.
            return dm.getFullAirlineName(code).compareToIgnoreCase(dm.getFullAirlineName(code1));
        }
    }

    /**
     * Same as AirlineComparator, but ranks airport codes by their full airport names.
     */
    private static class AirportComparator implements Comparator<String> {

        public IDataManager dm;

        public AirportComparator(IDataManager dm) {
            this.dm = dm;
        }

        @Override
        public int compare(String code, String code1) {
            // A case-insensitive compare of the two full names; equal names return 0 even when the
            // codes differ.
            return dm.getFullAirportName(code).compareToIgnoreCase(dm.getFullAirportName(code1));
        }
    }
}
