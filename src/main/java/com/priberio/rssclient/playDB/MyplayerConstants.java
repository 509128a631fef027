/*
 * Holds the database file name and version, plus the table and column names of the playback table.
 * MyPlayerDBOperation spells these names as literals, so changing a constant here does not change
 * what it queries.
 */
package com.priberio.rssclient.playDB;

public class MyplayerConstants {

    /** 数据库名**/
    public static final String DB_NAME = "myplayer.db";
    /** 数据库版本**/
    public static final int DB_VERSION = 1;

	/** table**/
    public static final String TABLE_PLAYERED_NAME = "playered_table";
    /** primary key**/
    public static final String PK_ID = "_id";
    /** movie http**/
    public static final String MOVIE_HTTP = "movie_http";
    /** movie play position**/
    public static final String PLAY_POSITION = "play_position";
    /** movie play end**/
    public static final String END_PLAY = "end_play";

}
