/*
 * Holds one parsed record as 27 String fields, each with a getter and a setter, and is the element
 * type of the lists NetworkUtilities returns. It does no parsing or checking of its own: every
 * setter stores its argument unchanged, null included, and every getter returns what was last
 * stored, or null if nothing was. The six-argument constructor fills the first six fields; the
 * others stay null until their setters are called.
 */
package com.lorsavan.martmanSunmart01.martsync.client;

/**
 * equals and hashCode are not overridden, so two records with the same field values are still
 * different objects in a list or set.
 */
public class SyncData {

    /**
     * These are the six fields the second constructor takes, in the same order as its parameters.
     */
    private String biz_sync_id;
    private String table_name;
    private String event_id;
    private String c_member_id;
    private String sync_flag;
    private String sync_datetime;

    /**
     * This field and those below are set only through their setters; no constructor touches them.
     */
    private String text;
    private String todo_prod1;
    private String todo_prod2;
    private String biz_todo_category_id;
    private String biz_group_id;
    /**
     * priority, event_length and comment_count are held as Strings like the rest, so callers that
     * need numbers must parse them and handle null or non-numeric text.
     */
    private String priority;
    private String public_flag;
    private String sync_okid;
    private String rec_type;
    private String event_pid;
    private String event_length;
    private String title;
    private String completed;
    private String ann_cal;
    private String bg_color;
    private String comment_count;
    private String e1;
    private String e2;
    private String e3;
    private String e4;
    private String e5;


    /**
     * Leaves all 27 fields null; the object is then filled through its setters.
     */
    public SyncData() {
    }

    /**
     * Passes each argument through its setter, nulls included; the remaining 21 fields stay null.
     */
    public SyncData(
            String _biz_sync_id
            ,String _table_name
            ,String _event_id
            ,String _c_member_id
            ,String _sync_flag
            ,String _sync_datetime
    ) {
        setBiz_sync_id(_biz_sync_id);
        setTable_name(_table_name);
        setEvent_id(_event_id);
        setC_member_id(_c_member_id);
        setSync_flag(_sync_flag);
        setSync_datetime(_sync_datetime);
    }


    /**
     * Setters replace the old value without any check, so setting null clears a field, and setting
     * the same value again changes nothing.
     */
    public void setBiz_sync_id(String str) {
        this.biz_sync_id = str;
    }

    public String getBiz_sync_id() {
        return this.biz_sync_id;
    }

    public void setTable_name(String str) {
        this.table_name = str;
    }

    public String getTable_name() {
        return this.table_name;
    }

    public void setEvent_id(String str) {
        this.event_id = str;
    }

    public String getEvent_id() {
        return this.event_id;
    }

    public void setC_member_id(String str) {
        this.c_member_id = str;
    }

    public String getC_member_id() {
        return this.c_member_id;
    }

    public void setSync_flag(String str) {
        this.sync_flag = str;
    }

    public String getSync_flag() {
        return this.sync_flag;
    }

    public void setSync_datetime(String str) {
        this.sync_datetime = str;
    }

    public String getSync_datetime() {
        return this.sync_datetime;
    }

    public void setText(String str) {
        this.text = str;
    }

    public String getText() {
        return this.text;
    }

    public void setTodo_prod1(String str){
        this.todo_prod1 = str;
    }

    public String getTodo_prod1() {
        return this.todo_prod1;
    }

    public void setTodo_prod2(String str){
        this.todo_prod2 = str;
    }

    public String getTodo_prod2() {
        return this.todo_prod2;
    }

    public void setBiz_todo_category_id(String str) {
        this.biz_todo_category_id = str;
    }

    public String getBiz_todo_category_id() {
        return this.biz_todo_category_id;
    }

    public void setBiz_group_id(String str) {
        this.biz_group_id = str;
    }

    public String getBiz_group_id() {
        return this.biz_group_id;
    }

    public void setPriority(String str) {
        this.priority = str;
    }

    public String getPriority() {
        return this.priority;
    }

    public void setPublic_flag(String str) {
        this.public_flag = str;
    }

    public String getPublic_flag() {
        return this.public_flag;
    }

    public void setSync_okid(String str) {
        this.sync_okid = str;
    }

    public String getSync_okid() {
        return this.sync_okid;
    }

    public void setRec_type(String str) {
        this.rec_type = str;
    }

    public String getRec_type() {
        return this.rec_type;
    }

    public void setEvent_pid(String str) {
        this.event_pid = str;
    }

    public String getEvent_pid() {
        return this.event_pid;
    }

    public void setEvent_length(String str) {
        this.event_length = str;
    }

    public String getEvent_length() {
        return this.event_length;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public String getTitle() {
        return this.title;
    }

    public void setCompleted(String str) {
        this.completed = str;
    }

    public String getCompleted() {
        return this.completed;
    }

    public void setAnn_cal(String str) {
        this.ann_cal = str;
    }

    public String getAnn_cal() {
        return this.ann_cal;
    }

    public void setBg_color(String str) {
        this.bg_color = str;
    }

    public String getBg_color() {
        return this.bg_color;
    }

    public void setComment_count(String str) {
        this.comment_count = str;
    }

    public String getComment_count() {
        return this.comment_count;
    }

    // e1
    public void setE1(String str) {
        this.e1 = str;
    }

    public String getE1() {
        return this.e1;
    }

    // e2
    public void setE2(String str) {
        this.e2 = str;
    }

    public String getE2() {
        return this.e2;
    }

    // e3
    public void setE3(String str) {
        this.e3 = str;
    }

    public String getE3() {
        return this.e3;
    }

    // e4
    public void setE4(String str) {
        this.e4 = str;
    }

    public String getE4() {
        return this.e4;
    }

    // e5
    public void setE5(String str) {
        this.e5 = str;
    }

    /**
     * Like every getter here, returns the stored reference itself, or null if setE5 was never
     * called.
     */
    public String getE5() {
        return this.e5;
    }
}
