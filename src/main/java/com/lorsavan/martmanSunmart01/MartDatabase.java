/*
 * Holds the table and column names for two SQLite tables, a message table and a beacon table, as
 * string constants. Each inner class also gets the _id and _count names through BaseColumns.
 * MartDatabaseAdapter builds its CREATE TABLE statements from these names, but Messge and the
 * adapter also spell several of the same values out as literals, so a renamed constant must be
 * matched there.
 */
package com.lorsavan.martmanSunmart01;

import android.provider.BaseColumns;

public final class MartDatabase {
   // To prevent someone from accidentally instantiating the contract class,
   // make the constructor private.
   private MartDatabase() {
   }

   /* Inner class that defines the table contents */
   
   public static final class MsgT implements BaseColumns {
	   /**
	    * The same value appears literally as MartDatabaseAdapter.DATABASE_TABLE and in the Messge
	    * queries.
	    */
	   public static final String MSG_TABLE_NAME = "table_Msg";
	   public static final String R_DATETIME = "r_datetime";
	   public static final String MSG_TITLE = "msg_title";
	   public static final String MSG_MSG = "msg_msg";
	   public static final String MSG_PERIOD1 = "msg_period1";
	   public static final String MSG_PERIOD2= "msg_period2";
	   public static final String MSG_IMAGE= "msg_image";
	   public static final String MSG_IMAGE_S= "msg_image_s";
	   public static final String MSG_SALEID= "msg_saleid";	   
	   public static final String MSG_TYPE= "msg_type";
	   public static final String MSG_READ= "msg_read";

	   private MsgT() {
	   }
   }
   /**
    * Beacon table columns; _ID comes from BaseColumns and is the autoincrement key.
    */
   public static final class BeaconT implements BaseColumns {
	   public static final String BC_TABLE_NAME = "table_bc";
	   public static final String W_DATETIME = "w_datetime";
	   public static final String BC_IDX = "bc_idx";
	   public static final String BC_CNT = "bc_cnt";
	   public static final String BC_RCY = "bc_rcy";	   

	   private BeaconT() {
	   }
   }


}
