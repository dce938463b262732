// Stand-in for the app's backend, which can't be had: one account held in the server's memory.
package com.selnevel.server;

/** An account of the stand-in server. Public fields so tests can read the state. */
public class User {
    public int id;
    public String name = "";
    public String email = "";
    public String phone = "";
    public String country = "";
    /** The 4-digit PIN used to log in and to confirm money moves. */
    public String pin = "";
    /** Only accounts made through api/users have one. */
    public String password = "";
    public String nidPassport = "";
    /** One of subAdmin, dgm, retailer, user. */
    public String level = "user";
    public double balance;
    public String location = "";
    public String doc_type = "";
    /** Kept pictures, decoded from the base64 the app sends; null when none. */
    public byte[] docFront, docBack, profile;
    public String docFrontExt = "", docBackExt = "", docFrontMime = "", docBackMime = "";
    /** Id of the account that created this one through api/users, 0 when none. */
    public int createdBy;
}
