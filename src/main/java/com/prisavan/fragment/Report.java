/*
 * Plain holder for one transaction-report row. Every value is stored exactly as given, as a
 * String, with no parsing, validation or defaults, so a field whose setter never ran stays null.
 */
package com.prisavan.fragment;

/**
 * One row of the transaction report. TransactionReport fills it from the server's JSON; the list
 * shows bankName (the "Bankname" key).
 */
public class Report {

    /**
     * All fields start null; there is no constructor that fills them, only the setters below.
     */
    private String transDate;
    private String refundDate;
    private String name;
    private String userID;
    private String subscriber;
    private String operator;
    private String transID;
    private String rechType;
    private String opRefno;
    private String reqID;
    private String status;
    /**
     * Kept as text, so a value such as "100.50" reaches the list unchanged, with no rounding or
     * number parsing.
     */
    private String amount;
    private String bankName;

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setRefundDate(String refundDate) {
        this.refundDate = refundDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getTransID() {
        return transID;
    }

    public void setTransID(String transID) {
        this.transID = transID;
    }

    public String getRechType() {
        return rechType;
    }

    public void setRechType(String rechType) {
        this.rechType = rechType;
    }

    public String getOpRefno() {
        return opRefno;
    }

    public void setOpRefno(String opRefno) {
        this.opRefno = opRefno;
    }

    public String getReqID() {
        return reqID;
    }

    public void setReqID(String reqID) {
        this.reqID = reqID;
    }

    /**
     * Returns the stored text as-is; what a given status value means is left to the callers, not
     * decided here.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * May return null when the row was built without a bank name, so code that displays it must
     * cope with that.
     */
    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }
}
