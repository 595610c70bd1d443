/*
 * Holds the SQL text for the app's local SQLite database as string constants: table names, DROP
 * and CREATE statements built by joining fixed prefixes with those names, and ALTER statements for
 * each schema version step. Nothing here runs SQL. Callers read these constants and run them.
 * Table names are defined once in Table, and the Drop and Create strings are built from them when
 * the class loads, so a renamed table changes every statement that uses it. The Upgrade groups are
 * named by the version step they cover, and the last one, ThreeToFour, ends at DATABASE_VERSION.
 */
package com.dordanor.core.util.sql;

import com.dordanor.enums.SaleProductType;

public class SQLData {

    /**
     * Each prefix ends with a space so a table name can be appended directly. The DROP prefix
     * carries IF EXISTS, so dropping a table that was never created does not raise an error.
     */
    public static final String C_CREATE_TABLE = "CREATE TABLE ";
    public static final String C_DROP_TABLE = "DROP TABLE IF EXISTS ";

    public static final String DB_FILE_PATH = "/data/dordanor.android/databases/dordanor_data";
    /**
     * Matches the last path segment of DB_FILE_PATH.
     */
    public static final String DB_NAME = "dordanor_data";

    /**
     * Moving this number past 4 goes with adding another Upgrade group. The columns added by
     * Upgrade are not listed in Create.SALE.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * Single source of table names, used by Drop, Create and Upgrade alike.
     */
    public static class Table {

        public static final String CART = "cart";
        public static final String WAIT_LIST = "wait_list";
        public static final String PRODUCER = "producer";
        public static final String SALE = "sale";
        public static final String SALE_IMAGE = "sale_image";
        public static final String SALE_OPTION = "sale_option";
        public static final String SALE_SECTION = "sale_section";

        /**
         * For example, CART evaluates to "DROP TABLE IF EXISTS cart".
         */
        public static class Drop {
            public static final String CART = SQLData.C_DROP_TABLE + Table.CART;
            public static final String WAIT_LIST = SQLData.C_DROP_TABLE + Table.WAIT_LIST;
            public static final String PRODUCER = SQLData.C_DROP_TABLE + Table.PRODUCER;
            public static final String SALE = SQLData.C_DROP_TABLE + SQLData.Table.SALE;
            public static final String SALE_IMAGE = SQLData.C_DROP_TABLE + SQLData.Table.SALE_IMAGE;
            public static final String SALE_OPTION = SQLData.C_DROP_TABLE + SQLData.Table.SALE_OPTION;
            public static final String SALE_SECTION = SQLData.C_DROP_TABLE + SQLData.Table.SALE_SECTION;
        }

        /**
         * Every statement here has an autoincrement _id, integer create_time and update_time, and
         * a deleted flag defaulting to 0. The tabs are only whitespace to SQLite. Each column
         * after the first is introduced by its leading comma. Under SQLite type affinity, varchar
         * gets TEXT affinity and bit gets NUMERIC affinity, so these type names are accepted as
         * written.
         */
        public static class Create {
            /**
             * server_id is kept apart from the local _id, so a row has both a local key and a
             * separate server-side number.
             */
            public final static String PRODUCER = SQLData.C_CREATE_TABLE + Table.PRODUCER + " ( " +
                    "\t_id\t\t\t\t\t\t\t\t\t\t\t\tinteger primary key autoincrement" +
                    "\t,server_id\t\t\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,name\t\t\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,tag_line\t\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,description\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,location\t\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,create_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,update_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,deleted\t\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0 " +
                    ");";

            /**
             * title is declared as bit with default 1, so an insert that omits it stores 1.
             */
            public static final String WAIT_LIST = SQLData.C_CREATE_TABLE + Table.WAIT_LIST + " ( " +
                    "\t_id\t\t\t\t\t\t\t\t\t\t\t\tinteger primary key autoincrement" +
                    "\t,sale_id\t\t\t\t\t\t\t\t        integer" +
                    "\t,title\t\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 1" +
                    "\t,create_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,update_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,deleted\t\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0 " +
                    ");";

            /**
             * An insert that gives neither flag stores sale_expired 1 and sale_started 0, so the
             * row reads as expired and not yet started until the flags are set.
             */
            public final static String CART = SQLData.C_CREATE_TABLE + Table.CART + " ( " +
                    "\t_id\t\t\t\t\t\t\t\t\t\t\t\tinteger primary key autoincrement" +
                    "\t,sale_option_id\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,quantity\t\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,sale_expired\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 1" +
                    "\t,sale_started\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0" +
                    "\t,create_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,update_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,deleted\t\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0 " +
                    ");";

