package com.welnelin.app.dialer.history;

/**
 * Columns read from the call history table for the history list.
 */

public interface HistoryProjection {
    String[] columns = new String[]{
            "_id",
            "contact_number",
            "contact_name",
            "call_time",
            "call_date",
            "call_type",
            "call_charge",
            "call_duration",
            "call_mode"
    };

    /**
     * A null selection lets the all-history query return every row of the table.
     */
    String defaultSelection = null;

}
