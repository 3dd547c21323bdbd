/*
 * Helpers for test-run IDs: collecting the run IDs of a list of results, checking through a JPA
 * criteria query whether any stored FinalDeviceTestResults row carries a given run ID, and
 * deriving a non-negative int from a random UUID. The class holds no state besides its logger, so
 * its methods can be called in any order; checkIfRunIDExists opens and closes its own
 * EntityManager from the factory passed in.
 */
package com.telratec.st_caplink.daofactories;

import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JPARunIdUtils {
    private static final Logger logger = LoggerFactory.getLogger(JPARunIdUtils.class);

    /**
     * Keeps the order and duplicates of the input, giving one entry per result; an empty list
     * yields an empty list, and a null list throws NullPointerException.
     */
    public List<Integer> getRunIds(List<FinalDeviceTestResults> lastTestResults) {
        List<Integer> ids = new ArrayList<>();
        for (FinalDeviceTestResults res :lastTestResults){
            ids.add(res.getRunID());
        }
        return ids;
    }

    /**
     * Returns true only if the query finds a row; no match and any exception both give false.
     */
    public boolean checkIfRunIDExists(EntityManagerFactory emf, int generatedRunID) {
        EntityManager em = null;
        try {
            em = emf.createEntityManager();
            CriteriaBuilder criteriaBuilder = emf.getCriteriaBuilder();
            CriteriaQuery<FinalDeviceTestResults> criteriaQuery = criteriaBuilder.createQuery(FinalDeviceTestResults.class);
            Root<FinalDeviceTestResults> resultRoot = criteriaQuery.from(FinalDeviceTestResults.class);
            FinalDeviceTestResults queryResult = null;
            System.out.println("Test");
            try {
                // Any result with this run ID will do, however many there are. The catch leaves
                // queryResult null.
                queryResult = em.createQuery(criteriaQuery.
                                select(resultRoot).
                                where(criteriaBuilder.
                                        equal(resultRoot.get("runID"), generatedRunID))).
                        setMaxResults(1).getResultList().stream().findFirst().orElse(null);
            }
            catch (Exception e) {
                logger.error("Run ID does not exist or error executing database query");
            }
            if (queryResult == null) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (Exception e) {
            logger.error("Run ID does not exist or error executing database query", e);
        } finally {
            // Runs on every exit, including the returns inside the try, so the manager is closed
            // whether the query matched, missed or failed.
            if (em != null && em.isOpen()) {
                em.close();
            }
        }
        return false;
    }

    // Derives an int id from the hash of a random UUID, with the minus sign stripped
    public int generateUniqueId() {
        UUID uuid = UUID.randomUUID();
        String uuidString = ""+uuid;
        // Example: a hash of -1234567890 becomes "-1234567890", then "1234567890" after stripping,
        // and is parsed to 1234567890. Integer.MIN_VALUE has no positive int, so it is taken one up.
        int uid = Math.max(uuidString.hashCode(), -Integer.MAX_VALUE);
        String filterStr = ""+uid;
        // Only a leading minus sign can appear in an int's text, so this yields the absolute
        // value; hashes h and -h therefore give the same id, and a hash of 0 gives 0.
        uuidString = filterStr.replaceAll("-", "");
        return Integer.parseInt(uuidString);
    }

}
