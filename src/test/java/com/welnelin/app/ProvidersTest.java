/*
 * Checks the app's content providers through the application's ContentResolver under Robolectric.
 * The app's own provider must answer every table URI with no rows at first, and must let one
 * operator row be inserted and then found by a filter. The country list provider must serve a
 * shipped list. The chat SDK's provider must store a message. Every cursor is opened in
 * try-with-resources, so it is closed even when an assertion inside fails.
 */
package com.welnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.database.calllog.AjuraFavouriteContactsTable;
import com.welnelin.app.database.calllog.AjuraNumberTable;
import com.welnelin.app.database.calllog.ChatTable;
import com.welnelin.app.database.calllog.CheckRatesTable;
import com.welnelin.app.database.calllog.CountryListTable;
import com.welnelin.app.database.calllog.HistoryTable;
import com.welnelin.app.database.calllog.MobileOperatorTable;
import com.welnelin.app.database.calllog.PhoneBookTable;
import com.welnelin.app.database.calllog.RechargeHistoryTable;
import com.welnelin.app.database.calllog.SchedulingListTable;
import com.welnelin.app.database.calllog.ServiceVersionTable;
import com.welnelin.app.database.calllog.SpeedDialTable;
import com.welnelin.app.database.calllog.VoiceMailsTable;
import com.welnelin.app.database.calllog.WeatherTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three content providers, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Resolves each URI below against the providers registered in the Robolectric application.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void appProviderCreatesItsTablesAndServesRows() {
        // These are the table URIs of the app's own provider. Querying each one on a fresh
        // database must give a cursor with zero rows, which also shows that every table is
        // created.
        Uri[] tables = {HistoryTable.CONTENT_URI, AjuraNumberTable.CONTENT_URI, RechargeHistoryTable.CONTENT_URI,
                CheckRatesTable.CONTENT_URI, VoiceMailsTable.CONTENT_URI, AjuraContactTable.CONTENT_URI,
                WeatherTable.CONTENT_URI, SchedulingListTable.CONTENT_URI, ChatTable.CONTENT_URI,
                MobileOperatorTable.CONTENT_URI, AjuraFavouriteContactsTable.CONTENT_URI, SpeedDialTable.CONTENT_URI,
                PhoneBookTable.CONTENT_URI, ServiceVersionTable.CONTENT_URI};
        for (Uri table : tables) {
            try (Cursor rows = resolver.query(table, null, null, null, null)) {
                // The URI is the assertion message, so a failure names the table that returned
                // rows.
                assertEquals(table.toString(), 0, rows.getCount());
            }
        }
        // Inserts one row and then looks it up with a selection argument. Exactly one match shows
        // that the insert and the query reach the same table and column.
        ContentValues operator = new ContentValues();
        operator.put("operatorName", "Vodafone");
        // A non-null result is the row URI the provider hands back for the insert.
        Uri row = resolver.insert(MobileOperatorTable.CONTENT_URI, operator);
        assertNotNull(row);
        try (Cursor rows = resolver.query(MobileOperatorTable.CONTENT_URI, new String[]{"operatorName"},
                "operatorName=?", new String[]{"Vodafone"}, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void externalProviderServesTheShippedCountryList() {
        // This test inserts nothing, so the more than 200 rows must already be present in the
        // country list this provider serves.
        try (Cursor all = resolver.query(CountryListTable.CONTENT_URI, null, null, null, null)) {
            assertTrue(all.getCount() > 200);
        }
        // Looks up one country by its ISO code. The name and dialling code are read by projection
        // position, index 0 and then 1.
        try (Cursor uk = resolver.query(CountryListTable.CONTENT_URI, new String[]{"countryName", "countryCode"},
                "countryISO=?", new String[]{"GBR"}, null)) {
            assertTrue(uk.moveToFirst());
            assertEquals("United Kingdom", uk.getString(0));
            assertEquals("44", uk.getString(1));
        }
    }

    @Test
    public void chatSdkProviderStoresAChatRow() {
        // The chat provider's authority is written out here: the SDK's provider name followed by
        // the app package.
        Uri chat = Uri.parse("content://com.elvalio.revechatsdk.contentprovider.com.welnelin.app/chat");
        ContentValues message = new ContentValues();
        message.put("pear_id", "agent-1");
        message.put("message", "Hello");
        message.put("message_type", 1);
        // is_seen is never put, so the 0 read back below is the value a new row gets when that
        // column is left out.
        message.put("time", 1700000000000L);
        resolver.insert(chat, message);
        try (Cursor rows = resolver.query(chat, new String[]{"message", "is_seen"}, "pear_id=?", new String[]{"agent-1"}, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("Hello", rows.getString(0));
            assertEquals(0, rows.getInt(1));
        }
    }
}
