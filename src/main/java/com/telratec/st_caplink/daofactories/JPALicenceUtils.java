package com.telratec.st_caplink.daofactories;

import com.telratec.st_caplink.bo.ActivatedInstance;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the activation keys of the known instances (table knowninstances). A key belongs to the
 * instance whose hardware id is stored with it.
 */
public class JPALicenceUtils {
    private static final Logger logger = LoggerFactory.getLogger(JPALicenceUtils.class);

    /**
     * True only when the key is stored and its hardware id is this machine's. Closes em.
     */
    public boolean checkKeyIsInDBAndIsOwn(EntityManager em, String key) {
        try {
            ActivatedInstance instance = em.find(ActivatedInstance.class, key);
            return instance != null && instance.getHwID().equals(getHardwareId());
        } catch (Exception e) {
            logger.error("Error checking activation key", e);
            return false;
        } finally {
            if (em != null && em.isOpen()) {
                em.close();
            }
        }
    }

    /**
     * Stores the key for this machine unless it is stored already. True when the key is (now)
     * this machine's, false when another machine owns it or anything fails. Closes em.
     */
    public boolean writeKeyToDBIfNotAlreadyOwned(EntityManager em, String key) {
        try {
            String hwID = getHardwareId();
            ActivatedInstance instance = em.find(ActivatedInstance.class, key);
            if (instance != null) {
                return instance.getHwID().equals(hwID);
            }
            instance = new ActivatedInstance();
            instance.setActivationKey(key);
            instance.setHwID(hwID);
            em.getTransaction().begin();
            em.persist(instance);
            em.getTransaction().commit();
            return true;
        } catch (Exception e) {
            logger.error("Error writing activation key", e);
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            return false;
        } finally {
            if (em != null && em.isOpen()) {
                em.close();
            }
        }
    }

    /**
     * The hardware addresses of this machine's network interfaces, sorted and joined. Throws when
     * the machine has none, so that no key is tied to an empty id.
     */
    static String getHardwareId() throws Exception {
        TreeSet<String> addresses = new TreeSet<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length > 0 && !ni.isLoopback()) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(String.format("%02X", b));
                }
                addresses.add(sb.toString());
            }
        }
        if (addresses.isEmpty()) {
            throw new IllegalStateException("No network hardware address found");
        }
        return String.join("-", addresses);
    }
}
