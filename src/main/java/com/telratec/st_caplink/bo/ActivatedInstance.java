/*
 * Holds a persisted pairing of hardware ID and activation key, cached read-write by Hibernate,
 * plus two static license helpers that work apart from any entity state. One reads every key from
 * a local HSQLDB file database over plain JDBC; the other decides from a value kept through
 * RegistryHelper whether a trial period is still running.
 */
package com.telratec.st_caplink.bo;

import com.telratec.st_caplink.utils.RegistryHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jetbrains.annotations.NotNull;

@Table(name = "knowninstances")
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ActivatedInstance {

    @NotNull
    private String hwID;

    @Id
    @NotNull
    private String activationKey;

    /**
     * Returns the key column of every row in passkeys, or an empty list when the table has no
     * rows. If opening, querying or reading fails, it logs the exception and returns null. The
     * shutdown=true URL option makes HSQLDB close the database once this connection is closed.
     */
    public static ArrayList<String> changeToLocalDBAndGetKeys(){
        try {
            ArrayList<String> keys = new ArrayList<>();
            Connection con = DriverManager.getConnection("jdbc:hsqldb:file:C:\\ProgramData\\Examplesoft\\ST®EOL\\intDB\\db_steol; shutdown=true", "steol", "<db-password>");
            Statement stmt = con.createStatement();
            String sql = "SELECT * FROM passkeys";
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()){
                String key = rs.getString("key");
                keys.add(key);
            }
            rs.close();
            stmt.close();
            con.close();
            return keys;
        } catch (Exception ex) {
            Logger.getLogger(ActivatedInstance.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * True only while a nonzero trialStartDate, in epoch milliseconds, is less than 30 days old:
     * 30*24*3600*1000 = 2,592,000,000 ms, so a start 29 days ago passes and one 31 days ago fails.
     * A missing value (default 0) or any exception gives false.
     */
    public static boolean checkTrail() {
        try {
            long trialStartDate =  RegistryHelper.getInstance().getLongValue("trialStartDate", 0L);
            if (trialStartDate == 0L) {
                return false;
            }
            if (System.currentTimeMillis() - trialStartDate < 30L*24L*3600L*1000L) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public String getHwID() {
        return hwID;
    }

    public void setHwID(String hwID) {
        this.hwID = hwID;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public void setActivationKey(String activationKey) {
        this.activationKey = activationKey;
    }
}