            /**
             * Prices are stored as real, while times and counts are stored as integer.
             */
            public final static String SALE = SQLData.C_CREATE_TABLE + SQLData.Table.SALE + " ( " +
                    "\t_id\t\t\t\t\t\t\t\t\t\t\t\tinteger primary key autoincrement" +
                    "\t,server_id\t\t\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,identifier\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,long_headline\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,long_blurb\t\t\t\t\t\t\t\t\t\t\ttext" +
                    "\t,short_headline\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,short_blurb\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,banner_photo\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,feature_photo\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,feature_thumb_photo\t\t\t\t\t\t\t\tvarchar" +
                    "\t,share_photo\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,share_text\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,start_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,end_time\t\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,max_quantity\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,reserved_time\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,producer_id\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,top_level_price\t\t\t\t\t\t\t\t\t\treal" +
                    "\t,top_level_sticker_price\t\t\t\t\t\t\t\treal" +
                    "\t,sale_is_active\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0" +
                    "\t,create_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,update_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,deleted\t\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0 " +
                    ");";

            /**
             * Rows are linked to a sale only through the plain integer sale_id. No foreign-key
             * constraint is declared.
             */
            public final static String SALE_IMAGE = SQLData.C_CREATE_TABLE + SQLData.Table.SALE_IMAGE + " ( " +
                    "\t_id\t\t\t\t\t\t\t\t\t\t\tinteger primary key autoincrement" +
                    "\t,sale_id\t\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,type\t\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,path\t\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,create_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,update_time\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,deleted\t\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0 " +
                    ");";

            /**
             * Carries both a server_id and a sale_id, together with per-option price, sticker
             * price, remaining inventory and amount in carts.
             */
            public final static String SALE_OPTION = SQLData.C_CREATE_TABLE + SQLData.Table.SALE_OPTION + " ( " +
                    "\t_id\t\t\t\t\t\t\t\t\t\t\tinteger primary key autoincrement" +
                    "\t,server_id\t\t\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,sale_id\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,name\t\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,photo_url\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,option_name\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,option_type\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,price\t\t\t\t\t\t\t\t\t\t\t\treal" +
                    "\t,sticker_price\t\t\t\t\t\t\t\t\t\treal" +
                    "\t,inventory_remaining\t\t\t\t\t\t\t\tinteger" +
                    "\t,amount_in_carts\t\t\t\t\t\t\t\tinteger" +
                    "\t,create_time\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,update_time\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,deleted\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0 " +
                    ");";

            /**
             * ordinal is a plain integer column. Any ordering of sections comes from queries that
             * sort on it.
             */
            public final static String SALE_SECTION = SQLData.C_CREATE_TABLE + SQLData.Table.SALE_SECTION + " ( " +
                    "\t_id\t\t\t\t\t\t\t\t\t\t\tinteger primary key autoincrement" +
                    "\t,server_id\t\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,sale_id\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,title\t\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,content_header\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,content\t\t\t\t\t\t\t\t\t\t\ttext" +
                    "\t,ordinal\t\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,type\t\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,image_url\t\t\t\t\t\t\t\t\t\t\tvarchar" +
                    "\t,create_time\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,update_time\t\t\t\t\t\t\t\t\t\tinteger" +
                    "\t,deleted\t\t\t\t\t\t\t\t\t\t\tbit DEFAULT 0 " +
                    ");";
        }

        /**
         * Each nested class holds the ALTER statements for one version step. SQLite fills existing
         * rows with a new column's DEFAULT, so sale rows that existed before an upgrade receive
         * these defaults.
         */
        public static class Upgrade {
            public static class OneToTwo {
                /**
                 * The default is the value returned by SaleProductType.FEATURE.valueOf(), wrapped
                 * in single quotes as a SQL string literal. It is fixed once, when this class is
                 * initialised.
                 */
                public static final String ALTER_1 = "ALTER TABLE " + SQLData.Table.SALE + " ADD COLUMN sale_type varchar DEFAULT '" + SaleProductType.FEATURE.valueOf() + "';";
            }
            public static class TwoToThree {
                /**
                 * SQLite's ALTER TABLE adds one column per statement, so this step needs two
                 * separate strings.
                 */
                public static final String ALTER_1 = "ALTER TABLE " + SQLData.Table.SALE + " ADD COLUMN is_holiday bit DEFAULT 0;";
                public static final String ALTER_2 = "ALTER TABLE " + SQLData.Table.SALE + " ADD COLUMN sold_out bit DEFAULT 0;";
            }
            public static class ThreeToFour {
                /**
                 * Final step, bringing the schema to DATABASE_VERSION 4.
                 */
                public static final String ALTER_1 = "ALTER TABLE " + SQLData.Table.SALE + " ADD COLUMN is_cyber_week bit DEFAULT 0;";
            }

        }

    }
}
